/*
 * Reads environment files written to a temporary directory and checks what Environment builds from
 * them. One test feeds a file that uses most directives at once and asserts the resulting robots,
 * floor, obstacles, movable objects and triggers. The other feeds single faulty lines after a
 * three-line comment header. It checks that each one is refused with an IllegalArgumentException
 * whose message ends with the line number, or carries none for checks made after reading. Both
 * tests go through read, which turns each '|' into a line break and fills the robot slots.
 */
package kin.env;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

import kin.env.geom.Circle;
import kin.env.geom.Poly;
import kin.env.geom.Rect;
import kin.env.obstacles.Conveyor;
import kin.env.obstacles.Obstacle;
import kin.env.obstacles.Slice;
import kin.env.obstacles.Slope;
import kin.env.obstacles.Sphere;
import kin.env.obstacles.Wedge;
import kin.env.obstaclesdyn.Ball;
import kin.env.obstaclesdyn.Cuboid;
import kin.env.trigger.BallPositionTrigger;
import kin.env.trigger.EnvironmentTrigger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The environment file as ArmBot hands it over: a file name and the ten -robot&lt;n&gt; slots.
 */
class EnvironmentTest {

	/**
	 * JUnit creates this directory for each test and deletes it afterwards, so each read writes
	 * into a fresh place.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes the text as a file, with each '|' turned into a line break so that a case fits on one
	 * CSV row, and passes its path to Environment. The given robot strings fill the first slots of
	 * a ten-slot array in order and the others stay null; more than ten would make arraycopy
	 * throw.
	 */
	private Environment read(String text, String... commandLineRobots) throws Exception {
		Path f = Files.createTempFile(dir, "env", ".txt");
		Files.writeString(f, text.replace('|', '\n'));
		String[] robots = new String[10];
		System.arraycopy(commandLineRobots, 0, robots, 0, commandLineRobots.length);
		return new Environment(f.toString(), robots);
	}

