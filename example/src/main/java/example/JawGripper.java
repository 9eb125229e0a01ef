package example;

import java.util.HashMap;

import kin.execmodels.GripperModel;
import kin.execmodels.ManipulatorModel;
import kin.model.ComponentModel;
import kin.model.LinearMotorModel;
import kin.model.TConnectorModel;
import kin.model.TerminationPointModel;
import kin.model.TouchSegmentModel;

import robotinterface.motors.LinearMotor;

/**
 * The example gripper: two jaws, each a linear motor moving a forked finger with touch points
 * sideways (across the arm's plane). Closed, the fingers stand 2*CLOSED apart, so they grip a cuboid wider
 * than that; open, 2*OPEN apart. Lengths in cm.
 */
public class JawGripper extends GripperModel {

  public static final double CLOSED = 3.5;
  public static final double OPEN = 7;
  public static final double FINGER_LENGTH = 10;

  private ComponentModel model;
  private LinearMotor[] jaws;

  @Override
  public String getDescription() {
    return "Two jaws on linear motors, " + 2 * CLOSED + " to " + 2 * OPEN + " cm apart, with forked fingers of 20 touch points";
  }

  @Override
  public void create() {
    // The hand's x axis runs along the tibia; its branches turn x to +z and to -z, the jaws' way.
    TConnectorModel hand = new TConnectorModel(0, -Math.PI / 2, 0, 0, Math.PI / 2, 0);
    hand.setTailSideComponents(jaw(0, -FINGER_LENGTH), jaw(1, FINGER_LENGTH));
    model = hand;
  }

  /**
   * A linear motor with a forked finger reaching forward along the hand's x axis (the branch's z
   * axis); the fork's two prongs keep its touch points off one line, so a jaw alone still holds.
   */
  private static ComponentModel jaw(int id, double fingerZ) {
    LinearMotorModel motor = new LinearMotorModel(CLOSED, OPEN, OPEN, 8, false, Double.NaN, Double.NaN);
    motor.setMotorID(id);
    TConnectorModel fork = new TConnectorModel(0, 0, 0, 0, 0, 0);
    fork.setTailSideComponents(prong(1.5, fingerZ), prong(-1.5, fingerZ));
    return ComponentModel.createTailChain(motor, fork);
  }

  private static ComponentModel prong(double y, double z) {
    return ComponentModel.createTailChain(new TouchSegmentModel(10, 0, y, z, 0, 0, 0), new TerminationPointModel());
  }

  @Override
  public void creationCompleted(ManipulatorModel parent) {
    HashMap<Integer,LinearMotor> motors = parent.getRobot().getAllLinearMotors();
    jaws = new LinearMotor[] {motors.get(0), motors.get(1)};
  }

  @Override
  public ComponentModel getGripperModel() {
    return model;
  }

  /** @param value 1: open, 0: closed, or in between */
  @Override
  public void setGripper(double value) {
    for (LinearMotor jaw : jaws)
      jaw.setTargetValue(CLOSED + value * (OPEN - CLOSED));
  }
}
