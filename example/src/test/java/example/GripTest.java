package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import basics.math.rot.RotoTranslation;

import org.junit.jupiter.api.Test;

import kin.dyn.Body;
import kin.env.Environment;
import kin.env.obstaclesdyn.Cuboid;
import kin.sim.Simulation;
import kin.trigger.TriggerDistributor;

import platform.Skills;

import robotinterface.RobotController;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.motors.Motor;

/**
 * The example arm, on environment.txt's floor: the jaws closing on the cuboid grip it, and it rises
 * with the arm.
 */
public class GripTest {

  private SimpleArm arm;
  private Simulation simulation;

  @Test
  public void closingJawsGripTheCuboid() throws Exception {
    Skills.noCommandlineParams();
    Environment environment = new Environment("../environment.txt", new String[10]);
    JawGripper gripper = new JawGripper();
    gripper.create();
    arm = new SimpleArm();
    arm.create(gripper);
    gripper.creationCompleted(arm);
    Body robot = arm.getRobot();
    robot.setRotoTranslationWorld(RotoTranslation.create(new double[3]));
    robot.recursivelySetRotoTranslationWorld();
    simulation = new Simulation(environment, new TriggerDistributor(new RobotController[0]), new Body[] {robot});
    Cuboid cuboid = environment.getCuboids().get(0);

    move(35, 0, 25);
    move(35, 0, 11);
    assertFalse(cuboid.isGripped());
    gripper.closeGripper();
    tick(30);
    double z = cuboid.center()[2];
    move(35, 0, 30);
    assertTrue(cuboid.isGripped());
    assertTrue(cuboid.center()[2] > z + 15, "cuboid rose from " + z + " to " + cuboid.center()[2]);
  }

  private void move(double x, double y, double z) {
    MotorConfiguration settings = arm.getInverseKinematics().motorSettingsForPos(new double[] {x, y, z}, 1);
    Motor[] motors = settings.getMotors();
    for (int i = 0; i < motors.length; i++)
      motors[i].setTargetValue(settings.getValues()[i]);
    for (Motor m : motors)
      while (m.isMoving())
        tick(1);
  }

  private void tick(int n) {
    for (int i = 0; i < n; i++)
      simulation.tick(50);
  }
}
