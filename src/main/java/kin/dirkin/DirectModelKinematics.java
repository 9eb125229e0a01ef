package kin.dirkin;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import java.util.HashMap;

import kin.dyn.Body;
import kin.dyn.Component;
import kin.dyn.Controllable;
import kin.dyn.LinearMotorComponent;
import kin.dyn.ServoComponent;

import robotinterface.dirkin.DirectKinematics;
import robotinterface.manipulator.Joint;
import robotinterface.motors.LinearMotor;
import robotinterface.motors.Motor;
import robotinterface.motors.Servo;

/*@ Direct kinematics based on a rigid body model of the robot. The
 *	computation is performed on a cloned instance of the body, so that it
 *	does not interfere with the simulation of the original body.
 */
public class DirectModelKinematics implements DirectKinematics
  {
	// Members relative to the original body of the robot and to its copy
	//
	private Body							bodyOrg = null;
	private Component						targetComponentOrg = null;
	private Joint							[]joints = null;
	private Body							body = null;
	private Component						targetComponent = null;
	private Controllable					[]controllableJoints = null;
	private Motor							[]motors = null;
	private double							[]minValues = null; 
	private double							[]maxValues = null;
	private HashMap<Integer,Servo>			servosMapOrg = null;
	private HashMap<Integer,LinearMotor>	motorsMapOrg = null;

	/*@ Create a dynamic direct kinematics model of a body. The body and joint
	 *	information are stored internally as references. The body is cloned
	 *	only when the kinematics is computed.
	 *	@param bodyOrg The body to be modeled for kinematics.
	 *	@param joints The joint definition referred to the body to be modeled.
	 *	@param targetComponentOrg The component whose end position is computed
	 *	by the direct forward kinematics.
	 *	@exception IllegalArgumentException the joints must make reference to
	 *	motors that actually exist in the robot.
	*/
	public DirectModelKinematics(Body bodyOrg, Joint []joints, Component targetComponentOrg)
	  {
		// Deposit the original body
		//
		this.bodyOrg = bodyOrg;
		this.joints = joints;
		this.targetComponentOrg = targetComponentOrg;

		// For each joint in the model compute the motor reference
		//

		servosMapOrg = bodyOrg.getAllServos();
		motorsMapOrg = bodyOrg.getAllLinearMotors();

		minValues = new double[joints.length];
		maxValues = new double[joints.length];
		motors = new Motor[joints.length];

		// Joint type 1 means a servo and type 2 a linear motor, both looked up by joint.id. Any
		// other type, or an id missing from the robot, rejects the whole model at construction.
		// Limits are read once here, from the original body.
		for(int i = 0; i < joints.length; i++)
		  {
			Joint joint = joints[i];

			switch(joint.type)
			  {
				case Joint.TYPE_SERVO:	// Servo joint
					Servo servo = servosMapOrg.get(joint.id);
					if(servo == null)
						throw new IllegalArgumentException("Illegal joint #" + i + ": Cannot find servo #" + joint.id);
					// The cast requires every Servo in the map to be a ServoComponent. Otherwise a
					// ClassCastException propagates.
					ServoComponent servoComp = (ServoComponent) servo;
					minValues[i] = servoComp.getMinFlexibleAngle();
					maxValues[i] = servoComp.getMaxFlexibleAngle();
					motors[i] = servo;
					break;
				case Joint.TYPE_LINEAR_MOTOR:	// Linear motor joint
					LinearMotor lm = motorsMapOrg.get(joint.id);
					if(lm == null)
						throw new IllegalArgumentException("Illegal joint #" + i + ": Cannot find linear motor #" + joint.id);
					LinearMotorComponent lmComp = (LinearMotorComponent) lm;
					minValues[i] = lmComp.getMinFlexibleLength();
					maxValues[i] = lmComp.getMaxFlexibleLength();
					motors[i] = lm;
					break;
				default:
					throw new IllegalArgumentException("Illegal joint #" + i + ": unknown type #" + joint.type);
			  }
		  }
	  }

	/*@ Create a cloned instance of the body of the robot, with relative
	 *	controllable joints.
	 */
	private void copyStructure()
	  {
		// Create all the components of the body cloning the original ones
		//

		HashMap<Component,Component> componentsMap = new HashMap<Component,Component>();

		// componentsMap pairs each original component with its clone, and the target is located in
		// the copy through it.
		this.body = bodyOrg.recursivelyClone(componentsMap);
		this.targetComponent = componentsMap.get(targetComponentOrg);
		if(this.targetComponent == null)
			throw new IllegalArgumentException("Cannot find target component in cloned robot");

		// Get all servos map and all motor map
		//

		HashMap<Integer,Servo> servosMap = this.body.getAllServos();
		HashMap<Integer,LinearMotor> motorsMap = this.body.getAllLinearMotors();

		// controllableJoints[i] drives joints[i] in the cloned body. So index i of the value
		// vector refers to the same joint as index i of minValues, maxValues and motors.
		this.controllableJoints = new Controllable[this.joints.length];

		for(int i = 0; i < this.joints.length; i++)
		  {
			Joint joint = this.joints[i];

			switch(joint.type)
			  {
				case Joint.TYPE_SERVO:	// Servo joint
				  {
					Servo servo = servosMap.get(joint.id);
					if(servo == null)
						throw new IllegalArgumentException("Illegal joint #" + i + ": Cannot find servo #" + joint.id);

					ServoComponent servoComp = (ServoComponent) servo;
					controllableJoints[i] = servoComp;
					break;
				  }
				case Joint.TYPE_LINEAR_MOTOR:	// Linear motor joint
				  {
					LinearMotor lm = motorsMap.get(joint.id);
					if(lm == null)
						throw new IllegalArgumentException("Illegal joint #" + i + ": Cannot find linear motor #" + joint.id);

					LinearMotorComponent lmComp = (LinearMotorComponent) lm;
					controllableJoints[i] = lmComp;
					break;
				  }
				default:
					throw new IllegalArgumentException("Illegal joint #" + i + ": unknown type #" + joint.type);
			  }
		  }
	  }

	/*@ Return the motors of the joints.
	 */
	public Motor[] getJointMotors() { return motors; }
	@Override
	/*@ Return the description of this Direct Kinematics model.
	 *	@return The description of this direct kinematics model.
	 */
	public String getDKDescription() { return "Built-in Direct Kinematics"; }

	public Joint[] jointSpace() { return joints; }

	/**
	 * Reads the original body, not the clone, so the values follow the running simulation rather
	 * than the last rotoTranslationForJoints call.
	 */
	public double[] currentValues()
	  {
		double [] values = new double[joints.length];

		for(int i = 0; i < joints.length; i++)
		  {
			Joint joint = joints[i];
			switch(joint.type)
			  {
				case Joint.TYPE_SERVO:	// Servo joint
					Servo servo = servosMapOrg.get(joint.id);
					if(servo == null)
						throw new IllegalArgumentException("Illegal joint #" + i + ": Cannot find servo #" + joint.id);
					ServoComponent servoComp = (ServoComponent) servo;
					values[i] = servoComp.getCurrentServoAngle();
					break;
				case Joint.TYPE_LINEAR_MOTOR:	// Linear motor joint
					LinearMotor lm = motorsMapOrg.get(joint.id);
					if(lm == null)
						throw new IllegalArgumentException("Illegal joint #" + i + ": Cannot find linear motor #" + joint.id);
					LinearMotorComponent lmComp = (LinearMotorComponent) lm;
					values[i] = lmComp.getCurrentMotorLength();
					break;
				default:
					throw new IllegalArgumentException("Illegal joint #" + i + ": unknown type #" + joint.type);
			  }
		  }

		return values;
	  }

	/**
	 * Returns the internal array, filled in joint order at construction, so changes by a caller
	 * affect the limits every later caller sees.
	 */
	public double[] minValues() { return minValues; }

	public double[] maxValues() { return maxValues; }

	/**
	 * Every call clones the whole body again, so joint values set here never reach the original
	 * robot and do not carry over to the next call. Reference 1 returns the end component's world
	 * pose and 2 its pose local to the body. Any other value throws before cloning. The clone must
	 * come before the length check, since controllableJoints only exists once copyStructure has
	 * run.
	 */
	public RotoTranslation rotoTranslationForJoints(double[] jointValues, int reference)
	  {
		// Reference 1 is the world, reference 2 is local to the body
		//

		if((reference < 1) || (reference > 2))
			throw new IllegalArgumentException("Illegal reference " + reference);

		// Clone the body to compute forward kinematics on the copy
		//

		copyStructure();

		// Check the lengths of the vectors of joints
		//

		Matrix.checkIntegrity(jointValues,"jointValues",controllableJoints.length);
		
		// Set all joints of the copied body
		//

		for(int i = 0; i < controllableJoints.length; i++)
			controllableJoints[i].setControllableValue(jointValues[i]);

		// Update the position of the copied body
		//

		body.recursivelySetRotoTranslationWorld();

		// Extract position of the end effector
		//

		switch(reference)
		  {
			case 1:
				return targetComponent.getRotoTranslationWorld();
			case 2:
				return targetComponent.getRotoTranslationBodylocal();
			default:
				throw new IllegalArgumentException("Illegal reference " + reference);
		  }
	  }

	@SuppressWarnings("unused")
	private double[] posForJoints(double[] jointValues, int reference)
	  {
		// Only the translation part of the pose is kept, in the same reference frame.
		return rotoTranslationForJoints(jointValues,reference).getTranslation();
	  }
	
  }
