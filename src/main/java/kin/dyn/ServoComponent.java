package kin.dyn;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import kin.model.ServoModel;

import robotinterface.motors.Servo;

/**
 * A servo component
 * 
 */
public class ServoComponent extends Component implements TailSidePart, FixSidePart, Servo, Identifiable, Controllable {

    /**
     * In radians; angles this close to the target count as reached.
     */
    private static final double TARGET_REACHED_DELTA = 0.0017453292519943296; // ~1/10°
    private static final int NEARLY_REACHED_MILLIS = 100;   // .. millis
    
	private ServoModel servoModel;
	private ConnectionPoint connectionPoint;
	private double currentServoAngle = Double.NaN;
	private double currentServoSpeed = Double.NaN;
	private double targetAngle = Double.NaN;
	
	public ServoComponent(ServoModel servoModel, ConnectionPoint connectionPoint) {
		super(servoModel);
		this.servoModel = servoModel;
		currentServoSpeed = servoModel.getDefaultRadPerSeconds();
		this.connectionPoint = connectionPoint;
		connectionPoint.setFixSidePart(this);
		targetAngle = servoModel.getDefaultFlexibleAngle();
		// Target first, then angle, so the servo is at rest after construction; setServoAngle
		// throws if the default is out of range even after wrapping.
		setServoAngle(servoModel.getDefaultFlexibleAngle());
	}
	
    /** Sets the servo angle to its default */
    public void setDefaultServoAngle() {
        targetAngle = servoModel.getDefaultFlexibleAngle();
        setServoAngle(servoModel.getDefaultFlexibleAngle());
    }
   
	/**
	 * Copy constructor: the model is shared; the copy builds its own ConnectionPoint and claims it
	 * as fix side.
	 */
	public ServoComponent(ServoComponent component) {
		super(component);
		this.servoModel = component.servoModel;
		this.connectionPoint = new ConnectionPoint(component.connectionPoint);
		connectionPoint.setFixSidePart(this);
		this.currentServoAngle = component.currentServoAngle;
		this.currentServoSpeed = component.currentServoSpeed;
		this.targetAngle = component.targetAngle;
	}
	
	
	@Override
	protected Component cloneComponent() {
		return new ServoComponent(this);
	}

	
	/** the servo has one connection point */
	@Override
	public ConnectionPoint[] getConnectionPoints() {
		return new ConnectionPoint[] {connectionPoint};
	}
	
	

	/**
	 * Generic Controllable view: the value is the servo angle in radians.
	 */
	public double getCurrentValue() {
		return getCurrentServoAngle();
	}


	public double getCurrentServoAngle() {
		return currentServoAngle;
	}


    public void setTargetValue(double value) {
    	setTargetAngle(value);
    }

    public void setTargetAngle(double aTargetAngle) throws IllegalArgumentException {
        if (Double.isNaN(aTargetAngle))
            throw new IllegalArgumentException("Servo's target angle must not be NaN");
        // Compared before any 2π wrap, so at zero speed a target exactly 2π from the current angle
        // is still rejected.
        if (currentServoSpeed <= 0 && (currentServoAngle != aTargetAngle))
            throw new IllegalArgumentException("Cannot reach target with zero speed");
        // a servo with angles like from -100° to +200° actually means 
        // -R....-100°....0°/360°....200°...R again  [R for rewind to start of same servo]
        // ...thus a -160° comes after a +200°, so try adding +360° to it ;-)
        double minFlexibleAngle = servoModel.getMinFlexibleAngle();
        double maxFlexibleAngle = servoModel.getMaxFlexibleAngle();
        // Only one wrap by 2π is tried. Example: range -1.7..3.5 rad, target -3.0 becomes 3.28 and
        // is accepted.
        if (aTargetAngle < minFlexibleAngle) {
        	aTargetAngle = aTargetAngle + 2d * Math.PI;
        } else if (aTargetAngle > maxFlexibleAngle) {
        	aTargetAngle = aTargetAngle - 2d * Math.PI;
        }
        // if still out of range ...fail!
        if (aTargetAngle < minFlexibleAngle || aTargetAngle > maxFlexibleAngle) {
            throw new IllegalArgumentException("target angle " + angDegStr(aTargetAngle) + " of servo "
                    + getID() + " is not in servo's minFlexibleAngle...maxFlexibleAngle"
                    + " " + angDegStr(minFlexibleAngle)
                    + "..." + angDegStr(maxFlexibleAngle));
        }
        // The wrapped angle is stored, so the target may differ by 2π from the value passed in.
        targetAngle = aTargetAngle;
    }


