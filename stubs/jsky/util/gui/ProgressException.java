// Stand-in for JSky's jsky.util.gui.ProgressException (not served by any registry): thrown
// when the user stops a long operation.
package jsky.util.gui;

import java.io.IOException;

public class ProgressException extends IOException {
    public ProgressException(String msg) {
        super(msg);
    }
}
