package example;

import java.util.HashMap;

import kin.dyn.Body;
import kin.execmodels.ManipulatorModel;
import kin.invkin.closed.InverseKinematicsSimpleArm;
import kin.model.BodyModel;
import kin.model.ComponentModel;
import kin.model.SegmentModel;
import kin.model.ServoModel;

import robotinterface.invkin.InverseKinematics;
import robotinterface.manipulator.Joint;
import robotinterface.motors.Servo;

/**
 * The example manipulator: a stand servo turning about z, a femur and a tibia servo turning in the
 * vertical plane, and the gripper at the tibia's end (the point the kinematics place). Lengths in cm.
 */
public class SimpleArm extends ManipulatorModel {

  public static final double STAND_HEIGHT = 20;
  public static final double FEMUR_LENGTH = 40;
  public static final double TIBIA_LENGTH = 30;

  private ComponentModel gripperModel;

  @Override
  public String getDescription() {
    return "Simple arm: stand servo (z), femur and tibia servos, the gripper at the tibia's end";
  }

  @Override
  protected BodyModel createBodyModel(ComponentModel gripperModel) {
    this.gripperModel = gripperModel;
    // Standing upright with the tibia held forward; the segment to the femur servo turns its z
    // axis horizontal (x stays forward, y points up), so a positive angle raises the arm.
    ComponentModel arm = ComponentModel.createTailChain(
        servo(0, -Math.PI, Math.PI, 0),
        new SegmentModel(0, 0, STAND_HEIGHT, Math.PI / 2, 0, 0),
        servo(1, -Math.PI / 2, Math.PI, Math.PI / 2),
        new SegmentModel(FEMUR_LENGTH, 0, 0, 0, 0, 0),
        servo(2, -0.95 * Math.PI, Math.PI / 2, -Math.PI / 2),
        new SegmentModel(TIBIA_LENGTH, 0, 0, 0, 0, 0),
        gripperModel);
    return new BodyModel(new double[][] {{0, 0, 0, 0, 0, 0}}, new ComponentModel[] {arm});
  }

  private static ServoModel servo(int id, double min, double max, double start) {
    ServoModel servo = new ServoModel(min, max, start, Math.PI / 4, false, Double.NaN, Double.NaN);
    servo.setServoID(id);
    return servo;
  }

  @Override
  protected Joint[] createJoints() {
    return new Joint[] {
        new Joint(Joint.TYPE_SERVO, 0, -Math.PI, Math.PI),
        new Joint(Joint.TYPE_SERVO, 1, -Math.PI / 2, Math.PI),
        new Joint(Joint.TYPE_SERVO, 2, -0.95 * Math.PI, Math.PI / 2)};
  }

  @Override
  protected ComponentModel getTargetComponentModel() {
    return gripperModel;
  }

  @Override
  protected InverseKinematics createClosedInverseKinematics(Body robot) {
    HashMap<Integer,Servo> servos = robot.getAllServos();
    return new InverseKinematicsSimpleArm(robot, servos.get(0), servos.get(1), servos.get(2),
        STAND_HEIGHT, FEMUR_LENGTH, TIBIA_LENGTH);
  }

  @Override
  protected int getPreferredIKMethod() {
    return 2;
  }

  @Override
  protected int getStandJoint() {
    return 0;
  }
}
