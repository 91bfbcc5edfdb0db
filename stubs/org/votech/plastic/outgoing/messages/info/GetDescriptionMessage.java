// Stands in for the PLASTIC client library's GetDescriptionMessage (org.votech.plastic), which no
// registry serves: the message asking an application for its description.
package org.votech.plastic.outgoing.messages.info;

import java.net.URI;

import org.votech.plastic.incoming.handlers.StandardHandler;

public class GetDescriptionMessage
{
	public URI getURI()
	{
		return StandardHandler.GET_DESCRIPTION;
	}
}
