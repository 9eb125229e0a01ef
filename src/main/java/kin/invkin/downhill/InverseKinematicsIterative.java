package kin.invkin.downhill;

import basics.math.Matrix;
import basics.math.downhill.Downhill;
import basics.math.downhill.DownhillResult;

import kin.dirkin.DirectModelKinematics;
import kin.dyn.Body;

import robotinterface.invkin.InverseKinematics;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.motors.Motor;

/**
 * Translates desired tool position to motor settings using iterative
 * optimization by Downhill.
 */
public class InverseKinematicsIterative
		implements
			InverseKinematics {

	private static final int MAX_ITERATIONS = 250;

	private DirectModelKinematics directKinematics;
	/**
	 * Stays -1 until the constructor reads the joint count. Every array passed to setInitialValues
	 * must have exactly this length.
	 */
	private int directKinematicsDimensions = -1;

	/**
	 * Work to perform as inputs for Downhill. Null if not set.
	 */
	private double[] initialValues = null;
	private double[] initialDeltas = null;

	/**
	 * Motors that contain the actual hardware controlling the joints (supports
	 * null entries)
	 */
	private Motor[] motors = null;

	/**
	 * 
	 * @param body
	 * @param directKinematics
	 */
	public InverseKinematicsIterative(Body body, DirectModelKinematics directKinematics) {
		this.directKinematics = directKinematics;
		directKinematicsDimensions = directKinematics.jointSpace().length;

		motors = directKinematics.getJointMotors();
	}

	/**
	 * Define inputs for Downhill calculation
	 * @param initialValues Starting point for Downhill. Use NaN for current motor settings.
	 * @param initialDeltas Default unit for each dimension. Use NaN for automatic settings.
	 */
	public void setInitialValues(double[] initialValues, double[] initialDeltas) {
		// A null array skips the length check and disables the override entirely.
		// InversePosFunction then uses the current motor values and per-type deltas for every
		// joint.
		if ((initialValues != null) && (initialValues.length != directKinematicsDimensions))
			throw new IllegalArgumentException("initialValues and joints have different lengths");
		if ((initialDeltas != null) && (initialDeltas.length != directKinematicsDimensions))
			throw new IllegalArgumentException("initialDeltas and joints have different lengths");
		// Both arrays are stored as given and reused by every later motorSettingsForPos call until
		// replaced.
		this.initialValues = initialValues;
		this.initialDeltas = initialDeltas;
	}

	// ---------------------------------------------------------------------------
	// Iterface InverseKinematics
	// ---------------------------------------------------------------------------

	@Override
	public String getIKDescription() {
		return "Built-in Downhill optimization";
	}

	public MotorConfiguration motorSettingsForPos(double targetPos[], int reference) {
		/*
		 * Search for minimum
		 */
		Matrix.checkIntegrity(targetPos, "targetPos", 3);

		// A new function object is built per call. It reads the joints' current values at this
		// moment.
		InversePosFunction function = new InversePosFunction(directKinematics, initialValues, initialDeltas, targetPos, reference);
		DownhillResult r = Downhill.computeMinimum(function, MAX_ITERATIONS);
		if (!r.minimumReached) {

			/*
			 * List limits reached
			 */
			StringBuffer info = new StringBuffer();
			for (int d = 0; d < directKinematicsDimensions; d++) {
				// Fraction of the joint's range, e.g. min 0, max 10, value 9.9 gives 0.99, shown
				// as 99.0%.
				double relative = (r.x[d] - directKinematics.minValues()[d]) / (directKinematics.maxValues()[d] - directKinematics.minValues()[d]);
				// Only joints within 2% of either end of their range are listed in the message.
				if ((relative > 0.98) || (relative < 0.02)) {
					if (info.length() > 0)
						info.append(",");
					info.append("Joint#" + d + ": " + Matrix.double2String(relative * 100, "0.0") + "%");
				}
			}

			/*
			 * Reached max. iterations
			 */
			String message = "Target pos " + targetPos[0] + ", " + targetPos[1] + ", " + targetPos[2] + " not reached after " + r.iterations + " iterations";
			if (info.length() > 0)
				message += " (" + info + ")";
			throw new RuntimeException(message);
		}

		/*
		 * Create solution
		 */
		return new MotorConfiguration(motors, r.x);
	}

}
