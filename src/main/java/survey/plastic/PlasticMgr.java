/*
 * Registers this program with a PLASTIC hub as a named application and lets callers query and
 * message the other applications on that hub. Both constructors end in initPlastic, which builds
 * the incoming handler chain, the connection manager and the application registry, and adds a JVM
 * shutdown hook. The manager and registry call back into up, down and applicationsChanged. These
 * keep hub_is_available current and forward each event to the optional SimplePlasticEvent
 * notifier. The lookup methods walk the registry's application list, and main repeats
 * sendSomeMessages until the user quits.
 */
package survey.plastic;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.votech.plastic.incoming.handlers.ExtendableHandler;
import org.votech.plastic.incoming.handlers.StandardHandler;
import org.votech.plastic.incoming.messages.votable.VOTableLoader;
import org.votech.plastic.incoming.messages.votable.VotableLoadFromUrlMessageInvoker;
import org.votech.plastic.managers.AbstractObservableManager;
import org.votech.plastic.managers.PlasticApplication;
import org.votech.plastic.managers.PlasticConnectionManager;
import org.votech.plastic.managers.PlasticConnectionManagerImpl;
import org.votech.plastic.managers.PlasticRegistry;
import org.votech.plastic.managers.PlasticRegistryListener;
import org.votech.plastic.outgoing.messages.info.EchoMessage;
import org.votech.plastic.outgoing.messages.info.GetDescriptionMessage;

public class PlasticMgr implements AbstractObservableManager.ManagerObserver,PlasticRegistryListener
{

/* Default Variables to be overwritten. */
	private String NAME = "Example";
	private String DESCRIPTION = "An example Plastic app showing the use of the PlasticManager";
	private String IVORN = "ivo://survey.example/plastic/example";
	private String LOGOURL = "";
	private PlasticConnectionManager manager;
	private PlasticRegistry registry;

	/**
	 * Starts false and becomes true only in up(); getRegisteredApps reads it as a guard.
	 */
	public boolean hub_is_available;

	/**
	 * May stay null, so every callback checks it before notifying.
	 */
	private SimplePlasticEvent spe;

	/**
	 * The identity fields must be assigned before initPlastic, because the handler and the manager
	 * are built from them; calling it first would register the default values.
	 */
	public PlasticMgr(String _NAME,String _DESCRIPTION,String _IVORN,String _LOGOURL)
	{
		NAME=_NAME;
		DESCRIPTION=_DESCRIPTION;
		IVORN=_IVORN;
		LOGOURL=_LOGOURL;
		spe = null;

		initPlastic();
	}

	/**
	 * Create a PlasticMgr. Use setNotifier to assign a
	 * SimplePlasticEvent that is notified on various events.
	 */
	public PlasticMgr()
	{
		spe = null;
		// Registers using the default identity values declared above.
		initPlastic();
	}

	public void setNotifier(SimplePlasticEvent _spe){spe = _spe;}
	public SimplePlasticEvent getNotifier(){return spe;}

