/*
 * Builds the small test arms of TestModels and checks their kinematics. It checks that IK_METHOD
 * picks the expected inverse kinematics solver, and that a solution put onto the motors brings the
 * target to the requested point in world and robot coordinates. It also checks that unreachable
 * targets raise exceptions, that a cloned body keeps its touch points, and that in closed chains
 * the passive elements follow a moving motor. IK_METHOD and the Skills flags are static and
 * shared, so they are reset around every test.
 */
package kin.execmodels;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static kin.execmodels.TestModels.H;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.util.stream.Stream;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import kin.dirkin.DirectModelKinematics;
import kin.dyn.Body;
import kin.dyn.Controllable;
import kin.execmodels.TestModels.Arm;
import kin.execmodels.TestModels.Crane;
import kin.execmodels.TestModels.SimpleArm;
import kin.execmodels.TestModels.SimpleArm2;
import kin.execmodels.TestModels.SimpleArmLinear;
import kin.execmodels.TestModels.SliderCrank;
import kin.execmodels.TestModels.Strut;
import kin.invkin.closed.InverseKinematicsCrane;
import kin.invkin.closed.InverseKinematicsSimpleArm;
import kin.invkin.closed.InverseKinematicsSimpleArm2;
import kin.invkin.closed.InverseKinematicsSimpleArmLinear;
import kin.invkin.downhill.InverseKinematicsIterative;
import kin.invkin.downhill.InverseKinematicsIterativeWithStandServo;
import kin.invkin.jacobian.InverseKinematicsJacobian;
import kin.model.BodyModel;
import kin.model.ComponentModel;
import kin.model.TerminationPointModel;
import kin.model.TouchSegmentModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import platform.Skills;

import robotinterface.invkin.InverseKinematics;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.motors.Motor;

/**
 * Manipulator models built from kin.model parts, with their direct and inverse kinematics, the
 * way ArmBot creates and places them.
 */
class ManipulatorModelTest {

	/** ArmBot's defaults: all skills on, the preferred method */
	@BeforeEach
	@AfterEach
	void defaults() {
		// Runs before and after each test because these settings are static; a test that changes
		// them would otherwise change the solver or kinematics the next test gets.
		Skills.noCommandlineParams();
		ManipulatorModel.IK_METHOD = 1;
	}

	/** Model, IK_METHOD, the solver it gives, a reachable target relative to the robot's base */
	static Stream<Arguments> solvers() {
		// Targets lie 25 cm out at 0.4 rad from x, 5 cm above the stand height (15) for the arms
		// and 6 cm below it (4) for the crane, whose tibia hangs down.
		double[] up = {25 * cos(.4), 25 * sin(.4), H + 5}, down = {up[0], up[1], H - 6};
		// Methods 1 and 2 give an arm's closed-form solver, 3 an iterative one (with stand servo
		// when the arm has a stand joint), 4 the Jacobian solver.
		return Stream.of(arguments(new Crane(), 1, InverseKinematicsCrane.class, down),
				arguments(new SimpleArm(true), 2, InverseKinematicsSimpleArm.class, up),
				arguments(new SimpleArm2(), 1, InverseKinematicsSimpleArm2.class, up),
				arguments(new SimpleArmLinear(), 2, InverseKinematicsSimpleArmLinear.class, up),
				arguments(new Crane(), 3, InverseKinematicsIterative.class, down),
				arguments(new SimpleArm(true), 3, InverseKinematicsIterativeWithStandServo.class, up),
				arguments(new SimpleArm(true), 4, InverseKinematicsJacobian.class, up));
	}

	@ParameterizedTest(name = "{2}")
	@MethodSource("solvers")
	void motorsSetToTheSolutionReachTheTarget(Arm arm, int method, Class<?> solver, double[] local) {
		ManipulatorModel.IK_METHOD = method;
		InverseKinematics ik = arm.create().getInverseKinematics();
		assertEquals(solver, ik.getClass());
		// The local target is carried into the world with the placement from Arm.create; the
		// solver gets it with 1, and the asserts below show that 2 means robot coordinates.
		double[] target = arm.getRobot().getRotoTranslationWorld().rotoTranslate(local);
		MotorConfiguration solution = ik.motorSettingsForPos(target, 1);
		// Values go straight into each motor through Controllable, so the joints take the solution
		// without simulated motion.
		for (int i = 0; i < solution.getMotors().length; i++)
			((Controllable) solution.getMotors()[i]).setControllableValue(solution.getValues()[i]);
		DirectModelKinematics dk = (DirectModelKinematics) arm.getDirectKinematics();
		// Closed-form solvers must hit within 1e-6, while iterative ones stop near the target, so
		// 0.2 is allowed.
		double tolerance = closedForm(solver) ? 1e-6 : 0.2;
		assertArrayEquals(target, dk.rotoTranslationForJoints(dk.currentValues(), 1).getTranslation(), tolerance);
		// Direct kinematics in robot coordinates must give the local target back, so both frames
		// agree.
		assertArrayEquals(local, dk.rotoTranslationForJoints(dk.currentValues(), 2).getTranslation(), tolerance);
	}

	@ParameterizedTest(name = "{2}")
	@MethodSource("solvers")
	void unreachableTargetIsRefused(Arm arm, int method, Class<?> solver, double[] local) {
		ManipulatorModel.IK_METHOD = method;
		InverseKinematics ik = arm.create().getInverseKinematics();
		// 60 cm out lies well beyond the arms' segments (20 + 15) and motor strokes (at most 40).
		double[] far = {60, 0, local[2]};
		// Closed-form solvers refuse with IllegalArgumentException; for the others any
		// RuntimeException counts.
		Class<? extends RuntimeException> refusal = closedForm(solver) ? IllegalArgumentException.class : RuntimeException.class;
		assertThrows(refusal, () -> ik.motorSettingsForPos(far, 2));
	}

