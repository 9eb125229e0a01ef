/* Stand-in for the outside Platform module: log file setup. Only the members the Simulator
 * calls. See README.md.
 */
package platform;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Where log files go (-logdir) and what their names carry (-lognames).
 */
public class Setup
{
  private static String logNames = null;
  private static String logDir = null;
  
  /**
   * @param names a string added to all log file names, or null
   */
  public static void setLogNames(String names)
  {
    logNames = names;
  }
  
  /**
   * @param dir the directory for log files, or null for the working directory
   */
  public static void setLogDir(String dir)
  {
    logDir = dir;
  }
  
  /**
   * Builds the name of a log file in the log directory, carrying its kind, the -lognames string
   * and the start time, e.g. <code>./armbot_state_run1_20261217-113800.log</code>.
   * @param kind the kind of log, e.g. "state"
   * @return the file name
   */
  public static String createOutFileName(String kind)
  {
    String name = "armbot_" + kind + (logNames == null ? "" : "_" + logNames)
        + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(PlatformTime.newDateOrg()) + ".log";
    return new File(logDir == null ? "." : logDir, name).getPath();
  }
}
