/*
 * Simulates a linear motor whose length moves toward a target length at a set speed in cm per
 * second, and writes that length into its single connection point as the X part of the local
 * translation. Callers set a target with setTargetLength or setTargetValue. A simulation driver
 * then calls tickSimulation again and again; each call steps the current length toward the target,
 * snaps to the target on the last step, updates the connection point and wakes any thread blocked
 * in waitTargetReached or waitTargetNearlyReached. Length and speed limits all come from the
 * LinearMotorModel.
 */
package kin.dyn;

import basics.math.rot.RotoTranslation;

import kin.model.LinearMotorModel;

import robotinterface.motors.LinearMotor;

/**
 * A linear motor's component
 * 
 */
public class LinearMotorComponent extends Component implements TailSidePart, FixSidePart, LinearMotor, Identifiable, Controllable {

    /**
     * Tolerance used by isMoving: a gap of 0.1 cm or less between current and target length counts
     * as reached.
     */
    private static final double TARGET_REACHED_DELTA = 0.1; // cm
    /**
     * Look-ahead window for nearlyReached: the target counts as nearly reached if the current
     * speed covers the remaining gap within 100 ms.
     */
    private static final int NEARLY_REACHED_MILLIS = 100;   // .. millis
    
	private LinearMotorModel motorModel;
	private ConnectionPoint connectionPoint;
	/**
	 * Stays NaN only until the constructor calls setMotorLength.
	 */
	private double currentMotorLength = Double.NaN;
	private double currentMotorSpeed = Double.NaN;
	private double targetLength = Double.NaN;
	
	public LinearMotorComponent(LinearMotorModel motorModel, ConnectionPoint connectionPoint) {
		super(motorModel);
		this.motorModel = motorModel;
		currentMotorSpeed = motorModel.getDefaultCMPerSeconds();
		this.connectionPoint = connectionPoint;
		// Registers this motor as the fix side of its connection point.
		connectionPoint.setFixSidePart(this);
		// Assigned directly instead of through setTargetLength, so the zero-speed check is
		// skipped; target and length both start at the default, so a new motor is not moving.
		targetLength = motorModel.getDefaultFlexibleLength();
		// Throws if the model's default length lies outside its min..max flexible range.
		setMotorLength(motorModel.getDefaultFlexibleLength());
	}
	
    /** Sets the motor length to its default */
    public void setDefaultMotorLength() {
        // The target is reset together with the length, so isMoving is false afterwards and no
        // tick moves the motor back.
        targetLength = motorModel.getDefaultFlexibleLength();
        setMotorLength(motorModel.getDefaultFlexibleLength());
    }
   
	public LinearMotorComponent(LinearMotorComponent component) {
		super(component);
		this.motorModel = component.motorModel;
		// The copy gets its own ConnectionPoint built from the original's and registered as its
		// fix side, so setMotorLength on the copy writes into the copy's point.
		this.connectionPoint = new ConnectionPoint(component.connectionPoint);
		connectionPoint.setFixSidePart(this);
		this.currentMotorLength = component.currentMotorLength;
		this.currentMotorSpeed = component.currentMotorSpeed;
		this.targetLength = component.targetLength;
	}
	
	
	@Override
	protected Component cloneComponent() {
		return new LinearMotorComponent(this);
	}


	/** the linear motor has one connection point */
	@Override
	public ConnectionPoint[] getConnectionPoints() {
		return new ConnectionPoint[] {connectionPoint};
	}

	public double getCurrentValue() {
		return getCurrentMotorLength();
	}

	public double getCurrentMotorLength() {
		return currentMotorLength;
	}

	public void setTargetValue(double value) {
		setTargetLength(value);
	}

	public void setTargetLength(double aTargetLength) throws IllegalArgumentException {
        if (Double.isNaN(aTargetLength))
            throw new IllegalArgumentException("Motor's target Length must not be NaN");
        // With speed <= 0 a tick moves 0 cm and could never close the gap; the comparison is
        // exact, so only a target equal to the current length is accepted then.
        if (currentMotorSpeed <= 0 && (currentMotorLength != aTargetLength))
            throw new IllegalArgumentException("Cannot reach target with zero speed");
        double minFlexibleLength = motorModel.getMinFlexibleLength();
        double maxFlexibleLength = motorModel.getMaxFlexibleLength();
        // Both bounds are inclusive, the same rule setMotorLength and supportedMotorLength apply.
        if (aTargetLength < minFlexibleLength || aTargetLength > maxFlexibleLength) {
            throw new IllegalArgumentException("target length " + aTargetLength + " of motor "
                    + getID() + " is not in motor's minFlexibleLength...maxFlexibleLength"
                    + " " + minFlexibleLength + "..." + maxFlexibleLength);
        }
        targetLength = aTargetLength;
	}