	@Test
	void jacobianKeepsTheJointsInRange() {
		// unclamped, the steps towards a target behind the arm bend the tibia past its limit
		motorsSetToTheSolutionReachTheTarget(new SimpleArm(true), 4, InverseKinematicsJacobian.class, new double[] {-20, 3, H});
	}

	/**
	 * Closed-form solvers are the ones in a package ending with .closed, here kin.invkin.closed.
	 */
	private static boolean closedForm(Class<?> solver) {
		return solver.getPackageName().endsWith(".closed");
	}

	@Test
	void ikMethodPicksTheSolver() {
		Class<?>[] solvers = {InverseKinematicsSimpleArm.class, InverseKinematicsSimpleArm.class,
				InverseKinematicsIterativeWithStandServo.class, InverseKinematicsJacobian.class};
		// SimpleArm(true) has a stand joint and a closed-form solver, so methods 1 and 2 both give
		// that solver, 3 the iterative one with stand servo and 4 the Jacobian.
		for (int method = 1; method <= 4; method++) {
			ManipulatorModel.IK_METHOD = method;
			assertEquals(solvers[method - 1], new SimpleArm(true).create().getInverseKinematics().getClass());
		}
		ManipulatorModel.IK_METHOD = 3;
		// The crane has no stand joint (-1), so method 3 gives the plain iterative solver.
		assertEquals(InverseKinematicsIterative.class, new Crane().create().getInverseKinematics().getClass());
		for (int method = 1; method <= 2; method++) {
			ManipulatorModel.IK_METHOD = method;
			// Without a closed-form solver, methods 1 and 2 make create fail with a message naming
			// the arm's class.
			Exception e = assertThrows(IllegalArgumentException.class, () -> new SimpleArm(false).create());
			assertTrue(e.getMessage().contains(SimpleArm.class.getName()), e.getMessage());
		}
		ManipulatorModel.IK_METHOD = 3;
		Arm arm = new SimpleArm(false).create();
		// With the direct and inverse kinematics skills off, both getters throw even though the
		// arm was built.
		Skills.mandirkin = false;
		Skills.maninvkin = false;
		assertThrows(UnsupportedOperationException.class, () -> arm.getDirectKinematics());
		assertThrows(UnsupportedOperationException.class, () -> arm.getInverseKinematics());
	}

	@Test
	void aClonedBodyKeepsItsTouchPoints() {
		// One touch segment followed by a termination point yields four touch points, as the
		// clone's count shows.
		Body body = Body.recursivelyCreateComponents(new BodyModel(new double[][] {{0, 0, 0, 0, 0, 0}},
				new ComponentModel[] {ComponentModel.createTailChain(new TouchSegmentModel(4, 8, 0, 0, 0, 0, 0), new TerminationPointModel())}));
		body.setRotoTranslationWorld(RotoTranslation.create(1, 2, 3, 0, 0, 0.5));
		body.recursivelySetRotoTranslationWorld();
		// The clone sets its world poses again itself, so equal positions show that it took the
		// body's placement and touch points along.
		Body clone = (Body) body.recursivelyClone();
		clone.recursivelySetRotoTranslationWorld();
		assertEquals(4, clone.getAllTouchPoints().size());
		for (int i = 0; i < 4; i++)
			assertArrayEquals(body.getAllTouchPoints().get(i).getPositionWorld(), clone.getAllTouchPoints().get(i).getPositionWorld(), 1e-9);
	}

	/** Model, the joint of the motor to move, its target value */
	static Stream<Arguments> closedChains() {
		// SimpleArm2 moves its femur motor (joint 1) to 12, and the slider crank and the strut
		// turn their crank servo (joint 0) to 0.8 and 1.0 rad.
		return Stream.of(arguments(new SimpleArm2(), 1, 12.0), arguments(new SliderCrank(3), 0, 0.8), arguments(new Strut(), 0, 1.0));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("closedChains")
	void passiveElementsFollowTheMotor(Arm arm, int joint, double value) {
		DirectModelKinematics dk = (DirectModelKinematics) arm.create().getDirectKinematics();
		Motor motor = dk.getJointMotors()[joint];
		double[] start = arm.at(arm.target), startValues = dk.currentValues();
		motor.setTargetValue(value);
		// Ticks the simulation 20 at a time until the motor stops, failing after 200 ticks. After
		// each tick every pair of termination points in ends must coincide to 1e-6, showing that
		// the closed chain kept its passive elements in place.
		for (int tick = 0; motor.isMoving(); tick++) {
			assertTrue(tick < 200);
			arm.getRobot().recursivelyTickSimulation(20);
			arm.getRobot().recursivelySetRotoTranslationWorld();
			for (int i = 0; i < arm.ends.size(); i += 2)
				assertArrayEquals(arm.at(arm.ends.get(i)), arm.at(arm.ends.get(i + 1)), 1e-6, "tick " + tick);
		}
		// The target must have moved more than 1 cm so that the pair checks covered a real motion;
		// direct kinematics with the start values then has to give back the start position in one
		// call.
		assertTrue(Matrix.distance(start, arm.at(arm.target)) > 1);
		// back in one step
		assertArrayEquals(start, dk.rotoTranslationForJoints(startValues, 1).getTranslation(), 1e-6);
	}
}
