/*
 * Solves an arm whose stand is a servo but whose femur and tibia are driven by linear motors. The
 * joint angles come from the same law-of-cosines triangle as a two-servo arm. Each angle then
 * becomes a motor length through a hypotenuse formula that uses that joint's overhang. Lengths
 * outside a motor's flexible range raise IllegalArgumentException, with the femur checked first.
 */
package kin.invkin.closed;

import kin.dyn.Body;

import robotinterface.invkin.InverseKinematics;
import robotinterface.invkin.MotorConfiguration;
import robotinterface.motors.LinearMotor;
import robotinterface.motors.Motor;
import robotinterface.motors.Servo;

public class InverseKinematicsSimpleArm2 implements InverseKinematics {
	private Body body;
	private Servo standServo;
	private LinearMotor femurMotor;
	private LinearMotor tibiaMotor;
	private double standHeight;
	private double femurLength;
	private double femurOverhang;
	private double tibiaLength;
	private double tibiaOverhang;

	public InverseKinematicsSimpleArm2(Body body, Servo standServo, LinearMotor femurMotor, LinearMotor tibiaMotor,
			double standHeight, double femurLength, double femurOverhang, double tibiaLength, double tibiaOverhang) {
		super();
		this.body = body;
		this.standServo = standServo;
		this.femurMotor = femurMotor;
		this.tibiaMotor = tibiaMotor;
		this.standHeight = standHeight;
		this.femurLength = femurLength;
		this.femurOverhang = femurOverhang;
		this.tibiaLength = tibiaLength;
		this.tibiaOverhang = tibiaOverhang;
	}

	@Override
	public String getIKDescription() {
		return "Closed solution for 'simple arm with closed-chain linear motors'";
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

		double distance = Math.hypot(horizontal, height);
		// Angle between the femur and the line to the target by the law of cosines; it is added
		// below to the target's elevation.
		double alpha_k = Math.acos((femurLength * femurLength + distance * distance - tibiaLength * tibiaLength)
				/ 2.0 / femurLength / distance);

		double femurAngle = Math.atan2(height, horizontal) + alpha_k;
		// Hypotenuse of legs cos(femurAngle)·femurOverhang and standHeight −
		// sin(femurAngle)·femurOverhang; e.g. angle 0, overhang 0.2 and standHeight 0.5 give about
		// 0.539.
		double femurMotorLength = Math.hypot(Math.cos(femurAngle) * femurOverhang, standHeight - Math.sin(femurAngle) * femurOverhang);
		// A target out of reach makes alpha_k NaN, which fails this check too.
		if (!(femurMotorLength >= femurMotor.getMinFlexibleLength() && femurMotorLength <= femurMotor.getMaxFlexibleLength())) {
			throw new IllegalArgumentException("Femur linear motor length of " + femurMotorLength + " is out of the motor's range "
					+ femurMotor.getMinFlexibleLength() + "..." + femurMotor.getMaxFlexibleLength());
		}

		// Interior elbow angle minus π, so a straight arm gives 0 and a bent one a negative value.
		double tibiaAngle = Math.acos(
				(femurLength * femurLength + tibiaLength * tibiaLength - distance * distance)
						/ 2.0 / femurLength / tibiaLength)
				- Math.PI;
		// Expands to the law of cosines on femurLength and tibiaOverhang at tibiaAngle: with
		// femurLength 1 and overhang 0.2, angle 0 gives 0.8 and -π/2 gives about 1.020.
		double tibiaMotorLength = Math.hypot(Math.sin(tibiaAngle) * tibiaOverhang, femurLength - Math.cos(tibiaAngle) * tibiaOverhang);
		if (tibiaMotorLength < tibiaMotor.getMinFlexibleLength() || tibiaMotorLength > tibiaMotor.getMaxFlexibleLength()) {
			throw new IllegalArgumentException("Tibia linear motor length of " + tibiaMotorLength + " is out of the motor's range "
					+ tibiaMotor.getMinFlexibleLength() + "..." + tibiaMotor.getMaxFlexibleLength());
		}

		// The stand gets an angle while both linear motors get lengths, listed in the same order
		// as the motors.
		return new MotorConfiguration(new Motor[] { standServo, femurMotor, tibiaMotor },
				new double[] { standAngle, femurMotorLength, tibiaMotorLength });
	}

}