	@Override
    public boolean isMoving() {
        // Plain difference of stored angles; no wrap is applied here.
        return Math.abs(currentServoAngle - targetAngle) > TARGET_REACHED_DELTA;
    }

    /** @return the portion of the current speed of this servo in the range 0..1, where 1 means
    max. flexible speed and 0 means min. flexible speed ...(so the results are not 
    necessarily in the range 0..1); returns 0.0 if the servo is not moving or if it doesn't
    allow for flexible speed */
    public double currentSpeedPortion() {
        if (!isMoving())
            return 0.0;
        if (!hasFlexibleSpeed())
            return 0.0;
        double minFlexibleSpeed = servoModel.getMinFlexibleSpeed();
        double maxFlexibleSpeed = servoModel.getMaxFlexibleSpeed();
        return (currentServoSpeed - minFlexibleSpeed) / (maxFlexibleSpeed - minFlexibleSpeed);
    }
    
	@Override
	public boolean nearlyReached() {
		if (!isMoving())
			return true;
		// servo is moving ... determine whether or not we'll reach the target angle within millis 
		double reachDistance = (NEARLY_REACHED_MILLIS * currentServoSpeed) / 1000d;
		return Math.abs(currentServoAngle - targetAngle) <= reachDistance;
	}


	@Override
	public void waitTargetReached() {
		while (isMoving())
			doWait();
	}
	
	@Override
    public void waitTargetNearlyReached() {
        while (!nearlyReached())
            doWait();
    }

	private synchronized void doWait() {
    	try {
			wait();
		} catch (InterruptedException e) {
			throw new RuntimeException("Wait statement interrupted");
		}
    }
   
    @SuppressWarnings("all")
	private synchronized void doNotifyAll() {
    	notifyAll();
    }

	
	@Override
	public void tickSimulation(long deltaMillis) {
		if (deltaMillis <= 0)
			throw new IllegalArgumentException("Illegal deltaMillis");

		// deltaRad denotes the number of radians the servo can turn during deltaMillis milliseconds
		double deltaRad = (deltaMillis * currentServoSpeed) / 1000d;

		double newAngle;
		// Snapping to the target when it lies within one step keeps the angle from overshooting;
		// the new angle lies between current angle and target, so setServoAngle's check passes.
		if (Math.abs(currentServoAngle - targetAngle) <= deltaRad) {
			// overshoot guard
			newAngle = targetAngle;
		} else if (currentServoAngle > targetAngle) {
			// backup
			newAngle = currentServoAngle - deltaRad;
		} else {
			// turn up
			newAngle = currentServoAngle + deltaRad;
		}

		this.setServoAngle(newAngle);

		// Wakes threads blocked in the wait methods so they recheck.
		doNotifyAll();
	}


    @Override
    public void setControllableValue(double angle) {
    	// Sets the angle directly and leaves the target unchanged.
    	setServoAngle(angle);
    }