	private void initPlastic()
	{
		// The standard handler is given this application's identity, and the extendable handler
		// appended to it adds support for the VOTable load-from-URL message. The loader here only
		// prints each request and loads nothing.
		StandardHandler plastic_handler =
		new StandardHandler(NAME,DESCRIPTION,IVORN,LOGOURL);

        ExtendableHandler	extendableHandler = new ExtendableHandler();
        VotableLoadFromUrlMessageInvoker	votableLoadFromUrlMessageInvoker = new VotableLoadFromUrlMessageInvoker(new VOTableLoader() {
            @Override
            public void loadVOTable(URI appId, String voTableId, URL url) throws Exception
            {
            	System.out.println("Application "+appId+" has asked us to load a table from "+url+" and give it ID "+voTableId);
            }
        });
        extendableHandler.addMessageInvoker(votableLoadFromUrlMessageInvoker);

        plastic_handler.appendHandler(extendableHandler);

		manager = new PlasticConnectionManagerImpl(NAME,
												   plastic_handler,
												   false,
												   10000);

		// Cleared before this object is added as an observer, so only a later up() callback can
		// set it true.
		hub_is_available=false;
		manager.addObserver(this);
		manager.connectWhenReady();

		registry = new PlasticRegistry(manager);
		registry.addListener(this);

		// Disconnects from the hub when the JVM exits, including through System.exit in main.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				System.out.println("Shutting down - attempting to disconnect");
				manager.disconnect();
			}
		});
	}

	public boolean isHubAvailable(){return hub_is_available;}

	/**
	 * Returns a list of all applications registered with a plastic hub
	 * that can handle the message 'msgUri'.
	 */ 

	public Vector<String> getRegisteredApps(URI msgUri)
	{
		// Returns null rather than an empty vector while the hub is down, so callers must check
		// for null.
		if (hub_is_available==false) return(null);

		PlasticApplication app;
		Vector<String>	vec_apps=new Vector<String>();
		for (Iterator<PlasticApplication> ivo =
			registry.getPlasticApplications().iterator();ivo.hasNext();)
		{
			app =ivo.next();
			List<URI> messages = app.getSupportedMessageIds();
			// An application is added once for each matching entry, so a message id listed twice
			// produces a duplicate name.
			for (int k=0;k<messages.size();k++)
			{
				// compareTo returns 0 only for equal URIs.
				if (0 == msgUri.compareTo(messages.get(k)))
					vec_apps.add(app.getName());
			}
		}
		return vec_apps;
	}

	/**
	 * Returns the PlasticApp with name 'nameofApp.' If no app with
	 * 'nameofApp' found, returns null
	 */ 

	PlasticApplication getApp(String nameofApp)
	{
		// Does not check hub_is_available, and returns the first application whose name matches
		// exactly, with case counting.
		for (Iterator<PlasticApplication> ivo =
			 registry.getPlasticApplications().iterator();ivo.hasNext();)
		{
			PlasticApplication app = ivo.next();
			if (app.getName().equals(nameofApp)) return app;
		}

		return null;
	}

	public void sendSomeMessages()
	{
		PlasticApplication app;
		System.out.println("Registered applications-------");
		for (Iterator<PlasticApplication> ivo =registry.getPlasticApplications().iterator();ivo.hasNext();)
		{
			app =ivo.next();
			System.out.println("Name: "+app.getName());
			System.out.println("Description: "+app.getDescription());
			System.out.println("Plastic version: "+app.getPlasticVersion());
			System.out.println("Icon URL: "+app.getIconUrl());
			System.out.println("IVORN: "+app.getIvorn());
			System.out.println("Plastic ID: "+app.getPlid());
			System.out.println("Supported messages:");
			List<URI> messages = app.getSupportedMessageIds();
			for (int k=0;k<messages.size();k++)
			{
				System.out.println("\t"+ messages.get(k));
			}

			EchoMessage m = new EchoMessage("Hello World");
			// Sends the echo to each application in turn, and convertReturn turns the raw response
			// into the returned string.
			Object response = app.sendMessage(m);
			String result = EchoMessage.convertReturn(response);
			System.out.println("Sent an echo message, application returned: "+result);
			System.out.println();
		}

		System.out.println("Broadcasting an echo message to everyone");
		// The broadcast result maps each responding application to its reply, and the loop below
		// reads it by key.
		Map result = registry.broadcast(new EchoMessage("Goodbye cruel world"));
		for (Iterator<PlasticApplication> ivo =result.keySet().iterator();ivo.hasNext();)
		{
			app = ivo.next();
			System.out.println("Application "+app.getName()+" responded "+result.get(app));
		}

		URI getDescriptionUri = new GetDescriptionMessage().getURI();

		// Here the registry filters by message URI, whereas getRegisteredApps compares the ids
		// itself.
		Iterator ivo = registry.getPlasticApplications(getDescriptionUri).iterator();
		System.out.println("The following applications support the getDescription message");
		while (ivo.hasNext())
		{
			app = (PlasticApplication)ivo.next();
			System.out.println(app.getName());
		}
	}

	public void SendVOTable(String str,String str2)
	{

	}
	//ManagerObserver and PlasticRegistryListener callbacks

	public void down()
	{
		System.out.println("The hub has gone down");
		hub_is_available=false;
		if (spe != null) spe.anEvent(SimplePlasticEvent.EVTYPE.HUB_DOWN);
	}

	public void up()
	{
		System.out.println("The hub is up");
		System.out.println("My ID is "+manager.getId());
		hub_is_available=true;
		if (spe != null) spe.anEvent(SimplePlasticEvent.EVTYPE.HUB_UP);
	}


	public void applicationsChanged()
	{
		System.out.println("An application has registered/deregistered");
	  if (spe != null) spe.anEvent(SimplePlasticEvent.EVTYPE.APP_REG);
	}
	
	public static void main(String args[]) throws IOException
	{
		PlasticMgr	plastic=new PlasticMgr();
		DataInputStream	reader=new DataInputStream(System.in);
		String	dummy;
		
		// Each round runs sendSomeMessages before it prompts, so the first round needs no input.
		while (true)
		{
			plastic.sendSomeMessages();	
			System.out.println("Hit return to go again, type q to exit");
			dummy=reader.readLine();
			// The end of input or q, in either case, exits; any other line runs another round.
			if (dummy == null || "q".equalsIgnoreCase(dummy)) System.exit(0);
		}
	}

}
