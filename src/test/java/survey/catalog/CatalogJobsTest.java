package survey.catalog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import survey.util.ConfigurationJvm;

/**
 * Runs CatalogJobs in a JVM of its own with cfg/vista on the system class path, where the program
 * finds its configuration.
 */
public class CatalogJobsTest {

    @Test
    public void catalogJobsWithTheVistaConfiguration() throws Exception {
        assertEquals(0, ConfigurationJvm.run("vista", CatalogJobs.class));
    }
}
