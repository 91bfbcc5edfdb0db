// Stands in for the PLASTIC client library's ExtendableHandler (org.votech.plastic), which no
// registry serves: passes each message to the invoker added for it.
package org.votech.plastic.incoming.handlers;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.votech.plastic.incoming.messages.votable.VotableLoadFromUrlMessageInvoker;

/** A handler made of message invokers, one message id each. */
public class ExtendableHandler
{
	private final List<VotableLoadFromUrlMessageInvoker> invokers =
		new ArrayList<VotableLoadFromUrlMessageInvoker>();

	public void addMessageInvoker(VotableLoadFromUrlMessageInvoker invoker)
	{
		invokers.add(invoker);
	}

	List<URI> getHandledMessages()
	{
		List<URI> ids = new ArrayList<URI>();
		for (VotableLoadFromUrlMessageInvoker i : invokers) ids.add(i.getURI());
		return ids;
	}

	Object perform(URI sender, URI message, List<?> args)
	{
		for (VotableLoadFromUrlMessageInvoker i : invokers)
		{
			if (i.getURI().equals(message)) return i.invoke(sender, args);
		}
		return null;
	}
}
