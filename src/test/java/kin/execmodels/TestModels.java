package kin.execmodels;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.sin;
import static kin.model.ComponentModel.createTailChain;

import java.util.ArrayList;

import basics.math.rot.RotoTranslation;

import kin.dyn.Body;
import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.invkin.closed.InverseKinematicsCrane;
import kin.invkin.closed.InverseKinematicsSimpleArm;
import kin.invkin.closed.InverseKinematicsSimpleArm2;
import kin.invkin.closed.InverseKinematicsSimpleArmLinear;
import kin.model.BodyModel;
import kin.model.ComponentModel;
import kin.model.LinearMotorModel;
import kin.model.SegmentModel;
import kin.model.ServoModel;
import kin.model.TConnectorModel;
import kin.model.TerminationPointModel;
import kin.model.closed.AxisRotationPassiveElementModel;
import kin.model.closed.ClosedChainModel;
import kin.model.closed.ClosedLegModel;
import kin.model.closed.FullRotationPassiveElementModel;
import kin.model.closed.LinearPassiveElementModel;

import robotinterface.invkin.InverseKinematics;
import robotinterface.manipulator.Joint;
import robotinterface.motors.LinearMotor;
import robotinterface.motors.Servo;

/**
 * Small manipulators of the tests, built from kin.model parts; lengths in cm. Servo and motor IDs
 * count from 0 in the order the parts are made, which is also the order of the joints.
 */
class TestModels {

	/** Stand height, femur and tibia lengths and overhangs */
	static final double H = 10, F = 20, T = 15, OF = 4, OT = 3;

	/** The gripper: one termination point */
	static class Gripper extends GripperModel {
		private ComponentModel model;

		public void create() {
			model = new TerminationPointModel();
		}

		public void creationCompleted(ManipulatorModel parent) {
		}

		public ComponentModel getGripperModel() {
			return model;
		}

		public String getDescription() {
			return "Test gripper";
		}

		public void setGripper(double value) {
		}
	}

	/** A test manipulator: the gripper is its target, its joints are its motors in order */
	abstract static class Arm extends ManipulatorModel {
		private final int preferred, stand;
		private final ArrayList<Joint> joints = new ArrayList<Joint>();
		/** Pairs of termination points that a closed chain holds together */
		final ArrayList<ComponentModel> ends = new ArrayList<ComponentModel>();
		ComponentModel target;

		Arm(int preferred, int stand) {
			this.preferred = preferred;
			this.stand = stand;
		}

		/** @return the body, with the gripper as target, placed like ArmBot places robots */
		Arm create() {
			Gripper gripper = new Gripper();
			gripper.create();
			create(gripper);
			getRobot().setRotoTranslationWorld(RotoTranslation.create(10, 20, 0, 0, 0, PI / 6));
			getRobot().recursivelySetRotoTranslationWorld();
			return this;
		}

		public String getDescription() {
			return getClass().getSimpleName();
		}

		public String toString() {
			return getDescription();
		}

		protected Joint[] createJoints() {
			return joints.toArray(new Joint[0]);
		}

		protected ComponentModel getTargetComponentModel() {
			return target;
		}

		protected int getPreferredIKMethod() {
			return preferred;
		}

		protected int getStandJoint() {
			return stand;
		}

		protected InverseKinematics createClosedInverseKinematics(Body robot) {
			return null;
		}

		ServoModel servo(double min, double max, double def) {
			ServoModel s = new ServoModel(min, max, def, 1, false, Double.NaN, Double.NaN);
			s.setServoID(joints.size());
			joints.add(new Joint(Joint.TYPE_SERVO, joints.size(), min, max));
			return s;
		}

		/** @param ry the turn of the motor's tail about y */
		LinearMotorModel motor(double min, double max, double def, double ry) {
			LinearMotorModel m = new LinearMotorModel(min, max, def, 5, false, Double.NaN, Double.NaN, 0, ry, 0);
			m.setMotorID(joints.size());
			joints.add(new Joint(Joint.TYPE_LINEAR_MOTOR, joints.size(), min, max));
			return m;
		}

		/** @return the body model with the parts as one tail chain from the origin */
		BodyModel chain(ComponentModel... parts) {
			return new BodyModel(new double[][] {{0, 0, 0, 0, 0, 0}}, new ComponentModel[] {createTailChain(parts)});
		}

		/** @return a termination point, kept in ends */
		TerminationPointModel end() {
			ends.add(new TerminationPointModel());
			return (TerminationPointModel) ends.get(ends.size() - 1);
		}

