/*
 * Computes, in closed form, the settings for a rotating stand servo and two linear motors that
 * place a point. The point is first expressed relative to the base if needed, then the stand turns
 * toward it. The two motors take the point's horizontal distance and its depth below the stand
 * height directly. Any setting outside a motor's flexible range raises IllegalArgumentException.
 */
package kin.invkin.closed;

import kin.dyn.Body;

import robotinterface.invkin.InverseKinematics;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.motors.LinearMotor;
import robotinterface.motors.Motor;
import robotinterface.motors.Servo;

public class InverseKinematicsCrane implements InverseKinematics {
	private Body body;
	private Servo standServo;
	private LinearMotor femurMotor;
	private LinearMotor tibiaMotor;
	private double standHeight;

	public InverseKinematicsCrane(Body body, Servo standServo, LinearMotor femurMotor, LinearMotor tibiaMotor, double standHeight) {
		super();
		this.body = body;
		this.standServo = standServo;
		this.femurMotor = femurMotor;
		this.tibiaMotor = tibiaMotor;
		this.standHeight = standHeight;
	}

	@Override
	public String getIKDescription() {
		return "Closed solution for 'crane'";
	}

	public MotorConfiguration motorSettingsForPos(double[] pos, int reference) {
		// Compute position relative to base
		switch (reference) {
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

		// atan2 gives a value in (-π, π]; if it falls outside the servo limits, one full-turn
		// shift is tried, e.g. 3.0 with limits -4..2 becomes about -3.28.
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

		// Motors are simply set to the relevant measurements
		double femurLen = horizontal;
		if ((femurLen < femurMotor.getMinFlexibleLength() || femurLen > femurMotor.getMaxFlexibleLength())) {
			throw new IllegalArgumentException(
					"Femur length of " + femurLen + " is out of the motors's range" + femurMotor.getMinFlexibleLength() + "..."
							+ femurMotor.getMaxFlexibleLength());
		}
		// Negated so a target below the stand height extends the motor, e.g. z = 0 with
		// standHeight 0.5 gives 0.5.
		double tibiaLen = -height;
		if (tibiaLen < tibiaMotor.getMinFlexibleLength() || tibiaLen > tibiaMotor.getMaxFlexibleLength()) {
			throw new IllegalArgumentException("Tibia length of " + tibiaLen + " is out of the motors's range "
					+ tibiaMotor.getMinFlexibleLength() + "..." + tibiaMotor.getMaxFlexibleLength());
		}

		return new MotorConfiguration(new Motor[] { standServo, femurMotor, tibiaMotor },
				new double[] { standAngle, femurLen, tibiaLen });
	}
}
