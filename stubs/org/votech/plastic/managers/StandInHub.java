// Stands in for the PLASTIC hub, another program that these machines lack: a hub in the same
// process that registers applications, lists them and passes messages to them. Beside the
// applications that connect, it holds one stand-in VO application (StandInVoApplication).
package org.votech.plastic.managers;

import java.awt.EventQueue;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.votech.plastic.incoming.handlers.StandardHandler;

final class StandInHub
{
	static final String PLASTIC_VERSION = "stand-in";

	/** A registered application. */
	static final class Entry
	{
		final URI plid;
		final String name;
		final StandardHandler handler;

		Entry(URI plid, String name, StandardHandler handler)
		{
			this.plid = plid;
			this.name = name;
			this.handler = handler;
		}
	}

	private static StandInHub hub;

	private final List<Entry> entries = new ArrayList<Entry>();
	private final List<PlasticRegistryListener> listeners =
		new CopyOnWriteArrayList<PlasticRegistryListener>();
	private int registrations;

	static synchronized StandInHub get()
	{
		if (hub == null)
		{
			hub = new StandInHub();
			hub.register(StandInVoApplication.NAME, new StandInVoApplication());
		}
		return hub;
	}

	synchronized URI register(String name, StandardHandler handler)
	{
		URI plid = URI.create("plastic://stand-in-hub/" + (++registrations));
		entries.add(new Entry(plid, name, handler));
		changed();
		return plid;
	}

	synchronized void unregister(URI plid)
	{
		for (Entry e : entries)
		{
			if (e.plid.equals(plid))
			{
				entries.remove(e);
				changed();
				return;
			}
		}
	}

	synchronized List<Entry> entries()
	{
		return new ArrayList<Entry>(entries);
	}

	void addListener(PlasticRegistryListener listener)
	{
		listeners.add(listener);
	}

	/** Passes the message to the recipient's handler; null when the recipient has left. */
	Object send(URI sender, URI recipient, URI messageId, List<?> args)
	{
		for (Entry e : entries())
		{
			if (e.plid.equals(recipient)) return e.handler.perform(sender, messageId, args);
		}
		return null;
	}

	private void changed()
	{
		for (final PlasticRegistryListener l : listeners)
		{
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					l.applicationsChanged();
				}
			});
		}
	}
}
