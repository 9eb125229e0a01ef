/*
 * Fixes the starting yaw of one stand servo from the target's direction in the body's x-y plane,
 * then runs the inherited Downhill search. The constructor checks that the chosen joint is a servo
 * known to the body. It also fills per-joint start values and step sizes with NaN, so the search
 * falls back to current motor values and automatic steps. Each call overwrites only the stand
 * joint's entries and hands the same arrays to setInitialValues before delegating to the
 * superclass.
 */
package kin.invkin.downhill;

import kin.dirkin.DirectModelKinematics;
import kin.dyn.Body;

import robotinterface.invkin.MotorConfiguration;
import robotinterface.manipulator.Joint;
import robotinterface.motors.Servo;

/**
 * Accepts closed-form inverse kinematics for a stand servo
 * delegates to {@link InverseKinematicsIterative} for all other targets.
 */
public class InverseKinematicsIterativeWithStandServo extends InverseKinematicsIterative {

	private Body body;
	private int standJoint;
	private Servo standServo;
	/**
	 * These are separate from the superclass fields of the same name; both arrays are reused
	 * across calls and passed by reference to setInitialValues.
	 */
	private double[] initialValues;
	private double[] initialDeltas;


	/**
	 *
	 * @param body
	 * @param standJoint The index of the joint whose servo is the stand servo.
	 * @param kinematics
	 */
	public InverseKinematicsIterativeWithStandServo(Body body, int standJoint, DirectModelKinematics kinematics) {
		super(body, kinematics);

		Joint joints[] = kinematics.jointSpace();
		if ((standJoint < 0) || (standJoint >= joints.length))
			throw new IllegalArgumentException("standJoint is " + standJoint + " but must be 0..." + (joints.length - 1));
		if (joints[standJoint].type != Joint.TYPE_SERVO) throw new IllegalArgumentException("standJoint #" + standJoint + " but its type is #"
				+ joints[standJoint].type + " and not 'TYPE_SERVO'");

		this.body = body;
		// The servo is looked up by the joint's ID among the body's servos; a missing entry yields
		// null and is rejected below.
		this.standServo = body.getAllServos().get(joints[standJoint].id);
		if (this.standServo == null)
			throw new IllegalArgumentException("standJoint #" + standJoint + " with ID #" + joints[standJoint].id + " cannot be found in the robot");

		this.standJoint = standJoint;
		initialValues = new double[joints.length];
		initialDeltas = new double[joints.length];
		for (int i = 0; i < joints.length; i++) {
			initialValues[i] = Double.NaN;
			initialDeltas[i] = Double.NaN;
		}
	}

	// ---------------------------------------------------------------------------
	// Iterface InverseKinematics
	// ---------------------------------------------------------------------------

	@Override
	public String getIKDescription() {
		return "Downhill optimization (with closed form for stand servo)";
	}

	@Override
	public MotorConfiguration motorSettingsForPos(double targetPos[], int reference) {
		/*
		 * Adjust start values for Downhill
		 */
		double targetX, targetY;
		switch(reference) {
		case 1: { // target given in world coordinates
			// World targets are moved into the body frame so the yaw is measured relative to the
			// body.
			double point[] = body.getRotoTranslationWorld().rotoTranslateInverse(targetPos);
			targetX = point[0];  targetY = point[1];
		} break;
		case 2: { // target given relative to the body
			targetX = targetPos[0];  targetY = targetPos[1];
		} break;

		default: throw new IllegalArgumentException("Illegal reference " + reference);
		}

		// check min/max of stand servo

		double angle = Math.atan2(targetY, targetX);
		// atan2 yields -π..π, and one shift by 2π brings the angle into the servo range where
		// possible; for example, 3.0 with range -4..1 becomes about -3.28.
		if (angle > standServo.getMaxFlexibleAngle())  angle -= 2*Math.PI;
		else if (angle < standServo.getMinFlexibleAngle()) angle += 2*Math.PI;
		if ((angle < standServo.getMinFlexibleAngle()) || (angle > standServo.getMaxFlexibleAngle())) throw new IllegalArgumentException("Yaw angle of " + angle + " is out of the servo's range " + standServo.getMinFlexibleAngle() + "..." + standServo.getMaxFlexibleAngle());

		initialValues[standJoint] = angle;
		// A zero step replaces the automatic 5-degree servo step that NaN would select.
		initialDeltas[standJoint] = 0;

		setInitialValues(initialValues, initialDeltas);

		return super.motorSettingsForPos(targetPos, reference);
	}

}
