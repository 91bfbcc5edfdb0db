// Stands in for the PLASTIC client library's PlasticConnectionManager (org.votech.plastic),
// which no registry serves: an application's connection to the hub.
package org.votech.plastic.managers;

import java.net.URI;

public interface PlasticConnectionManager
{
	void addObserver(AbstractObservableManager.ManagerObserver observer);

	/** Registers with the hub; the observers are told up() once registered. */
	void connectWhenReady();

	/** Leaves the hub; the observers are told down(). */
	void disconnect();

	/** The id the hub gave this application, null when not connected. */
	URI getId();
}