		/** @return the position in the world of the component of model in the robot */
		double[] at(ComponentModel model) {
			return at(getRobot(), model);
		}

		private static double[] at(Component c, ComponentModel model) {
			if (c.getModelComponent() == model) return c.getPositionWorld();
			for (ConnectionPoint cp : c.getConnectionPoints()) {
				double[] p = at((Component) cp.getTailSidePart(), model);
				if (p != null) return p;
			}
			return null;
		}

		static Servo servo(Body b, int id) {
			return b.getAllServos().get(id);
		}

		static LinearMotor motor(Body b, int id) {
			return b.getAllLinearMotors().get(id);
		}
	}

	/**
	 * Stand servo turning about z, femur and tibia servos whose z axes the segment on the stand
	 * turns horizontal (rx = 90°: z to -y, y up), so that positive angles raise the arm.
	 */
	static class SimpleArm extends Arm {
		private final boolean closed;

		SimpleArm(boolean closed) {
			super(2, 0);
			this.closed = closed;
		}

		protected BodyModel createBodyModel(ComponentModel gripper) {
			target = gripper;
			return chain(servo(-PI, PI, 0), new SegmentModel(0, 0, H, PI / 2, 0, 0), servo(-2, 2.5, 0.5),
					new SegmentModel(F, 0, 0, 0, 0, 0), servo(-3, 0.5, -1), new SegmentModel(T, 0, 0, 0, 0, 0), gripper);
		}

		protected InverseKinematics createClosedInverseKinematics(Body b) {
			return closed ? new InverseKinematicsSimpleArm(b, servo(b, 0), servo(b, 1), servo(b, 2), H, F, T) : null;
		}
	}

	/** Stand servo, horizontal femur motor, tibia motor turned down (ry = 90°: x to -z) */
	static class Crane extends Arm {
		Crane() {
			super(2, -1);
		}

		protected BodyModel createBodyModel(ComponentModel gripper) {
			target = gripper;
			return chain(servo(-PI, PI, 0), new SegmentModel(0, 0, H, 0, 0, 0), motor(2, 40, 10, PI / 2), motor(0, 30, 5, 0), gripper);
		}

		protected InverseKinematics createClosedInverseKinematics(Body b) {
			return new InverseKinematicsCrane(b, servo(b, 0), motor(b, 1), motor(b, 2), H);
		}
	}

	/** Stand servo, femur servo as in SimpleArm, tibia motor along the femur */
	static class SimpleArmLinear extends Arm {
		SimpleArmLinear() {
			super(2, 0);
		}

		protected BodyModel createBodyModel(ComponentModel gripper) {
			target = gripper;
			return chain(servo(-PI, PI, 0), new SegmentModel(0, 0, H, PI / 2, 0, 0), servo(-2, 2.5, 0.5), motor(2, 40, 20, 0), gripper);
		}

		protected InverseKinematics createClosedInverseKinematics(Body b) {
			return new InverseKinematicsSimpleArmLinear(b, servo(b, 0), servo(b, 1), motor(b, 2), H);
		}
	}

	/**
	 * SimpleArm with passive shoulder and elbow, each turned by a motor in a closed chain: the femur
	 * motor runs from the stand's foot to the femur's overhang, the tibia motor from the shoulder to
	 * the tibia's overhang.
	 */
	static class SimpleArm2 extends Arm {
		SimpleArm2() {
			super(2, 0);
		}

