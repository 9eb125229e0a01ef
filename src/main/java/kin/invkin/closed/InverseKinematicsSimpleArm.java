/*
 * Solves a three-servo arm in closed form: a stand servo turns toward the target, and two servos
 * bend the femur and tibia in the vertical plane through it. Once the point is in the base frame
 * and the stand angle is fixed, the law of cosines gives both joint angles. It is applied to the
 * triangle formed by the femur, the tibia and the distance from standHeight above the base to the
 * target. Joints are checked in order, and the first out-of-range value raises
 * IllegalArgumentException.
 */
package kin.invkin.closed;

import kin.dyn.Body;

import robotinterface.invkin.InverseKinematics;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.motors.Motor;
import robotinterface.motors.Servo;

public class InverseKinematicsSimpleArm implements InverseKinematics {
	private Body body;
	private Servo standServo;
	private Servo femurServo;
	private Servo tibiaServo;
	private double standHeight;
	private double femurLength;
	private double tibiaLength;

	public InverseKinematicsSimpleArm(Body body, Servo standServo, Servo femurServo, Servo tibiaServo,
			double standHeight, double femurLength, double tibiaLength) {
		super();
		this.body = body;
		this.standServo = standServo;
		this.femurServo = femurServo;
		this.tibiaServo = tibiaServo;
		this.standHeight = standHeight;
		this.femurLength = femurLength;
		this.tibiaLength = tibiaLength;
	}

	@Override
	public String getIKDescription() {
		return "Closed solution for 'simple arm'";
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

		// Angle in (-π, π], moved by at most one full turn to land inside the servo limits.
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

		double distance = Math.hypot(horizontal, height);
		// Angle between the femur and the line to the target, from the law of cosines; e.g. femur
		// and tibia of 1 reaching horizontal 1, height 1 give distance √2 and alpha_k = π/4.
		double alpha_k = Math.acos((femurLength * femurLength + distance * distance - tibiaLength * tibiaLength)
				/ 2.0 / femurLength / distance);

		// Adding alpha_k to the target's elevation raises the femur above the line to the target;
		// in the example π/4 + π/4 = π/2, straight up.
		double femurAngle = Math.atan2(height, horizontal) + alpha_k;
		// A target out of reach makes alpha_k NaN, which fails this check too.
		if (!(femurAngle >= femurServo.getMinFlexibleAngle() && femurAngle <= femurServo.getMaxFlexibleAngle())) {
			throw new IllegalArgumentException("Femur angle of " + femurAngle + " is out of the servo's range "
					+ femurServo.getMinFlexibleAngle() + "..." + femurServo.getMaxFlexibleAngle());
		}

		// Interior elbow angle minus π, so a straight arm gives 0 and any bend is negative; in the
		// example the interior angle is π/2, giving -π/2.
		double tibiaAngle = Math.acos(
				(femurLength * femurLength + tibiaLength * tibiaLength - distance * distance)
						/ 2.0 / femurLength / tibiaLength)
				- Math.PI;
		if (tibiaAngle < tibiaServo.getMinFlexibleAngle() || tibiaAngle > tibiaServo.getMaxFlexibleAngle()) {
			throw new IllegalArgumentException("Tibia angle of " + tibiaAngle + " is out of the servo's range "
					+ tibiaServo.getMinFlexibleAngle() + "..." + tibiaServo.getMaxFlexibleAngle());
		}

		return new MotorConfiguration(new Motor[] { standServo, femurServo, tibiaServo },
				new double[] { standAngle, femurAngle, tibiaAngle });
	}

}