	@Test
	void directivesWorkTogether() throws Exception {
		// The null in slot 0 leaves robot 0 with its file pose, while slot 1 replaces ROBOT1.
		Environment env = read(String.join("\n",
				"// variables, expressions and string substitution",
				"/* a block comment",
				"   of two lines */",
				"NUMBER W 40",
				"NUMBER H W/4+0.5",
				"STRING NAME \"big step\"",
				"/* a one-line comment */",
				"MULTIROBOT 2",
				"ROBOT0 0 0 90",
				"ROBOT1 -W 2*W -(45+45)",
				"CONFIG0 \"speed _I{7/2}_ _S{NAME}_\"",
				"CONTROLLER0 my.Ctl",
				"MANIPULATOR1 my.Man",
				"GRIPPER1 my.Gri",
				"TRIGGERPROCESSOR 3 my.Tp",
				"TPCONFIG tp_D{W/16}_",
				"BORDER -200 -200 200 200",
				"TILE 0~1 7 FF0000",
				"BOTTOMPAINT 00FF00 128",
				"CIRCLE 0 0 20",
				"ENDBOTTOMPAINT",
				"DEBUGNAME stepA",
				"STEP H 808080",
				"RECT 100 100 W W",
				"ENDSTEP",
				"SLOPE 1 20 x 0000FF",
				"RECT -100 100 60 40",
				"ENDSLOPE",
				"SLICE 30 50 FFFF00",
				"POLY 3",
				"-100 -100",
				"// a comment between the points",
				"-60 -100",
				"-80 -60",
				"ENDSLICE",
				"WEDGE 20 30 5 10 y 00FFFF",
				"RECT 150 -100 30 60",
				"ENDWEDGE",
				"CONVEYOR 5 run 10 10 x 20 5 FF00FF",
				"RECT 0 -150 100 30",
				"ENDCONVEYOR",
				"SPHERE 50 50 30 8 123456",
				"BALL 0 50 40 12 0.5 0.3 FF0000",
				"DEBUGNAME box",
				"CUBOID 50 0 10 10 12 14 00FF00",
				"TRIGGER BALLENTERS 5 \"in _S{NAME}_\" 100 100 W 0 FF0000",
				"TRIGGER BALLLEAVES 6 out 100 100 30 0 *",
				"TRIGGER CUBOIDENTERS 7 cin 0 0 20 0 *",
				"TRIGGER CUBOIDLEAVES 8 cout 0 0 20 0 *",
				"TRIGGER BALLBARRIER 5 STOP -10 0 10 0 2 *",
				"TRIGGER CUBOIDBARRIER 5 RUN 0 -10 0 10 2 00FF00"),
				null, "10 -20 W/2");

		// robots: file poses, one replaced from the command line; per-robot classes and configs
		assertEquals(2, env.countRobots());
		assertArrayEquals(new double[]{0, 0, 90}, env.initialRobotPose[0]);
		// W is 40, so the command-line pose "10 -20 W/2" gives 10, -20, 20 in place of the file's
		// -40, 80, -90; command-line poses are evaluated with the file's variables.
		assertArrayEquals(new double[]{10, -20, 20}, env.initialRobotPose[1]);
		// _I{7/2}_ gives 3, not 3.5, and _S{NAME}_ inserts the string without its quotes; robot 1
		// has no CONFIG1, so its slot is null.
		assertArrayEquals(new String[]{"speed 3 big step", null}, env.robotControllerConfig);
		assertArrayEquals(new String[]{"my.Ctl", null}, env.robotControllerClass);
		assertArrayEquals(new String[]{null, "my.Man"}, env.manipulatorClass);
		assertArrayEquals(new String[]{null, "my.Gri"}, env.gripperClass);
		assertEquals("my.Tp", env.triggerProcessorClass);
		assertEquals(3, env.triggerProcessorInstNr);
		// TPCONFIG tp_D{W/16}_ gives 40/16 = 2.5 as a decimal.
		assertEquals("tp2.5", env.triggerProcessorConfiguration);

		// floor: border, 8x8 tiles, bottom paint
		assertArrayEquals(new double[]{-200, -200, 200, 200}, env.getBorders());
		// bottomTimeColsFX is static, so it holds the tiles of the file read last; TILE 0~1 7
		// colours index 1 at 7, while index 2 at 7 stays null.
		assertEquals(8, Environment.bottomTimeColsFX.length);
		assertEquals(Color.rgb(255, 0, 0), Environment.bottomTimeColsFX[1][7]);
		assertNull(Environment.bottomTimeColsFX[2][7]);
		BottomPaint paint = env.getBottomPaints().get(0);
		// The BOTTOMPAINT's second argument, 128, becomes the alpha of the paint's colour.
		assertEquals(20, ((Circle)paint.geom).rad);
		assertEquals(128, paint.colorNative.getAlpha());

		// static obstacles in file order, named by DEBUGNAME or class and running number
		List<String> names = env.getObstacles().stream().map(Obstacle::getDebugName).collect(Collectors.toList());
		// The running number counts all obstacles in file order, the named step included, so the
		// slope, being second, is Slope2.
		assertEquals(List.of("stepA", "Slope2", "Slice3", "Wedge4", "Conveyor5", "Sphere6"), names);
		assertEquals(10.5, env.getSteps().get(0).getHeight());
		// RECT gives centre and full size: x2 = 100 + 40/2 = 120, and for the slope below x1 =
		// -100 - 60/2 = -130.
		assertEquals(120, ((Rect)env.getSteps().get(0).getGeom()).x2);
		Slope slope = env.getSlopes().get(0);
		// The slope rises from 1 to 20 along x, so at the rectangle's centre it is (1+20)/2 = 10.5
		// = H.
		assertEquals(10.5, slope.getHeight(-100, 100), 1e-9);
		assertEquals(-130, ((Rect)slope.getGeom()).x1);
		Slice slice = env.getSlices().get(0);
		// The comment line between the POLY points is skipped, leaving exactly the three points.
		assertEquals(3, ((Poly)slice.getGeom()).getPoly2D().length);
		assertEquals(30, slice.lowerHeight);
		assertEquals(50, slice.upperHeight);
		Wedge wedge = env.getWedges().get(0);
		// WEDGE takes its four heights in the order upper1, upper2, lower1, lower2.
		assertArrayEquals(new double[]{20, 30, 5, 10},
				new double[]{wedge.upperHeight1, wedge.upperHeight2, wedge.lowerHeight1, wedge.lowerHeight2});
		Conveyor conveyor = env.getConveyors().get(0);
		assertEquals(5, conveyor.instanceNumber());
		// The CONVEYOR's first number is its instance, and with both heights 10 the surface is at
		// 10 in the rectangle.
		assertEquals(10, conveyor.getHeight(0, -150));
		Sphere sphere = env.getSpheres().get(0);
		assertArrayEquals(new double[]{50, 50, 30, 8}, new double[]{sphere.cx, sphere.cy, sphere.cz, sphere.rad});

		// movable objects
		Ball ball = env.getBalls().get(0);
		// The sixth BALL argument, 0.3, becomes the bounce; the fifth is not checked here.
		assertArrayEquals(new double[]{0, 50, 40, 12, 0.3}, new double[]{ball.cx, ball.cy, ball.cz, ball.rad, ball.bounce});
		assertEquals("Ball1", ball.getDebugName());
		Cuboid cuboid = env.getCuboids().get(0);
		assertArrayEquals(new double[]{50, 0, 10}, cuboid.center());
		// CUBOID sizes 10, 12 and 14 are stored as half sizes 5, 6 and 7.
		assertArrayEquals(new double[]{5, 6, 7}, new double[]{cuboid.sizeXhalf, cuboid.sizeYhalf, cuboid.sizeZhalf});
		assertEquals("box", cuboid.getDebugName());
		// The six static obstacles plus the cuboid make 7, and the ball makes 8.
		assertEquals(7, env.getObstaclesAndCuboids().size());
		assertEquals(8, env.getObstaclesAndCuboidsAndBalls().size());

		// triggers of each kind, with their target instance and trigger string
		List<String> triggers = env.getTriggers().stream()
				.map(t -> t.getClass().getSimpleName()+" "+t.instance+" "+t.triggerStr).collect(Collectors.toList());
		// Trigger strings pass through substitution, "in _S{NAME}_" giving "in big step";
		// BALLENTERS and BALLLEAVES both make a BallPositionTrigger, told apart by entering.
		assertEquals(List.of("BallPositionTrigger 5 in big step", "BallPositionTrigger 6 out",
				"CuboidPositionTrigger 7 cin", "CuboidPositionTrigger 8 cout",
				"BallBarrierTrigger 5 STOP", "CuboidBarrierTrigger 5 RUN"), triggers);
		EnvironmentTrigger enters = env.getTriggers().get(0);
		assertTrue(((BallPositionTrigger)enters).entering);
		// The radius 40 is W from the trigger's line.
		assertEquals(40, ((BallPositionTrigger)enters).rad);
	}

