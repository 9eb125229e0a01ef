/*
 * Drives Simulation.tick directly with ArmBot's tick delta over environments written to temporary
 * files, and checks where balls and cuboids end up. start builds the pieces in ArmBot's sequence:
 * the file is parsed into an Environment, and conveyors with positive numbers are registered with
 * a TriggerDistributor that has no controllers. A robot body of one termination point is placed at
 * the file's initial pose before the Simulation is built over all of them. Between ticks the tests
 * read and set the public Ball and Cuboid fields directly. ArmBot.simulationRunning is static
 * state shared with the simulation; only the conveyor test sets it, and it is cleared after every
 * test.
 */
package kin.sim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import kin.dyn.Body;
import kin.env.Environment;
import kin.env.obstacles.Conveyor;
import kin.env.obstaclesdyn.Ball;
import kin.env.obstaclesdyn.Cuboid;
import kin.model.BodyModel;
import kin.model.ComponentModel;
import kin.model.TerminationPointModel;
import kin.trigger.TriggerDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import robotinterface.RobotController;

/**
 * The simulation rules, ticked as ArmBot's simulation loop ticks them, with a robot whose body is
 * a single termination point standing far off in a corner.
 */
class SimulationTest {

  @TempDir
  Path dir;

  /**
   * These three fields are set only by start, so each test calls start before tick or any field
   * access.
   */
  private Environment env;
  private TriggerDistributor triggers;
  private Simulation simulation;

  @AfterEach
  void simulationStops() {
    // The flag is static and outlives a test; clearing it keeps one test's running state from
    // reaching the next.
    ArmBot.simulationRunning = false;
  }

  /** Builds environment, robot body, trigger system and simulation in ArmBot's order. */
  private void start(String... lines) throws Exception {
    // Every file begins with a 600 by 600 border and the robot at (250, 250) heading 0, away from
    // the objects near the origin; the test's own lines follow.
    Path f = Files.createTempFile(dir, "env", ".txt");
    Files.writeString(f, "BORDER -300 -300 300 300\nROBOT 250 250 0\n" + String.join("\n", lines));
    env = new Environment(f.toString(), new String[10]);
    triggers = new TriggerDistributor(new RobotController[0]);
    // Only conveyors with a positive number are registered, in line with the distributor refusing
    // numbers below 1; the conveyor test uses 5.
    for (Conveyor cnv : env.getConveyors())
      if (cnv.instanceNumber() > 0)
        triggers.register(cnv.instanceNumber(), cnv);
    // One component at zero offset: the whole robot is a single termination point.
    Body body = Body.recursivelyCreateComponents(
        new BodyModel(new double[][]{{0, 0, 0, 0, 0, 0}}, new ComponentModel[]{new TerminationPointModel()}));
    double[] pose = env.initialRobotPose[0];
    // The heading is stored in degrees; the Z rotation takes sine and cosine of its radian value,
    // so heading 0 gives sin 0, cos 1, the identity.
    double heading = pose[2] * Math.PI / 180.0;
    body.setRotoTranslationWorld(RotoTranslation.create(
        Matrix.rotationMatrix3DZ(Math.sin(heading), Math.cos(heading)), new double[]{pose[0], pose[1], 0}));
    // The world pose set on the root is passed down to the components before the Simulation
    // receives the body.
    body.recursivelySetRotoTranslationWorld();
    simulation = new Simulation(env, triggers, new Body[]{body});
  }

  /**
   * A tick that reports an exception fails the test at once, instead of letting later position
   * checks fail obscurely.
   */
  private void tick(int count) {
    for (int i = 0; i < count; i++)
      assertNull(simulation.tick(ArmBot.SIMULATION_TICK_DELTA).exception);
  }

  private static double[] pos(Ball b) {
    return new double[]{b.cx, b.cy, b.cz};
  }

