/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface.invkin;

import robotinterface.motors.Motor;

/**
 * Target values for motors, paired by index; a motor may be null.
 */
public class MotorConfiguration
{
  private final Motor[] motors;
  private final double[] values;
  
  public MotorConfiguration(Motor[] motors, double[] values)
  {
    if (motors.length != values.length)
      throw new IllegalArgumentException("Motor count " + motors.length + " differs from value count " + values.length);
    this.motors = motors.clone();
    this.values = values.clone();
  }
  
  public Motor[] getMotors() { return motors.clone(); }
  public double[] getValues() { return values.clone(); }
}
