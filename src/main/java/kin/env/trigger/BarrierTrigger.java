/*
 * Holds the barrier segment's end points, its height and an optional colour filter for barrier
 * triggers.
 */
package kin.env.trigger;

import kin.env.Environment;

public abstract class BarrierTrigger extends EnvironmentTrigger {

  public double posX1; public double posY1;
  public double posX2; public double posY2;
  public double height;

  public BarrierTrigger(Environment environment, int instance, String triggerStr) {
    super(environment, instance, triggerStr);
  }

  /**
   * In the shown subclasses, null means objects of any colour match.
   */
  public int[] color = null;

}
