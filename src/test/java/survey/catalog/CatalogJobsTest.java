package survey.catalog;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * Runs CatalogJobs in a JVM of its own with cfg/vista on the system class path, where the program
 * finds its configuration.
 */
public class CatalogJobsTest {

    @Test
    public void catalogJobsWithTheVistaConfiguration() throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", new File("cfg/vista").getAbsolutePath() + File.pathSeparator + cp,
                "org.junit.runner.JUnitCore", CatalogJobs.class.getName()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }
}
