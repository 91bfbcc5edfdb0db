// Stands in for the PLASTIC client library's VOTableLoader (org.votech.plastic), which no
// registry serves: what an application does when asked to load a VOTable from a URL.
package org.votech.plastic.incoming.messages.votable;

import java.net.URI;
import java.net.URL;

public interface VOTableLoader
{
	void loadVOTable(URI appId, String voTableId, URL url) throws Exception;
}
