package survey.plastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Vector;

import org.junit.Test;

public class PlasticMgrTest
{
	/** Job 27: what main does each round, against the hub stand-in. */
	@Test
	public void connectsListsApplicationsAndPrintsEchoAnswers() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		Vector<String> loaders;
		try
		{
			PlasticMgr mgr = new PlasticMgr();
			EventQueue.invokeAndWait(() -> { }); // the hub's up() arrives on the event thread
			assertTrue(mgr.isHubAvailable());
			mgr.sendSomeMessages();
			loaders = mgr.getRegisteredApps(new URI("ivo://votech.org/votable/load"));
			assertNotNull(mgr.getApp(new String(loaders.get(0)))); // found by the name's content
		}
		finally
		{
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("The hub is up"));
		assertTrue(printed, printed.contains("Name: Example"));
		assertTrue(printed, printed.contains("Sent an echo message, application returned: Hello World"));
		assertTrue(printed, printed.contains("responded Goodbye cruel world"));
		// Only the stand-in VO application loads VOTables; the program itself does not.
		assertEquals(1, loaders.size());
		assertTrue(printed, printed.contains("Name: " + loaders.get(0)));
	}
}