    public void setServoAngle(double currentServoAngle) throws IllegalArgumentException {
        if (Double.isNaN(currentServoAngle))
            throw new IllegalArgumentException("Servo angle must not be NaN");
        // a servo with angles like from -100° to +200° actually means 
        // -R....-100°....0°/360°....200°...R again  [R for rewind to start of same servo]
        // ...thus a -160° comes after a +200°, so try adding +360° to it ;-)
        double minFlexibleAngle = servoModel.getMinFlexibleAngle();
        double maxFlexibleAngle = servoModel.getMaxFlexibleAngle();
        // Same single 2π wrap as setTargetAngle; the stored angle is the wrapped one.
        if (currentServoAngle < minFlexibleAngle) {
            currentServoAngle = currentServoAngle + 2d * Math.PI;
        } else if (currentServoAngle > maxFlexibleAngle) {
            currentServoAngle = currentServoAngle - 2d * Math.PI;
        }
        // if still out of range ...fail!
        if (currentServoAngle < minFlexibleAngle || currentServoAngle > maxFlexibleAngle) {
            throw new IllegalArgumentException("angle " + angDegStr(currentServoAngle) + " of servo "
                    + getID() + " is not in servo's minFlexibleAngle...maxFlexibleAngle"
                    + " " + angDegStr(minFlexibleAngle)
                    + "..." + angDegStr(maxFlexibleAngle));
        }
		this.currentServoAngle = currentServoAngle;
		// A servo only rotates about Z; its local translation is always zero.
		double[] translation = new double[] {0d, 0d, 0d};
		// set Z-Rotation matrix from angle
		double[][] rotation = Matrix.rotationMatrix3DZ(Math.sin(currentServoAngle), Math.cos(currentServoAngle));
		connectionPoint.setRotoTranslationLocal(RotoTranslation.create(rotation, translation));
		
		// symbolic variable for the rotation := servo angle [rad]
		connectionPoint.defineTranslationLocalSymbolicVariable(0, "Servo#" + servoModel.getServoID(), currentServoAngle);
	}

	
	public boolean supportedValue(double angle) {
		return supportedServoAngle(angle);
	}

	public boolean supportedServoAngle(double angle) {
        if (Double.isNaN(angle))
            return false;
        // a servo with angles like from -100° to +200° actually means 
        // -R....-100°....0°/360°....200°...R again  [R for rewind to start of same servo]
        // ...thus a -160° comes after a +200°, so try adding +360° to it ;-)
        double minFlexibleAngle = servoModel.getMinFlexibleAngle();
        double maxFlexibleAngle = servoModel.getMaxFlexibleAngle();
        // Only the below-range wrap (adding 2π) is tried here; an angle above max is reported
        // unsupported without trying minus 2π, while setServoAngle and setTargetAngle do try it.
        if (angle < minFlexibleAngle) {
            angle = angle + 2d * Math.PI;
        }
        // if still out of range ...fail!
        if (angle < minFlexibleAngle || angle > maxFlexibleAngle) {
            return false;
        }
        return true;
	}

	
	/** provides the current servo speed */
	public double getSpeed() {
		return getServoSpeed();
	}

	public double getServoSpeed() {
		return currentServoSpeed;
	}

	
	public void setDefaultSpeed() {
		setDefaultServoSpeed();
	}


	public void setDefaultServoSpeed() {
		currentServoSpeed = servoModel.getDefaultRadPerSeconds();
	}


	public void setSpeed(double speed, boolean strict) {
		setServoSpeed(speed, strict);
	}


    /**
     * Without flexible speed the call always fails; otherwise out-of-range speeds throw when
     * strict and are clamped when not.
     */
    public void setServoSpeed(double currentServoSpeed, boolean strict) throws UnsupportedOperationException, IllegalArgumentException {
        if (!servoModel.hasFlexibleSpeed())
            throw new UnsupportedOperationException(
                    "Servo " + getID() + " does not support flexible speed");
        if (currentServoSpeed > servoModel.getMaxFlexibleSpeed()) {
            if (strict)
                throw new IllegalArgumentException(
                		"Speed of " + currentServoSpeed + " radians/s exceeds the servo's max. speed of "
                        + servoModel.getMaxFlexibleSpeed());
            else
                currentServoSpeed = servoModel.getMaxFlexibleSpeed();
        }
        if (currentServoSpeed < servoModel.getMinFlexibleSpeed()) {
            if (strict)
                throw new IllegalArgumentException(
                		"Speed of " + currentServoSpeed + " radians/s undershoots the servo's min. speed of "
                        + servoModel.getMinFlexibleSpeed());
            else
                currentServoSpeed = servoModel.getMinFlexibleSpeed();
        }
        this.currentServoSpeed = currentServoSpeed;
    }

	

