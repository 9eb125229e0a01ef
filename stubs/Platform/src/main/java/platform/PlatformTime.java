/* Stand-in for the outside Platform module: real and simulated time. Only the members the
 * Simulator calls. See README.md.
 */
package platform;

import java.util.Date;

/**
 * Two clocks: the original wall-clock time ("Org") and the simulated time ("Sim"), which runs
 * at a ratio to it: <code>ratio</code> real milliseconds for 100 simulated milliseconds.
 */
public class PlatformTime
{
  private static volatile int simRealTimeRatio = 100;

  /**
   * Sets the real milliseconds that 100 simulated milliseconds take (100: real time, 50: double
   * speed, 200: slow motion).
   * @param ratio the ratio
   */
  public static void setSimRealTimeRatio(int ratio)
  {
    if (ratio <= 0)
      throw new IllegalArgumentException("Sim/real time ratio must be positive but is " + ratio);
    simRealTimeRatio = ratio;
  }
  
  /**
   * Sleeps real time. An interrupt ends the sleep early and stays set on the thread.
   * @param ms the real milliseconds
   */
  public static void sleepOrg(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }
  
  /**
   * Sleeps simulated time, so the real pause is scaled by the sim/real time ratio.
   * @param simMs the simulated milliseconds
   */
  public static void sleepSim(long simMs)
  {
    sleepOrg(simMs * simRealTimeRatio / 100);
  }
  
  /**
   * @return the wall-clock time in milliseconds
   */
  public static long currentTimeMillisOrg()
  {
    return System.currentTimeMillis();
  }
  
  /**
   * @return the wall-clock date
   */
  public static Date newDateOrg()
  {
    return new Date(currentTimeMillisOrg());
  }
}
