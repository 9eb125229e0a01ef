package kin.env.trigger;

import kin.env.Environment;

/**
 * entering chooses firing on entry or on exit; a null colour accepts every object.
 */
public abstract class PositionTrigger extends EnvironmentTrigger {

  public boolean entering;
  public double posX; public double posY;
  public double rad;
  public double height;

  public PositionTrigger(Environment environment, int instance, String triggerStr) {
    super(environment, instance, triggerStr);
  }

  public int[] color = null;

}
