// Stands in for a VO application (a sky viewer) registered with the PLASTIC hub, another program
// that these machines lack: it answers echo and getDescription and "loads" each VOTable it is
// sent by printing it to standard output.
package org.votech.plastic.managers;

import java.net.URI;
import java.util.List;

import org.votech.plastic.incoming.handlers.StandardHandler;

class StandInVoApplication extends StandardHandler
{
	static final String NAME = "VO application stand-in";

	static final URI VOTABLE_LOAD = URI.create("ivo://votech.org/votable/load");

	StandInVoApplication()
	{
		super(NAME, "Stand-in VO application: prints each VOTable it is sent",
			"ivo://stand-in/vo-application", "");
	}

	@Override
	public List<URI> getHandledMessages()
	{
		List<URI> ids = super.getHandledMessages();
		ids.add(VOTABLE_LOAD);
		return ids;
	}

	/** votable/load carries the VOTable itself as its first argument. */
	@Override
	public Object perform(URI sender, URI message, List<?> args)
	{
		if (!VOTABLE_LOAD.equals(message)) return super.perform(sender, message, args);
		System.out.println(NAME + " loaded a VOTable from " + sender + ":");
		System.out.println(args.get(0));
		return Boolean.TRUE;
	}
}
