// Stands in for the PLASTIC client library's VotableLoadFromUrlMessageInvoker
// (org.votech.plastic), which no registry serves: turns a loadFromURL message into a call of a
// VOTableLoader.
package org.votech.plastic.incoming.messages.votable;

import java.net.URI;
import java.net.URL;
import java.util.List;

/**
 * Handles ivo://votech.org/votable/loadFromURL, whose arguments are the table's URL and then its
 * id (the URL again when no id is given). Answers true when the loader succeeded.
 */
public class VotableLoadFromUrlMessageInvoker
{
	private static final URI LOAD_FROM_URL = URI.create("ivo://votech.org/votable/loadFromURL");

	private final VOTableLoader loader;

	public VotableLoadFromUrlMessageInvoker(VOTableLoader loader)
	{
		this.loader = loader;
	}

	public URI getURI()
	{
		return LOAD_FROM_URL;
	}

	public Object invoke(URI sender, List<?> args)
	{
		try
		{
			String url = String.valueOf(args.get(0));
			String id = args.size() > 1 ? String.valueOf(args.get(1)) : url;
			loader.loadVOTable(sender, id, new URL(url));
			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			return Boolean.FALSE;
		}
	}
}
