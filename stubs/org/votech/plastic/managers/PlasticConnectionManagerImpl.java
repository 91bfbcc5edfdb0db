// Stands in for the PLASTIC client library's PlasticConnectionManagerImpl (org.votech.plastic),
// which no registry serves: connects to the hub stand-in (StandInHub) in the same process.
package org.votech.plastic.managers;

import java.awt.EventQueue;
import java.net.URI;

import org.votech.plastic.incoming.handlers.StandardHandler;

/**
 * Registers the application with the in-process hub stand-in. As with a hub in another program,
 * up() arrives after connectWhenReady has returned: it is told on the event dispatch thread.
 */
public class PlasticConnectionManagerImpl extends AbstractObservableManager
	implements PlasticConnectionManager
{
	private final String name;
	private final StandardHandler handler;
	private URI id;

	/**
	 * @param launchHub   whether to start a hub when none runs; the stand-in hub always runs
	 * @param retryMillis time between attempts to reach the hub; the first attempt always succeeds
	 */
	public PlasticConnectionManagerImpl(String name, StandardHandler handler, boolean launchHub,
			int retryMillis)
	{
		this.name = name;
		this.handler = handler;
	}

	public synchronized void connectWhenReady()
	{
		if (id != null) return;
		id = StandInHub.get().register(name, handler);
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				fireUp();
			}
		});
	}

	public void disconnect()
	{
		synchronized (this)
		{
			if (id != null) StandInHub.get().unregister(id);
			id = null;
		}
		fireDown();
	}

	public synchronized URI getId()
	{
		return id;
	}
}