	@Override
    public boolean isMoving() {
        // Example: current 10.0, target 10.08 gives a gap of 0.08 <= 0.1, so not moving. A NaN on
        // either side makes the comparison false, which also reads as not moving.
        return Math.abs(currentMotorLength - targetLength) > TARGET_REACHED_DELTA;
    }

    /** @return the portion of the current speed of this motor in the range 0..1, where 1 means
    max. flexible speed and 0 means min. flexible speed ...(so the results are not 
    necessarily in the range 0..1); returns 0.0 if the motor is not moving or if it doesn't
    allow for flexible speed */
    public double currentSpeedPortion() {
        if (!isMoving())
            return 0.0;
        if (!hasFlexibleSpeed())
            return 0.0;
        double minFlexibleSpeed = motorModel.getMinFlexibleSpeed();
        double maxFlexibleSpeed = motorModel.getMaxFlexibleSpeed();
        // Linear mapping of speed onto the flexible range, e.g. min 1, max 5, current 3 cm/s gives
        // (3-1)/(5-1) = 0.5.
        return (currentMotorSpeed - minFlexibleSpeed) / (maxFlexibleSpeed - minFlexibleSpeed);
    }
    
	@Override
	public void waitTargetReached() {
		// Each tickSimulation call ends in notifyAll on this object, which wakes this loop to
		// check again; without ticks from another thread the loop keeps waiting.
		while (isMoving())
			doWait();
	}

	@Override
	public boolean nearlyReached() {
		if (!isMoving())
			return true;
		// motor is moving ... determine whether or not we'll reach the target length within millis 
		double reachDistance = (NEARLY_REACHED_MILLIS * currentMotorSpeed) / 1000d;
		return Math.abs(currentMotorLength - targetLength) <= reachDistance;
	}

	@Override
	public void waitTargetNearlyReached() {
		while (!nearlyReached())
			doWait();
	}

    /**
     * wait() needs this object's monitor, hence synchronized. The callers test their condition
     * outside the lock and loop, so each wake-up leads to a fresh check. An interrupt surfaces as
     * an unchecked RuntimeException.
     */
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

		// deltaCM denotes the number of cm the motor can run for during deltaMillis milliseconds
		double deltaCM = (deltaMillis * currentMotorSpeed) / 1000d;

		double newLength;
		// Snaps to the target when it is within one step, so the length never passes it. E.g.
		// current 10.0, target 10.1, deltaCM 0.2 gives 10.1 rather than 10.2.
		if (Math.abs(currentMotorLength - targetLength) <= deltaCM) {
			// overshoot guard
			newLength = targetLength;
		} else if (currentMotorLength > targetLength) {
			// rewind
			newLength = currentMotorLength - deltaCM;
		} else {
			// fast forward
			newLength = currentMotorLength + deltaCM;
		}

		// Each step moves toward a target that was range-checked, so the new length stays within
		// min..max and this call does not throw on range.
		this.setMotorLength(newLength);

