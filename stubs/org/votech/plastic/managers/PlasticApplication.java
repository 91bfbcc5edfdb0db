// Stands in for the PLASTIC client library's PlasticApplication (org.votech.plastic), which no
// registry serves: an application registered with the hub stand-in, and the way to message it.
package org.votech.plastic.managers;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.votech.plastic.incoming.handlers.StandardHandler;
import org.votech.plastic.outgoing.messages.info.EchoMessage;

public class PlasticApplication
{
	private final StandInHub.Entry entry;
	private final URI sender;

	PlasticApplication(StandInHub.Entry entry, URI sender)
	{
		this.entry = entry;
		this.sender = sender;
	}

	public String getName()
	{
		return entry.name;
	}

	public String getDescription()
	{
		return (String) ask(StandardHandler.GET_DESCRIPTION);
	}

	public String getPlasticVersion()
	{
		return StandInHub.PLASTIC_VERSION;
	}

	public String getIconUrl()
	{
		return (String) ask(StandardHandler.GET_ICON_URL);
	}

	public String getIvorn()
	{
		return (String) ask(StandardHandler.GET_IVORN);
	}

	public URI getPlid()
	{
		return entry.plid;
	}

	public List<URI> getSupportedMessageIds()
	{
		return entry.handler.getHandledMessages();
	}

	public Object sendMessage(EchoMessage message)
	{
		return sendMessage(message.getURI(), message.getArgs());
	}

	/** Sends the message with its arguments through the hub; answers what the application returns. */
	public Object sendMessage(URI messageId, List<?> args)
	{
		return StandInHub.get().send(sender, entry.plid, messageId, args);
	}

	private Object ask(URI messageId)
	{
		return sendMessage(messageId, Collections.emptyList());
	}
}
