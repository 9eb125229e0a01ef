/*
 * Builds the example arm and gripper directly, without the launcher, places the robot at the world
 * origin, and runs a Simulation of the environment file's objects with no controllers, ticked by
 * hand. createArm runs before each test; the gripper's create must come before the arm's create,
 * which attaches the gripper's model, and creationCompleted after it, since the jaws are looked up
 * among the built robot's linear motors. move sets each motor's target from the inverse kinematics
 * and ticks until every motor has stopped.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import basics.math.rot.RotoTranslation;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Cylinder;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kin.dyn.Body;
import kin.env.Environment;
import kin.env.obstaclesdyn.Cuboid;
import kin.renderfx.renderobj.RenderObjFX;
import kin.sim.Simulation;
import kin.trigger.TriggerDistributor;

import platform.Skills;

import robotinterface.RobotController;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.motors.Motor;

/**
 * The example arm, on environment.txt's floor: the jaws closing on the cuboid grip it, and it rises
 * with the arm; the JavaFX view draws the arm where it is.
 */
public class GripTest {

  private SimpleArm arm;
  private JawGripper gripper;
  private Environment environment;
  private Simulation simulation;

  @BeforeEach
  public void createArm() throws Exception {
    Skills.noCommandlineParams();
    environment = new Environment("../environment.txt", new String[10]);
    gripper = new JawGripper();
    gripper.create();
    arm = new SimpleArm();
    arm.create(gripper);
    gripper.creationCompleted(arm);
    Body robot = arm.getRobot();
    robot.setRotoTranslationWorld(RotoTranslation.create(new double[3]));
    robot.recursivelySetRotoTranslationWorld();
    // No controllers take part; the tests set motor targets themselves.
    simulation = new Simulation(environment, new TriggerDistributor(new RobotController[0]), new Body[] {robot});
  }

  @Test
  public void closingJawsGripTheCuboid() {
    Cuboid cuboid = environment.getCuboids().get(0);

    // The arm comes down from 25 cm to 11 cm over the cuboid, so the fingers reach it from above.
    move(35, 0, 25);
    move(35, 0, 11);
    assertFalse(cuboid.isGripped());
    gripper.closeGripper();
    // 30 ticks of 50 ms give the jaws 1.5 s of simulated time to close.
    tick(30);
    double z = cuboid.center()[2];
    move(35, 0, 30);
    assertTrue(cuboid.isGripped());
    // The arm rose 19 cm, from 11 to 30; a rise of more than 15 cm shows the cuboid went up with
    // it.
    assertTrue(cuboid.center()[2] > z + 15, "cuboid rose from " + z + " to " + cuboid.center()[2]);
  }

  @Test
  public void fxViewDrawsTheArmWhereItIs() {
    move(35, 0, 25);
    Group scene = new Group();
    RenderObjFX.recursivelyAddScene(scene, arm.getRobot(), 0, Color.BLUE);
    // The tibia's beam ends where the gripper is held; FX has y down and z for the world's y.
    Point3D gripperFX = new Point3D(35, -25, 0);
    assertTrue(scene.getChildren().stream().filter(n -> n instanceof Cylinder).anyMatch(n -> {
      double h = ((Cylinder) n).getHeight() / 2;
      // A Cylinder's axis is its local y with its centre at the origin, so its two ends are at
      // plus and minus half its height; either end must land on the gripper point.
      return n.localToParent(0, h, 0).distance(gripperFX) < 1e-6 || n.localToParent(0, -h, 0).distance(gripperFX) < 1e-6;
    }));
  }

  private void move(double x, double y, double z) {
    MotorConfiguration settings = arm.getInverseKinematics().motorSettingsForPos(new double[] {x, y, z}, 1);
    Motor[] motors = settings.getMotors();
    for (int i = 0; i < motors.length; i++)
      motors[i].setTargetValue(settings.getValues()[i]);
    // Motors are waited on one after another; a motor that stopped earlier is only checked.
    for (Motor m : motors)
      while (m.isMoving())
        tick(1);
  }

  private void tick(int n) {
    // Each tick advances the simulation by 50 ms.
    for (int i = 0; i < n; i++)
      simulation.tick(50);
  }
}
