// Stands in for the PLASTIC client library's PlasticRegistryListener (org.votech.plastic), which
// no registry serves: told when an application registers with the hub or leaves it.
package org.votech.plastic.managers;

public interface PlasticRegistryListener
{
	void applicationsChanged();
}
