// Stands in for the PLASTIC client library's EchoMessage (org.votech.plastic), which no registry
// serves: the echo message, answered with the text it carries.
package org.votech.plastic.outgoing.messages.info;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.votech.plastic.incoming.handlers.StandardHandler;

public class EchoMessage
{
	private final String text;

	public EchoMessage(String text)
	{
		this.text = text;
	}

	public URI getURI()
	{
		return StandardHandler.ECHO;
	}

	public List<Object> getArgs()
	{
		return Collections.<Object>singletonList(text);
	}

	/** An application's answer to an echo as text (null when it gave none). */
	public static String convertReturn(Object response)
	{
		return response == null ? null : response.toString();
	}
}