  @Test
  void ballFallsAndRestsOnFloorAndStep() throws Exception {
    // Radius 12: the floor ball must rest with its centre at z = 12, the ball over the 20 high
    // step at 20 + 12 = 32. The second batch of ticks checks that both stay put.
    start("STEP 20 808080", "RECT 100 0 80 80", "ENDSTEP",
        "BALL 0 0 50 12 0.5 0.3 FF0000",
        "BALL 100 0 60 12 0.5 0.3 FF0000");
    Ball floor = env.getBalls().get(0), step = env.getBalls().get(1);
    tick(40);
    assertArrayEquals(new double[]{0, 0, 12}, pos(floor), 0.01);
    assertArrayEquals(new double[]{100, 0, 32}, pos(step), 0.01);
    tick(20);
    assertArrayEquals(new double[]{0, 0, 12}, pos(floor), 0.01);
    assertArrayEquals(new double[]{100, 0, 32}, pos(step), 0.01);
  }

  @Test
  void ballRollsDownSlopeOnItsSurface() throws Exception {
    // from 40 high at x=-150 down to 1 at x=-50
    start("SLOPE 40 1 x 0000FF", "RECT -100 0 100 60", "ENDSLOPE",
        "BALL -130 0 60 12 0.5 0.3 FF0000");
    Ball ball = env.getBalls().get(0);
    // The surface z = 40 - 39·(x + 150)/100 has an upward normal proportional to (39, 0, 100).
    double[] normal = Matrix.normalize(new double[]{39, 0, 100});
    double lastX = ball.cx;
    for (int i = 0; i < 60; i++) {
      tick(1);
      assertTrue(ball.cx >= lastX - 1e-9, "rolls downhill only");
      lastX = ball.cx;
      // The first ten ticks let the ball land. While it is still short of the foot, its centre
      // must lie one radius, 12, above the surface along the normal. At x = -100, for example, the
      // surface point is at z = 40 - 19.5 = 20.5.
      if (i > 10 && ball.cx < -55) {
        double[] onSurface = {ball.cx, 0, 40 - 39 * (ball.cx + 150) / 100};
        assertEquals(12, Matrix.scalarProduct(Matrix.sub(pos(ball), onSurface), normal), 0.05);
      }
    }
    // Past the foot at x = -50 the ball is on the floor, where its centre rests at z = 12.
    assertTrue(ball.cx > -40, "rolled off the slope's foot: " + ball.cx);
    assertEquals(12, ball.cz, 0.01);
  }

  @Test
  void ballsCollideAndExchangeTheirSpeed() throws Exception {
    // Both balls share the same parameters; after the hit the pushed ball must have stopped at x =
    // -22 and the hit one must carry its speed of 5 on past x = 100.
    start("BALL -60 0 12 12 1 0.3 FF0000",
        "BALL 0 0 12 12 1 0.3 00FF00");
    Ball pushed = env.getBalls().get(0), hit = env.getBalls().get(1);
    pushed.vx = 5;
    tick(30);
    assertArrayEquals(new double[]{0, 5}, new double[]{pushed.vx, hit.vx}, 0.01);
    assertEquals(-22, pushed.cx, 0.01);
    assertTrue(hit.cx > 100, "hit ball moved on: " + hit.cx);
  }

  @Test
  void cuboidFallsAndRestsUpright() throws Exception {
    // The cuboid must land with its centre at z = 6, half of its 12 height, and with its local up
    // axis still along +z.
    start("CUBOID 0 0 40 20 16 12 00FF00");
    Cuboid cuboid = env.getCuboids().get(0);
    tick(40);
    assertArrayEquals(new double[]{0, 0, 6}, cuboid.center(), 0.01);
    tick(20);
    assertArrayEquals(new double[]{0, 0, 6}, cuboid.center(), 0.01);
    assertArrayEquals(new double[]{0, 0, 1}, cuboid.pose.rotate(new double[]{0, 0, 1}), 1e-6);
  }

