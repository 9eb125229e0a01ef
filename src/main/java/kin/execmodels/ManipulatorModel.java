package kin.execmodels;

import java.util.HashMap;

import kin.dirkin.DirectModelKinematics;
import kin.dyn.Body;
import kin.dyn.Component;
import kin.invkin.downhill.InverseKinematicsIterative;
import kin.invkin.downhill.InverseKinematicsIterativeWithStandServo;
import kin.invkin.jacobian.InverseKinematicsJacobian;
import kin.model.BodyModel;
import kin.model.ComponentModel;

import platform.Skills;

import robotinterface.debug.DebugOut;
import robotinterface.dirkin.DirectKinematics;
import robotinterface.invkin.InverseKinematics;
import robotinterface.manipulator.Joint;
import robotinterface.manipulator.Manipulator;

/**
 * The model of a robot's manipulator: it builds the robot's body, with the gripper attached, and
 * hands the controller its direct kinematics and the inverse kinematics chosen by IK_METHOD.
 * A concrete model supplies only what differs per robot.
 */
public abstract class ManipulatorModel implements Manipulator {

  /** The inverse kinematics method (-ik): 1 preferred, 2 closed, 3 downhill, 4 Jacobian */
  public static int IK_METHOD = 1;

  /** Debug output, shared with the robot's controller */
  public DebugOut debugOut;

  private Body robot;
  private DirectModelKinematics directKinematics;
  private InverseKinematics inverseKinematics;

  /**
   * @param gripperModel the gripper's model, to attach where the manipulator holds it
   * @return the body model of the robot
   */
  protected abstract BodyModel createBodyModel(ComponentModel gripperModel);

  /**
   * @return the joints of the body model, in the order of the kinematics' values
   */
  protected abstract Joint[] createJoints();

  /**
   * @return the model of the component whose position the kinematics compute
   */
  protected abstract ComponentModel getTargetComponentModel();

  /**
   * @param robot the robot's body
   * @return the closed inverse kinematics, or null if the manipulator has none
   */
  protected abstract InverseKinematics createClosedInverseKinematics(Body robot);

  /**
   * @return the method used for IK_METHOD 1: 2 closed, 3 downhill or 4 Jacobian
   */
  protected abstract int getPreferredIKMethod();

  /**
   * @return the index of the joint that turns the stand about z, or -1 if there is none
   */
  protected int getStandJoint() {
    return -1;
  }

  /**
   * Builds the robot's body and its kinematics.
   * @param gripper the robot's gripper, whose create() was called
   * @throws IllegalArgumentException if the inverse kinematics method is not supported
   */
  public void create(GripperModel gripper) {
    HashMap<ComponentModel,Component> components = new HashMap<ComponentModel,Component>();
    robot = Body.recursivelyCreateComponents(createBodyModel(gripper.getGripperModel()), components);
    directKinematics = new DirectModelKinematics(robot, createJoints(), components.get(getTargetComponentModel()));
    int method = IK_METHOD == 1 ? getPreferredIKMethod() : IK_METHOD;
    switch (method) {
    case 2:
      inverseKinematics = createClosedInverseKinematics(robot);
      if (inverseKinematics == null)
        throw new IllegalArgumentException("Manipulator " + getClass().getName() + " has no closed inverse kinematics");
      break;
    case 3:
      inverseKinematics = getStandJoint() < 0 ? new InverseKinematicsIterative(robot, directKinematics)
          : new InverseKinematicsIterativeWithStandServo(robot, getStandJoint(), directKinematics);
      break;
    case 4:
      inverseKinematics = new InverseKinematicsJacobian(directKinematics);
      break;
    default:
      throw new IllegalArgumentException("Illegal inverse kinematics method " + method);
    }
  }

  /**
   * @return the robot's body
   */
  public Body getRobot() {
    return robot;
  }

  /**
   * @throws UnsupportedOperationException without the skill mandirkin
   */
  @Override
  public DirectKinematics getDirectKinematics() {
    if (!Skills.mandirkin)
      throw new UnsupportedOperationException("Direct kinematics requires the skill +mandirkin");
    return directKinematics;
  }

  /**
   * @throws UnsupportedOperationException without the skill maninvkin
   */
  @Override
  public InverseKinematics getInverseKinematics() {
    if (!Skills.maninvkin)
      throw new UnsupportedOperationException("Inverse kinematics requires the skill +maninvkin");
    return inverseKinematics;
  }
}
