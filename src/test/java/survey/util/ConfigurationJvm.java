package survey.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a JUnit class in a JVM of its own with a configuration directory first on the system class
 * path, where the program finds sadt.cfg, plugins and the files they name (read once per JVM).
 */
public class ConfigurationJvm {

  /** The JVM's exit status; on failure JUnitCore's report of the failures is printed. */
  public static int run(String inst, Class checks, String... properties) throws Exception {
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-cp");
    command.add(new File("cfg/" + inst).getAbsolutePath() + File.pathSeparator + cp);
    for (String p : properties)
      command.add("-D" + p);
    command.add("org.junit.runner.JUnitCore");
    command.add(checks.getName());
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    int status = process.waitFor();
    if (status != 0)
      System.out.println(output.substring(Math.max(0, output.lastIndexOf("\nTime: "))));
    return status;
  }
}
