/*
 * Solves, in closed form, an arm with a stand servo, a femur servo and a linear-motor tibia. The
 * stand turns toward the target, the femur servo points straight at it, and the tibia motor
 * extends to the full distance, so no elbow bend is computed. Each value is range-checked in turn,
 * and the first failure raises IllegalArgumentException.
 */
package kin.invkin.closed;

import kin.dyn.Body;

import robotinterface.invkin.InverseKinematics;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.motors.LinearMotor;
import robotinterface.motors.Motor;
import robotinterface.motors.Servo;

public class InverseKinematicsSimpleArmLinear implements InverseKinematics {
	private Body body;
	private Servo standServo;
	private Servo femurServo;
	private LinearMotor tibiaMotor;
	private double standHeight;

	public InverseKinematicsSimpleArmLinear(Body body, Servo standServo, Servo femurServo, LinearMotor tibiaMotor, double standHeight) {
		super();
		this.body = body;
		this.standServo = standServo;
		this.femurServo = femurServo;
		this.tibiaMotor = tibiaMotor;
		this.standHeight = standHeight;
	}

	@Override
	public String getIKDescription() {
		return "Closed solution for 'simple arm with linear motor tibia'";
	}

	public MotorConfiguration motorSettingsForPos(double[] pos, int reference) {
		// Compute position relative to base
		switch (reference) {
		// Reference 1 maps pos through the inverse of the body's world roto-translation; values
		// other than 1 or 2 are rejected.
		case 1:
			pos = body.getRotoTranslationWorld().rotoTranslateInverse(pos);
			break;
		case 2:
			// No conversion needed
			break;
		default:
			throw new IllegalArgumentException("Illegal reference " + reference);
		}

		double x = pos[0];
		double y = pos[1];
		double z = pos[2];

		// Angle in (-π, π], moved by at most one full turn to fit the servo limits.
		double standAngle = Math.atan2(y, x);
		if (standAngle > standServo.getMaxFlexibleAngle()) {
			standAngle -= 2 * Math.PI;
		} else if (standAngle < standServo.getMinFlexibleAngle()) {
			standAngle += 2 * Math.PI;
		}
		if (standAngle < standServo.getMinFlexibleAngle() || standAngle > standServo.getMaxFlexibleAngle()) {
			throw new IllegalArgumentException("Stand angle of " + standAngle + " is out of the servo's range "
					+ standServo.getMinFlexibleAngle() + "..." + standServo.getMaxFlexibleAngle());
		}

		double horizontal = Math.hypot(x, y);

		double height = z - standHeight;

		// Elevation of the target seen from standHeight above the base; e.g. horizontal 3 and
		// height 4 give about 0.927 rad.
		double femurAngle = Math.atan2(height, horizontal);
		if (femurAngle < femurServo.getMinFlexibleAngle() || femurAngle > femurServo.getMaxFlexibleAngle()) {
			throw new IllegalArgumentException("Femur angle of " + femurAngle + " is out of the servo's range "
					+ femurServo.getMinFlexibleAngle() + "..." + femurServo.getMaxFlexibleAngle());
		}

		// Straight-line distance from that same point, 5 in the example above.
		double tibiaLength = Math.hypot(horizontal, height);
		if (tibiaLength < tibiaMotor.getMinFlexibleLength() || tibiaLength > tibiaMotor.getMaxFlexibleLength()) {
			throw new IllegalArgumentException("Tibia length of " + tibiaLength + " is out of the motors's range "
					+ tibiaMotor.getMinFlexibleLength() + "..." + tibiaMotor.getMaxFlexibleLength());
		}

		return new MotorConfiguration(new Motor[] { standServo, femurServo, tibiaMotor }, new double[] { standAngle, femurAngle, tibiaLength });
	}

}
