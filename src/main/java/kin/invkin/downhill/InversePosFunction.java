package kin.invkin.downhill;

import basics.math.Matrix;
import basics.math.downhill.DownhillFunction;

import kin.dirkin.DirectModelKinematics;

import robotinterface.manipulator.Joint;

/**
 * Provides measures for the distance to target point to be used by Downhill.
 */
public class InversePosFunction implements DownhillFunction {

	private static final double MIN_DIST_TO_TARGETPOINTPOS = 0.2; // cm units Target is reached when distance is less than this value

	private DirectModelKinematics directKinematics;
	private int directKinematicsDimensions = -1;

	private double initialValues[];
	private double initialDeltas[];
	private double[] targetPos;
	private int reference;
	private Joint[] joints;
	private double[] currentValues;
	private double[] minValues;
	private double[] maxValues;

	/**
	 * Create a new function with given parameters. For any new position to be reached
	 * a new object must be generated.
	 * @param directKinematics
	 * @param initialValues
	 * @param initialDeltas
	 * @param targetPos The target position in Cartesian coordinates measured in 
	 *     reference to the {@link #reference}.
	 * @param reference The reference frame to search. Use any value accepted by 
	 *     {@link DirectModelKinematics#rotoTranslationForJoints(double[], int)}.
	 */
	public InversePosFunction(DirectModelKinematics directKinematics, double[] initialValues, double[] initialDeltas, double[] targetPos, int reference) {
		this.directKinematics = directKinematics;
		directKinematicsDimensions = directKinematics.jointSpace().length;
		this.initialValues = initialValues;
		this.initialDeltas = initialDeltas;
		this.targetPos = targetPos;
		this.reference = reference;
		
		this.joints = this.directKinematics.jointSpace();
		// Current joint values and joint limits are read once, at construction.
		this.currentValues = this.directKinematics.currentValues();
		this.minValues = this.directKinematics.minValues();
		this.maxValues = this.directKinematics.maxValues();
	}

	
	public int dimensions() {
		return directKinematicsDimensions;
	}

	public double[] initialArgument() {
		double[] argument = new double[directKinematicsDimensions];
		for (int i = 0; i < argument.length; i++) {
			// A null array or a NaN entry falls back to the joint's current value, so a caller can
			// override only some joints.
			if ((initialValues != null) && (!Double.isNaN(initialValues[i])))
				argument[i] = initialValues[i];
			else
				argument[i] = currentValues[i];
		}
		return argument;
	}

	public double[] initialSimplexDelta() {
		double[] deltas = new double[directKinematicsDimensions];

		for (int i = 0; i < deltas.length; i++) {
			// The fallback rule is the same as in initialArgument. A null array or a NaN entry
			// selects the per-type default step.
			if ((initialDeltas != null) && (!Double.isNaN(initialDeltas[i])))
				deltas[i] = initialDeltas[i];
			else {
				switch (this.joints[i].type) {
				case Joint.TYPE_SERVO: // servo
					deltas[i] = 0.08726646259971647;
					break; // 5 degrees
				case Joint.TYPE_LINEAR_MOTOR: // linear motor
					deltas[i] = 5;
					break; // 5cm
				default:
					// Only type 1 (servo) and type 2 (linear motor) are supported. Other types
					// fail here only when no explicit delta was given.
					throw new IllegalArgumentException("Illegal type #" + this.joints[i].type);
				}
			}
		}

		return deltas;
	}

	public double[] mapToArgument(double[] argument) {
		/* Just clip values into bounds */
		double r[] = new double[directKinematicsDimensions];
		// Clamps each coordinate into its joint range, e.g. 12 with range 0..10 becomes 10.
		for (int i = 0; i < r.length; i++)
			r[i] = Math.max(Math.min(argument[i], this.maxValues[i]),
					this.minValues[i]);
		return r;
	}

	public double value(double[] argument, Object[] userData) {
		// Cost is the Euclidean distance from the tool translation to targetPos in the reference
		// frame. userData is ignored.
		double[] currentTargetPos = this.directKinematics
				.rotoTranslationForJoints(argument, reference).getTranslation();
		return Matrix.magnitude(Matrix.sub(currentTargetPos, targetPos));
	}

	public boolean minimumReached(double[] argument, double currentMinValue) {
		// Success depends on the distance alone. The argument is not inspected.
		return (currentMinValue < MIN_DIST_TO_TARGETPOINTPOS);
	}

}