	/** Three comment lines come first, so the first line of a case is line 4. */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = ';', quoteCharacter = '`', value = {
			"FOO 1;                                        4; Don't understand directive 'FOO 1'",
			"NUMBER A 2*(3+1;                              4; has more '(' than ')'",
			"NUMBER A 1|NUMBER B A+C;                      5; 'C' is not a known variable",
			"NUMBER A 1/0;                                 4; divided by subexpression '0'",
			"MULTIROBOT 2.5;                               4; '2.5' is a number must be an integer",
			"NUMBER A 1|NUMBER A 2;                        5; Number variable 'A' defined twice",
			"CONFIG _S{X}_;                                4; 'X': variable not found",
			"CONFIG \"open;                                4; has unclosed \"",
			"BALL 0 0 10 12 0.5 0.3;                       4; has 7 arguments but not 8",
			"BALL 0 0 30 5 0.5 0.3 FF0000;                 4; '10.0<=rad<=20.0' but its value is 5.0",
			"ROBOT 0 0 0|ROBOT 1 1 0;                      5; Multiple ROBOT directives",
			"ROBOT1 0 0 0;                                 4; Robot instance number requires MULTIROBOT directive",
			"MULTIROBOT 2|ROBOT2 0 0 0;                    5; larger than the largest robot number 1",
			"ROBOT 0 0 0|MULTIROBOT 2;                     5; MULTIROBOT directives was behind ROBOT directive",
			"DEBUGNAME a|NUMBER B 1;                       5; DEBUGNAME 'a' was not used",
			"TILE 0 0 FF0000;                              4; BORDER directive has appear prior to TILE",
			"STEP 2 FF0000|ELLIPSE 1|ENDSTEP;              5; Illegeal geometry definition 'ELLIPSE'",
			"SLOPE 1 2 x FF0000|CIRCLE 0 0 5|ENDSLOPE;     6; Slope geometry must be RECT",
			"TRIGGER BALLFLIES 1 x 0 0 5 0 *;              4; Unknown trigger type 'BALLFLIES'",
			// checks after the last line name no line
			"ROBOT 0 0 0;                                  0; No BORDER directive found",
			"BORDER -100 -100 100 100|ROBOT 150 0 0;       0; Initial robot position #0 is not inside the border",
	})
	void badLineIsRefusedWithItsLineNumber(String lines, int line, String message) {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> read("// header|/* block|comment */|"+lines));
		// The produced message is the failure text, so a mismatch shows what Environment actually
		// said.
		assertTrue(e.getMessage().contains(message), e.getMessage());
		// A line of 0 marks checks made after the last line, such as a missing BORDER or a robot
		// outside it, whose messages carry no line suffix.
		if (line > 0)
			assertTrue(e.getMessage().endsWith("[Line "+line+"]"), e.getMessage());
		else
			assertTrue(!e.getMessage().contains("[Line"), e.getMessage());
	}
}
