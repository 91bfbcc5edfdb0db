// Stands in for the PLASTIC client library's PlasticRegistry (org.votech.plastic), which no
// registry serves: the applications registered with the hub stand-in, as seen by one application.
package org.votech.plastic.managers;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.votech.plastic.outgoing.messages.info.EchoMessage;

public class PlasticRegistry
{
	private final PlasticConnectionManager manager;

	public PlasticRegistry(PlasticConnectionManager manager)
	{
		this.manager = manager;
	}

	/** The listener is told (on the event dispatch thread) of each registration and departure. */
	public void addListener(PlasticRegistryListener listener)
	{
		StandInHub.get().addListener(listener);
	}

	/** Every registered application, this one included. */
	public List<PlasticApplication> getPlasticApplications()
	{
		List<PlasticApplication> apps = new ArrayList<PlasticApplication>();
		for (StandInHub.Entry e : StandInHub.get().entries())
		{
			apps.add(new PlasticApplication(e, manager.getId()));
		}
		return apps;
	}

	/** The registered applications that support the message messageId. */
	public List<PlasticApplication> getPlasticApplications(URI messageId)
	{
		List<PlasticApplication> apps = new ArrayList<PlasticApplication>();
		for (PlasticApplication app : getPlasticApplications())
		{
			if (app.getSupportedMessageIds().contains(messageId)) apps.add(app);
		}
		return apps;
	}

	/** Sends message to every other application; the map holds each one's answer. */
	public Map<PlasticApplication, Object> broadcast(EchoMessage message)
	{
		Map<PlasticApplication, Object> answers = new LinkedHashMap<PlasticApplication, Object>();
		for (PlasticApplication app : getPlasticApplications())
		{
			if (!app.getPlid().equals(manager.getId())) answers.put(app, app.sendMessage(message));
		}
		return answers;
	}
}