  @Test
  void runningConveyorCarriesBallAndCuboidUntilStopTrigger() throws Exception {
    // top at 10 cm, 20 * 0.05 = 1 cm per tick along +x
    start("CONVEYOR 5 run 10 10 x 20 5 FF00FF", "RECT 0 -150 240 40", "ENDCONVEYOR",
        "BALL 0 -150 30 12 0.5 0.3 FF0000",
        "CUBOID -60 -150 30 20 20 20 00FF00");
    Conveyor conveyor = env.getConveyors().get(0);
    Ball ball = env.getBalls().get(0);
    Cuboid cuboid = env.getCuboids().get(0);
    // ArmBot's loop sets this while a controller runs; only then does a belt move
    ArmBot.simulationRunning = true;
    // Ten ticks first let both objects land on the belt before the reference positions are taken.
    tick(10);
    double ballX = ball.cx, cuboidX = cuboid.center()[0];
    tick(20);
    assertEquals(20, ball.cx - ballX, 1);
    assertEquals(20, cuboid.center()[0] - cuboidX, 1);
    // Resting on the belt top at 10: ball centre at 10 + 12 = 22, cuboid centre at 10 + 10 = 20
    // for its 20 high side.
    assertEquals(22, ball.cz, 0.01);
    assertEquals(20, cuboid.center()[2], 0.01);

    // Sent from -1 to conveyor 5; delivery happens on another thread, so the loop polls for up to
    // 2 seconds (100 × 20 ms).
    triggers.sendTrigger(-1, 5, "STOP");
    for (int i = 0; i < 100 && conveyor.isRunning(); i++)
      Thread.sleep(20);
    assertFalse(conveyor.isRunning());
    // One tick runs after the stop before the reference x is taken; from there, 20 more ticks must
    // leave the cuboid where it is.
    tick(1);
    cuboidX = cuboid.center()[0];
    tick(20);
    assertEquals(cuboidX, cuboid.center()[0], 0.01);
    assertEquals(20, cuboid.center()[2], 0.01);
  }

  @Test
  void environmentTriggersReachTheirReceiver() throws Exception {
    start("TRIGGER BALLBARRIER 7 crossed 20 30 20 -30 2 *",
        "TRIGGER BALLENTERS 7 entered 60 0 10 0 *",
        "TRIGGER BALLENTERS 7 never 60 100 10 0 *",
        "BALL 1 0 12 12 1 0.3 FF0000");
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    // The queue's add method serves as receiver 7; with no controllers, any positive number is
    // free.
    triggers.register(7, received::add);
    env.getBalls().get(0).vx = 4;
    // At vx = 4 the ball ends beyond x = 80, past both triggers on its path.
    tick(30);
    assertTrue(env.getBalls().get(0).cx > 80);
    // String.valueOf turns a timed-out null into "null", so a missing trigger fails the comparison
    // with a readable message.
    String first = received.poll(2, TimeUnit.SECONDS), second = received.poll(2, TimeUnit.SECONDS);
    // delivered by a thread pool, so in either order
    assertEquals("crossed entered", Stream.of(first, second).map(String::valueOf).sorted().collect(Collectors.joining(" ")));
    // A further 200 ms without a third message shows that each trigger fired only once.
    assertNull(received.poll(200, TimeUnit.MILLISECONDS), "each fired once");
  }

  @Test
  void resetPutsBallsAndCuboidsBackEachTime() throws Exception {
    start("BALL 0 0 50 12 0.5 0.3 FF0000",
        "CUBOID 100 0 40 20 20 20 00FF00");
    Ball ball = env.getBalls().get(0);
    Cuboid cuboid = env.getCuboids().get(0);
    // Two rounds show that a reset can be repeated: after each one the objects fall and land the
    // same way again.
    for (int round = 0; round < 2; round++) {
      tick(30);
      assertEquals(12, ball.cz, 0.01);
      // The 20 sided cuboid rests with its centre at half its height, 10.
      assertEquals(10, cuboid.center()[2], 0.01);
      env.resetAllBalls();
      env.resetAllCuboids();
      // Position is back at the file's start and all three velocity components are zero.
      assertArrayEquals(new double[]{0, 0, 50, 0, 0, 0}, new double[]{ball.cx, ball.cy, ball.cz, ball.vx, ball.vy, ball.vz});
      // Centre, pose translation and centre of gravity must all return to the start point (100, 0,
      // 40).
      for (double[] c : List.of(cuboid.center(), cuboid.pose.getTranslation(), cuboid.centerOfGravity()))
        assertArrayEquals(new double[]{100, 0, 40}, c);
      assertArrayEquals(new double[]{0, 0, 0}, cuboid.velocity());
      // At the start pose, index 4 of the bounding rectangle must be 30, which is the start height
      // 40 less half the side of 20.
      assertEquals(30, cuboid.getMBR()[4], 1e-9);
    }
  }
}
