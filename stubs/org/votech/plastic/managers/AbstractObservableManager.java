// Stands in for the PLASTIC client library's AbstractObservableManager (org.votech.plastic),
// which no registry serves: keeps the observers told when the hub comes up or goes down.
package org.votech.plastic.managers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractObservableManager
{
	/** Told when the connection to the hub comes up and when it goes down. */
	public interface ManagerObserver
	{
		void up();

		void down();
	}

	private final List<ManagerObserver> observers = new CopyOnWriteArrayList<ManagerObserver>();

	public void addObserver(ManagerObserver observer)
	{
		observers.add(observer);
	}

	protected void fireUp()
	{
		for (ManagerObserver o : observers) o.up();
	}

	protected void fireDown()
	{
		for (ManagerObserver o : observers) o.down();
	}
}