		// Waiters are woken after every tick, even when the length did not change.
		doNotifyAll();
	}

	@Override
	public void setControllableValue(double length) {
		// Sets the length directly without touching the target; if they differ, isMoving turns
		// true and the next tick moves the length back toward the target.
		setMotorLength(length);
	}

	public void setMotorLength(double currentMotorLength) throws IllegalArgumentException {
        if (Double.isNaN(currentMotorLength))
            throw new IllegalArgumentException("Motor length must not be NaN");
        double minFlexibleLength = motorModel.getMinFlexibleLength();
        double maxFlexibleLength = motorModel.getMaxFlexibleLength();
        if (currentMotorLength < minFlexibleLength || currentMotorLength > maxFlexibleLength) {
            throw new IllegalArgumentException("length " + currentMotorLength + " of motor "
                    + getID() + " is not in motor's minFlexibleLength...maxFlexibleLength"
                    + " " + minFlexibleLength + "..." + maxFlexibleLength);
        }
		this.currentMotorLength = currentMotorLength;
		// The motor length becomes the X component of the local translation. The existing rotation
		// of the connection point is read and kept unchanged.
		double[] translation = new double[] {currentMotorLength, 0d, 0d};
		double[][] rotationMatrix = connectionPoint.getRotoTranslationLocal().getRotationMatrix();
		connectionPoint.setRotoTranslationLocal(RotoTranslation.create(rotationMatrix, translation));
		// the motor length is the symbolic variable of the local translation
		connectionPoint.defineTranslationLocalSymbolicVariable(1, "Linear#" + motorModel.getMotorID(), currentMotorLength);
	}

	
	public boolean supportedValue(double length) {
		return supportedMotorLength(length);
	}

	/**
	 * Same inclusive range test as setMotorLength, but it returns false instead of throwing; NaN
	 * gives false.
	 */
	public boolean supportedMotorLength(double length) {
        if (Double.isNaN(length))
            return false;
        double minFlexibleLength = motorModel.getMinFlexibleLength();
        double maxFlexibleLength = motorModel.getMaxFlexibleLength();
        if (length < minFlexibleLength || length > maxFlexibleLength) {
            return false;
        } else {
            return true;
        }
	}
	
	/** provides the current motor speed */
	public double getSpeed() {
		return getMotorSpeed();
	}

	public double getMotorSpeed() {
		return currentMotorSpeed;
	}

	public void setDefaultSpeed() {
		setDefaultMotorSpeed();
	}

	public void setDefaultMotorSpeed() {
		currentMotorSpeed = motorModel.getDefaultCMPerSeconds();
	}

	public void setSpeed(double speed, boolean strict) {
		setMotorSpeed(speed, strict);
	}

	/**
	 * Without flexible speed this throws whatever strict is. Non-strict clamps, e.g. max 5 with a
	 * request of 7 stores 5. setDefaultMotorSpeed does not make this check.
	 */
	public void setMotorSpeed(double currentMotorSpeed, boolean strict)throws UnsupportedOperationException, IllegalArgumentException {
        if (!motorModel.hasFlexibleSpeed())
            throw new UnsupportedOperationException(
                    "Motor " + getID() + " does not support flexible speed");
        if (currentMotorSpeed > motorModel.getMaxFlexibleSpeed()) {
            if (strict)
                throw new IllegalArgumentException(
                		"Speed of " + currentMotorSpeed + " cm/s exceeds the motor's max. speed of "
                        + motorModel.getMaxFlexibleSpeed());
            else
                currentMotorSpeed = motorModel.getMaxFlexibleSpeed();
        }
        if (currentMotorSpeed < motorModel.getMinFlexibleSpeed()) {
            if (strict)
                throw new IllegalArgumentException(
                		"Speed of " + currentMotorSpeed + " cm/s undershoots the motor's min. speed of "
                        + motorModel.getMinFlexibleSpeed());
            else
                currentMotorSpeed = motorModel.getMinFlexibleSpeed();
        }
        this.currentMotorSpeed = currentMotorSpeed;
	}


	
	/**
	 * which selects the speed: 0 current, 1 model default, 2 max flexible, 3 min flexible; any
	 * other value throws. Example: current 10 cm, target 16 cm, speed 3 cm/s gives 2 s. A speed of
	 * 0 yields Infinity, or NaN when the distance is also 0.
	 */
	public double secondsToTarget(double length, int which) {
		double speed;
		switch (which) {
		case 0:	
			speed = this.currentMotorSpeed;
			break;
		case 1:
			speed = this.motorModel.getDefaultCMPerSeconds();
			break;
		case 2:
			speed = this.motorModel.getMaxFlexibleSpeed();
			break;
		case 3:
			speed = this.motorModel.getMinFlexibleSpeed();
			break;
		default:
			throw new IllegalArgumentException("Illegal 'which' value " + which);
		}

	    double minFlexibleLength = motorModel.getMinFlexibleLength();
	    double maxFlexibleLength = motorModel.getMaxFlexibleLength();
	    if (length < minFlexibleLength || length > maxFlexibleLength) {
	        throw new IllegalArgumentException("length " + length + " of motor "
	                + getID() + " is not in motor's minFlexibleLength...maxFlexibleLength"
	                + " " + minFlexibleLength + "..." + maxFlexibleLength);
	    }
	    
        return Math.abs(length - this.currentMotorLength) / speed;
	}

	
    @Override
    public int getID() {
        // The model's motor ID also appears in error messages and in the symbolic variable name.
        return motorModel.getMotorID();
    }

    public double getMinFlexibleValue() {
        return getMinFlexibleLength();
    }

    @Override
	public double getMinFlexibleLength() {
        return motorModel.getMinFlexibleLength();
    }

    public double getMaxFlexibleValue() {
        return getMaxFlexibleLength();
    }

	@Override
	public double getMaxFlexibleLength() {
        return motorModel.getMaxFlexibleLength();
    }

	public double getDefaultFlexibleLength() {
        return motorModel.getDefaultFlexibleLength();
    }

	@Override
	public double getMaxFlexibleSpeed() {
		return motorModel.getMaxFlexibleSpeed();
	}

	@Override
	public double getMinFlexibleSpeed() {
		return motorModel.getMinFlexibleSpeed();
	}

	public double getDefaultCMPerSeconds() {
		return motorModel.getDefaultCMPerSeconds();
	}

	public boolean hasFlexibleSpeed() {
		return motorModel.hasFlexibleSpeed();
	}
	
    @Override
    public void dump() {
    	super.dump();
    	// Printed after the superclass dump output.
    	System.out.println("currentMotorLength=" + currentMotorLength);
    	System.out.println("currentMotorSpeed=" + currentMotorSpeed);
    	System.out.println("targetLength=" + targetLength);
    }



}
