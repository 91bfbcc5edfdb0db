// Stands in for the PLASTIC client library's StandardHandler (org.votech.plastic), which no
// registry serves: answers the messages every application answers and passes the rest on.
package org.votech.plastic.incoming.handlers;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The handler of an application registered with the hub: answers echo (with its first argument),
 * getDescription, getIVORN and getIconURL, and passes any other message to the appended handler.
 */
public class StandardHandler
{
	public static final URI ECHO = URI.create("ivo://votech.org/test/echo");
	public static final URI GET_DESCRIPTION = URI.create("ivo://votech.org/info/getDescription");
	public static final URI GET_IVORN = URI.create("ivo://votech.org/info/getIVORN");
	public static final URI GET_ICON_URL = URI.create("ivo://votech.org/info/getIconURL");

	private final String description;
	private final String ivorn;
	private final String logoUrl;
	private ExtendableHandler next;

	public StandardHandler(String name, String description, String ivorn, String logoUrl)
	{
		this.description = description;
		this.ivorn = ivorn;
		this.logoUrl = logoUrl;
	}

	public void appendHandler(ExtendableHandler handler)
	{
		next = handler;
	}

	/** The ids of the messages this handler answers. */
	public List<URI> getHandledMessages()
	{
		List<URI> ids = new ArrayList<URI>();
		ids.add(ECHO);
		ids.add(GET_DESCRIPTION);
		ids.add(GET_IVORN);
		ids.add(GET_ICON_URL);
		if (next != null) ids.addAll(next.getHandledMessages());
		return ids;
	}

	/** Answers message from sender; null when it is not handled. */
	public Object perform(URI sender, URI message, List<?> args)
	{
		if (ECHO.equals(message)) return args.isEmpty() ? "" : args.get(0);
		if (GET_DESCRIPTION.equals(message)) return description;
		if (GET_IVORN.equals(message)) return ivorn;
		if (GET_ICON_URL.equals(message)) return logoUrl;
		return next == null ? null : next.perform(sender, message, args);
	}
}
