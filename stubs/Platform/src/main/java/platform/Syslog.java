/* Stand-in for the outside Platform module: the system log. Only the members the Simulator
 * calls. See README.md.
 */
package platform;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The system log. Lines go to the console and, while <code>LOG_SYS</code> is set (-logsys), also
 * to a log file, opened on the first line.
 */
public class Syslog
{
  /** Also write the log to a file */
  public static boolean LOG_SYS = false;
  
  private static PrintWriter logFile = null;

  /**
   * Prints a line to the console and, with LOG_SYS, to the log file.
   * @param s the line
   */
  public static synchronized void println(String s)
  {
    System.out.println(s);
    PrintWriter pw = logFile();
    if (pw != null)
    {
      pw.println(s);
      pw.flush();
    }
  }
  
  /**
   * Prints the stack trace of an exception to the console and, with LOG_SYS, to the log file.
   * @param t the exception
   */
  public static synchronized void printStackTrace(Throwable t)
  {
    t.printStackTrace(System.out);
    PrintWriter pw = logFile();
    if (pw != null)
    {
      t.printStackTrace(pw);
      pw.flush();
    }
  }
  
  private static PrintWriter logFile()
  {
    if (!LOG_SYS)
      return null;
    if (logFile == null)
      try
      {
        logFile = new PrintWriter(new FileWriter(Setup.createOutFileName("syslog")));
      }
      catch (IOException e)
      {
        LOG_SYS = false;
        System.out.println("SYS> Cannot open syslog file: " + e.toString());
      }
    return logFile;
  }
}
