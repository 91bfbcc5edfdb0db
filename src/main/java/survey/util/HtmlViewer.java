package survey.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
  A class that displays HTML in a JEditorPane.  
*/
public class HtmlViewer extends JFrame implements HyperlinkListener,
						  ActionListener {

  JEditorPane _editorPane = new JEditorPane();
  JButton _closeButton = new JButton("Close");
  private URL _url = null;
  
  /* -- Constructors ----------------------------------------------- */

  public HtmlViewer(String title) {
    JPanel cont = new JPanel();
    cont.add(_closeButton);
    _closeButton.addActionListener(this);
    setTitle(title);
    getContentPane().add(new JScrollPane(_editorPane), BorderLayout.CENTER);
    getContentPane().add(cont, BorderLayout.SOUTH);
    setBounds(200, 200, 800, 600);
    // Hiding keeps the frame and its content so it can be shown again. The Close button also only
    // hides it.
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    _editorPane.setEditable(false);
    // Must be set before setURL calls setText, so the text is parsed as HTML.
    _editorPane.setContentType("text/html");
    _editorPane.addHyperlinkListener(this);
  }


  /**
    @param initialURL The URL to present initially. Should be a File URL (file://...).
  */
  public HtmlViewer(String title, String initialURL)
    throws MalformedURLException, IOException {
    this(title);
    setURL(initialURL);
  }


  /**
    @param initialURL The URL to present initially. Should be a File URL (file://...).
  */
  public HtmlViewer(String title, URL initialURL)
    throws MalformedURLException, IOException {
    this(title);
    setURL(initialURL);
  }


  /* -- Public methods --------------------------------------------- */

  public void setURL(String url) throws MalformedURLException, IOException {
    URL u = new URL(url);
    // The URL path is treated as a local file path, so the directory check only applies to file
    // URLs.
    File f = new File(u.getPath());

    // We need to append a file name if the file is a directory.
    if(f.exists() && f.isDirectory()) {
      // Both "file:/docs/" and "file:/docs" become "file:/docs/index.html".
      if(url.endsWith("/")) {
        u = new URL(url + "index.html");
      }
      else {
        u = new URL(url + "/index.html");
      }
    }

    // Show the URL.
    setURL(u);
  }


  public void setURL(URL url) throws IOException {
    // Kept as the base for links that cannot be resolved. setPage does not update it, so later
    // relative links resolve against this URL.
    _url = url;
    InputStream is = url.openStream();
    // Reads the whole stream and closes it. The bytes are decoded with the platform default
    // charset.
    byte text[] = is.readAllBytes();
    is.close();
    String doc = new String(text);
    _editorPane.setText(doc);
  }


  /* -- Methods that implement the HyperlinkListener interface ----- */

  public void hyperlinkUpdate(HyperlinkEvent e) {
    if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      JEditorPane pane = (JEditorPane)e.getSource();
      HTMLDocument html = (HTMLDocument)pane.getDocument();
      if(e instanceof HTMLFrameHyperlinkEvent) {
        html.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent)e);
      }
      else {
        try {
          // getURL is null when the href could not be resolved. The raw href is then in the
          // description.
          if(e.getURL() == null) {
            // If the href attr starts with '#', use the old _url,
            // otherwise append to the old path.
            URL url = null;
            // With _url ".../a.html", "#s2" gives ".../a.html#s2" and "b.html" gives ".../b.html".
            if(e.getDescription().startsWith("#")) {
              url = new URL(_url + e.getDescription());
            }
            else {
              String existing = "" +_url;
              existing = existing.substring(0, existing.lastIndexOf("/"));
              url = new URL(existing + "/" + e.getDescription());
            }
            pane.setPage(url);
          }
          else {
            pane.setPage(e.getURL()); 
          }
        } catch(Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }


  /* -- Implementation of the ActionListener interface ------------- */

  public void actionPerformed(ActionEvent e) {
    // The only component that sends action events is the close button.
    setVisible(false);
  }


  /* -- Test method ------------------------------------------------ */

  public static void main(String args[]) {
    try {
      // Needs the URL as the first argument.
      HtmlViewer doc = new HtmlViewer("HTML Viewer", args[0]);
      doc.setVisible(true);
    } catch(MalformedURLException m) {
      m.printStackTrace();
    } catch(IOException io) {
      io.printStackTrace();
    }
  }
}
// End of file HtmlViewer.java.