	/**
	 * which picks the speed: 0 current, 1 model default, 2 max flexible, 3 min flexible; other
	 * values throw.
	 */
	public double secondsToTarget(double angle, int which) {
		double speed;
		switch (which) {
		case 0:	
			speed = this.currentServoSpeed;
			break;
		case 1:
			speed = this.servoModel.getDefaultRadPerSeconds();
			break;
		case 2:
			speed = this.servoModel.getMaxFlexibleSpeed();
			break;
		case 3:
			speed = this.servoModel.getMinFlexibleSpeed();
			break;
		default:
			throw new IllegalArgumentException("Illegal 'which' value " + which);
		}

		// servo angles might be like -30° to +230°, which means a servo angle at 195° actually means '-165°' ;-)
        double minFlexibleAngle = servoModel.getMinFlexibleAngle();
        double maxFlexibleAngle = servoModel.getMaxFlexibleAngle();
        // As in supportedServoAngle, only adding 2π is tried.
        if (angle < minFlexibleAngle) {
            angle = angle + 2d * Math.PI;
        }

        // if still out of range ...fail!
        if (angle < minFlexibleAngle || angle > maxFlexibleAngle) {
            throw new IllegalArgumentException("angle " + angDegStr(angle) + " of servo "
                    + getID() + " is not in servo's minFlexibleAngle...maxFlexibleAngle"
                    + " " + angDegStr(minFlexibleAngle)
                    + "..." + angDegStr(maxFlexibleAngle));
        }
        // Straight difference to the wrapped angle, not the shorter way round. Example: current
        // 0.5 rad, target 1.5 rad at 0.5 rad/s gives 2 seconds.
        return Math.abs(angle - this.currentServoAngle) / speed;
	}

	
	
	@Override
    public int getID() {
        return servoModel.getServoID();
    }

	public double getMinFlexibleValue() {
		return getMinFlexibleAngle();
	}

    @Override
	public double getMinFlexibleAngle() {
        return servoModel.getMinFlexibleAngle();
    }

	public double getMaxFlexibleValue() {
		return getMaxFlexibleAngle();
	}
	
	@Override
	public double getMaxFlexibleAngle() {
        return servoModel.getMaxFlexibleAngle();
    }

	public double getDefaultFlexibleAngle() {
        return servoModel.getDefaultFlexibleAngle();
    }

	@Override
	public double getMaxFlexibleSpeed() {
		return servoModel.getMaxFlexibleSpeed();
	}

	@Override
	public double getMinFlexibleSpeed() {
		return servoModel.getMinFlexibleSpeed();
	}

	public double getDefaultRadPerSeconds() {
		return servoModel.getDefaultRadPerSeconds();
	}

	public boolean hasFlexibleSpeed() {
		return servoModel.hasFlexibleSpeed();
	}
	
    @Override
    public void dump() {
    	super.dump();
    	System.out.println("currentServoAngle=" + currentServoAngle);
    	System.out.println("currentServoSpeed=" + currentServoSpeed);
    	System.out.println("targetAngle=" + targetAngle);
    }
    
    private String angDegStr(double ang) {
    	 // Radians to degrees for messages, e.g. π/2 becomes 90 formatted with pattern "0.0".
    	 return Matrix.double2String(180d * ang / Math.PI, "0.0") + "°";
    }

}