		protected BodyModel createBodyModel(ComponentModel gripper) {
			target = gripper;
			double f = 0.5, t = -1;
			ServoModel stand = servo(-PI, PI, 0);
			FullRotationPassiveElementModel femurFoot = new FullRotationPassiveElementModel(PI, atan2(H - OF * sin(f), OF * cos(f)));
			LinearMotorModel femurMotor = motor(6.5, 13.5, hypot(OF * cos(f), H - OF * sin(f)), 0);
			FullRotationPassiveElementModel tibiaFoot = new FullRotationPassiveElementModel(atan2(-OT * sin(t), F - OT * cos(t)), 0);
			LinearMotorModel tibiaMotor = motor(17, 23, hypot(OT * sin(t), F - OT * cos(t)), 0);
			AxisRotationPassiveElementModel shoulder = new AxisRotationPassiveElementModel(f), elbow = new AxisRotationPassiveElementModel(t);
			SegmentModel femurOverhang = new SegmentModel(-OF, 0, 0, 0, 0, 0), tibiaOverhang = new SegmentModel(-OT, 0, 0, 0, 0, 0);
			TConnectorModel foot = new TConnectorModel(new double[6]), femur = new TConnectorModel(new double[9]), tibia = new TConnectorModel(new double[6]);
			tibia.setTailSideComponents(createTailChain(new SegmentModel(T, 0, 0, 0, 0, 0), gripper), createTailChain(tibiaOverhang, end()));
			femur.setTailSideComponents(createTailChain(new SegmentModel(F, 0, 0, 0, 0, 0), elbow, tibia), createTailChain(femurOverhang, end()),
					createTailChain(tibiaFoot, tibiaMotor, end()));
			foot.setTailSideComponents(createTailChain(femurFoot, femurMotor, end()), createTailChain(new SegmentModel(0, 0, H, PI / 2, 0, 0), shoulder, femur));
			BodyModel body = chain(stand, foot);
			new ClosedChainModel(body, new ClosedLegModel(femurFoot, femurMotor), new ClosedLegModel(shoulder, femurOverhang));
			new ClosedChainModel(body, new ClosedLegModel(tibiaFoot, tibiaMotor), new ClosedLegModel(elbow, tibiaOverhang));
			// ends in pairs: tibia overhang with tibia motor, femur motor with femur overhang
			ends.add(ends.remove(1));
			return body;
		}

		protected InverseKinematics createClosedInverseKinematics(Body b) {
			return new InverseKinematicsSimpleArm2(b, servo(b, 0), motor(b, 1), motor(b, 2), H, F, OF, T, OT);
		}
	}

	/**
	 * Slider crank (tight_len): a crank servo, a rod on a ball joint, a passive slider along x at
	 * height 4, y to the side of the rod's end, which a piece of y across from the slider's end holds
	 */
	static class SliderCrank extends Arm {
		static final double R = 5, L = 12, Z = 4;
		private final double y;

		SliderCrank(double y) {
			super(3, -1);
			this.y = y;
		}

		protected BodyModel createBodyModel(ComponentModel gripper) {
			target = gripper;
			FullRotationPassiveElementModel ball = new FullRotationPassiveElementModel(0, Math.asin(Z / L));
			SegmentModel rod = new SegmentModel(L, 0, 0, 0, 0, 0);
			LinearPassiveElementModel slider = new LinearPassiveElementModel(R + Math.sqrt(L * L - Z * Z));
			SegmentModel piece = new SegmentModel(0, y, 0, 0, 0, 0);
			BodyModel body = new BodyModel(new double[][] {{0, 0, 0, 0, 0, 0}, {0, -y, Z, 0, 0, 0}}, new ComponentModel[] {
				createTailChain(servo(-PI, PI, 0), new SegmentModel(R, 0, 0, 0, 0, 0), ball, rod, gripper), createTailChain(slider, piece, end())});
			ends.add(0, gripper);
			new ClosedChainModel(body, new ClosedLegModel(ball, rod), new ClosedLegModel(slider, piece));
			return body;
		}
	}

	/** A crank servo whose pin a strut holds (tight_pseudo): a ball joint, a passive slider and a fixed end piece */
	static class Strut extends Arm {
		Strut() {
			super(3, -1);
		}

		protected BodyModel createBodyModel(ComponentModel gripper) {
			target = gripper;
			// the foot is turned about x by 90°, so d, the way to the pin, is (x, z, -y) there
			double[] foot = {-6, 3, 5}, d = {5 - foot[0], -foot[2], foot[1]};
			FullRotationPassiveElementModel ball = new FullRotationPassiveElementModel(atan2(d[1], d[0]), Math.asin(d[2] / hypot(hypot(d[0], d[1]), d[2])));
			LinearPassiveElementModel slider = new LinearPassiveElementModel(hypot(hypot(d[0], d[1]), d[2]) - 2);
			SegmentModel crank = new SegmentModel(5, 0, 0, 0, 0, 0), piece = new SegmentModel(2, 0, 0, 0, 0, 0);
			BodyModel body = new BodyModel(new double[][] {{0, 0, 0, 0, 0, 0}, {foot[0], foot[1], foot[2], PI / 2, 0, 0}}, new ComponentModel[] {
				createTailChain(servo(-PI, PI, 0), crank, end()), createTailChain(ball, slider, piece, gripper)});
			ends.add(gripper);
			new ClosedChainModel(body, new ClosedLegModel(crank), new ClosedLegModel(ball, slider, piece));
			return body;
		}
	}
}
