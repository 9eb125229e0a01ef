package kin.invkin.jacobian;

import basics.math.Matrix;

import kin.dirkin.DirectModelKinematics;

import robotinterface.invkin.InverseKinematics;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.manipulator.Joint;
import robotinterface.motors.Motor;

/**
 * Translates desired tool position to motor settings using Jacobian.
 * Instead of a DownhillFunction the minimization step is performed
 * here.
 */
public class InverseKinematicsJacobian
		implements
			InverseKinematics {

	
	private static final double POS_STEP_DELTA = 0.5; // cm Maximum step length towards the target per iteration
	private static final double MIN_DIST_TO_TARGETPOINTPOS = 0.2; // cm units Target is reached when distance is less than this value
	/**
	 * 4*200 = 800 steps. With steps of at most 0.5, the commanded moves sum to at most 400.
	 */
	private static final int MAX_ITERATIONS = 4*200;


	private DirectModelKinematics directKinematics;

	/**
	 * Motors that contain the actual hardware controlling the joints (supports
	 * null entries)
	 */
	private Motor[] motors = null;

	/**
	 * 
	 * @param directKinematics
	 */
	public InverseKinematicsJacobian(DirectModelKinematics directKinematics) {
		this.directKinematics = directKinematics;

		motors = directKinematics.getJointMotors();
	}

	// ---------------------------------------------------------------------------
	// Iterface InverseKinematics
	// ---------------------------------------------------------------------------

	@Override
	public String getIKDescription() {
		return "Built-in Inverse Jacobian";
	}
	
	
	/**
	 * Returns a 3 x n matrix: rows are x, y, z and columns follow jointSpace order. Each entry is
	 * a finite-difference slope taken around state.
	 */
	public double[][] getPositionJacobianMatrix(double[] state, int reference) {
		// accepted references are 1 and 2
		if ((reference < 1) || (reference > 2)) throw new IllegalArgumentException("Illegal reference " + reference);
		Joint joints[] = this.directKinematics.jointSpace();
		Matrix.checkIntegrity(state, "state", joints.length);
		
		double[][] jacobiMatrix = new double[3][joints.length];
		for (int theta = 0; theta < joints.length; theta++) {	// jacobi matrix columns as joint configuration vector theta components
			
			// set step distance for approximation
			Joint joint = joints[theta];
			double delta;
			switch (joint.type) {
			case Joint.TYPE_SERVO: delta = 0.00017453292519943296; break; // servo: 0.01 degrees
			case Joint.TYPE_LINEAR_MOTOR: delta = 0.001; break; // linear motor
			default: throw new IllegalArgumentException("Cannot identify joint type " + joint.type);
			}
			// The probe interval is clipped to the joint range, so it is one-sided at a limit. For
			// example, at maxValue it spans state-delta..state, and diff is delta instead of
			// 2*delta.
			double max = Math.min(state[theta] + delta, joint.maxValue);
			double min = Math.max(state[theta] - delta, joint.minValue);
			double diff = max - min;
			
			
			// approximate logical partial derivative of pose to every joint angle
			double[] maxTotalAngles = new double[joints.length];
			double[] minTotalAngles = new double[joints.length];
			for (int totalAngleIndex = 0; totalAngleIndex < joints.length; totalAngleIndex++) {
				if (totalAngleIndex == theta) {
					maxTotalAngles[totalAngleIndex] = max;
					minTotalAngles[totalAngleIndex] = min;
				}
				else {
					maxTotalAngles[totalAngleIndex] = state[totalAngleIndex];
					minTotalAngles[totalAngleIndex] = state[totalAngleIndex];
				}
			}
			double[] maxPos = directKinematics.rotoTranslationForJoints(maxTotalAngles, reference).getTranslation();
			double[] minPos = directKinematics.rotoTranslationForJoints(minTotalAngles, reference).getTranslation();
			for (int axis = 0; axis < 3; axis++) {
				// Dividing by the actual interval width keeps the slope right when clipping
				// shortened the interval.
				double coordinateDelta = (maxPos[axis] - minPos[axis]) / diff;
				jacobiMatrix[axis][theta] = coordinateDelta;
			}
		}
		
		
		return jacobiMatrix;
	}

	
	public MotorConfiguration motorSettingsForPos(double targetPos[], int reference) {
		// Iteration starts from the current joint values. There are no stored initial values in
		// this class.
		double[] totalAngles = directKinematics.currentValues();
		int cntIterations = 0;
		while (true) {
			cntIterations++;
			if (cntIterations > MAX_ITERATIONS) throw new RuntimeException("Not reached the target after " + MAX_ITERATIONS + " iterations");
			
			// delta is the vector from the current position to the target position;
			// stop when it is shorter than the distance threshold, otherwise
			// limit it to the maximum step length
			double[] delta   = Matrix.sub(targetPos, directKinematics.rotoTranslationForJoints(totalAngles, reference).getTranslation());
			double distance  = Matrix.magnitude(delta);
			if (distance < MIN_DIST_TO_TARGETPOINTPOS) return new MotorConfiguration(motors, totalAngles); // target reached
			// Rescales delta to length POS_STEP_DELTA, e.g. a distance of 2 becomes a step of 0.5.
			// The Jacobian is thus applied only over short moves.
			if (distance > POS_STEP_DELTA) delta = Matrix.multiply(delta, POS_STEP_DELTA / distance);
			
			// calculate the new total angle vector (current total angles plus gradient vector),
			// kept within the joint ranges
			totalAngles = Matrix.add(totalAngles, Matrix.multiply(Matrix.pseudoInverse(getPositionJacobianMatrix(totalAngles, reference), true), delta));
			Joint joints[] = this.directKinematics.jointSpace();
			for (int i = 0; i < joints.length; i++) totalAngles[i] = Math.max(joints[i].minValue, Math.min(joints[i].maxValue, totalAngles[i]));
		}
	}

}
