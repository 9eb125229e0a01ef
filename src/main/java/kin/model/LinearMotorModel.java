package kin.model;

import basics.math.rot.RotoTranslation;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.LinearMotorComponent;

/**
 * A simple linear motor is a linear 1DoF actuator.
 * 
 * It is both a tail-side part and a fix-side part and offers
 * a single connection point.
 */
public class LinearMotorModel
		extends
			ComponentModel
		implements
			TailSidePartModel, FixSidePartModel {

	/**
	 * The motor ID this motor represents.
	 */
	private int motorID = -1;

	
	/**
	 * Minimum length (in cm) of the actuator.
	 */
	private double minFlexibleLength;

	/**
	 * Maximum length (in cm) of the actuator.
	 */
	private double maxFlexibleLength;

	/**
	 * Default length (in cm) of the actuator.
	 */
	private double defaultFlexibleLength;

	/**
	 * Speed of mechanic movement (CM per second)
	 */
	private double defaultCMPerSeconds;
	
	/**
	 * Whether the speed value is changeable
	 */
	private boolean flexibleSpeed;

	/**
	 * Minimum allowed speed for this linear actuator. Must be equal or
	 * smaller than {@link #defaultCMPerSeconds}.
	 */
	private double minFlexibleSpeed;

	/**
	 * Maximum allowed speed for this linear actuator. Must be equal or
	 * greater than {@link #defaultCMPerSeconds}.
	 */
	private double maxFlexibleSpeed;
	
	/**
	 * The connection point to the tail side
	 */
	private ConnectionPointModel connectionPointModel;


	/**
	 * Constructor for a motor with a default/standard mounting direction
	 */
	public LinearMotorModel(
			double minFlexibleLength,
			double maxFlexibleLength,
			double defaultFlexibleLength,
			double defaultCMPerSeconds,
			boolean flexibleSpeed,
			double minFlexibleSpeed,
			double maxFlexibleSpeed) {
		init(
				minFlexibleLength,maxFlexibleLength,
				defaultFlexibleLength,
				defaultCMPerSeconds,
				flexibleSpeed, minFlexibleSpeed, maxFlexibleSpeed,
				0,0,0);
	}
	

	/**
	 * Constructor for a motor with a given rotation of its connection point
	 */
	public LinearMotorModel(
			double minFlexibleLength,
			double maxFlexibleLength,
			double defaultFlexibleLength,
			double defaultCMPerSeconds,
			boolean flexibleSpeed,
			double minFlexibleSpeed,
			double maxFlexibleSpeed,
			double rotationX, double rotationY, double rotationZ) {
		init(
				minFlexibleLength,maxFlexibleLength,
				defaultFlexibleLength,
				defaultCMPerSeconds,
				flexibleSpeed, minFlexibleSpeed, maxFlexibleSpeed,
				rotationX, rotationY, rotationZ);
	}
	
	
	/**
	 * Validates and stores the settings and creates the connection point
	 * with the given rotation
	 */
	public void init(
			double minFlexibleLength,
			double maxFlexibleLength,
			double defaultFlexibleLength,
			double defaultCMPerSeconds,
			boolean flexibleSpeed,
			double minFlexibleSpeed,
			double maxFlexibleSpeed,
			double rotationX, double rotationY, double rotationZ) {
		
		// Lengths must satisfy 0 <= min <= max. Equal min and max are accepted.
		if (minFlexibleLength < 0) throw new IllegalArgumentException("minFlexibleLength must be non-negative");
		if (maxFlexibleLength < minFlexibleLength) throw new IllegalArgumentException("maxFlexibleLength must less than minFlexibleLength");
		
		// With flexible speed, both bounds must be numbers with min <= default <= max. Without it,
		// both bounds must be NaN, and the getters then return NaN.
		if (flexibleSpeed) {
			if (Double.isNaN(minFlexibleSpeed)) throw new IllegalArgumentException("No min. flexible speed passed");
			if (Double.isNaN(maxFlexibleSpeed)) throw new IllegalArgumentException("No max. flexible speed passed");
			if (minFlexibleSpeed > maxFlexibleSpeed) throw new IllegalArgumentException("Min. flexible speed must not be greater than max. flexible speed passed");
			if (defaultCMPerSeconds < minFlexibleSpeed) throw new IllegalArgumentException("Default speed is smaller than min. flexible speed");
			if (defaultCMPerSeconds > maxFlexibleSpeed) throw new IllegalArgumentException("Default speed is greater than max. flexible speed");
		}
		else {
			if (!Double.isNaN(minFlexibleSpeed)) throw new IllegalArgumentException("Min. flexible speed passed, but not flexible speed allowed");
			if (!Double.isNaN(maxFlexibleSpeed)) throw new IllegalArgumentException("Max. flexible speed passed, but not flexible speed allowed");
		}
		
		
		this.minFlexibleLength = minFlexibleLength;
		this.maxFlexibleLength = maxFlexibleLength;
		this.defaultFlexibleLength = defaultFlexibleLength;
		if ((defaultFlexibleLength < minFlexibleLength) || (defaultFlexibleLength > maxFlexibleLength)) throw new IllegalArgumentException("defaultFlexibleLength is not in minFlexibleLength...maxFlexibleLength");
		this.defaultCMPerSeconds = defaultCMPerSeconds;
		this.flexibleSpeed = flexibleSpeed;
		this.minFlexibleSpeed = minFlexibleSpeed;
		this.maxFlexibleSpeed = maxFlexibleSpeed;

		
		// The point has zero translation and only the given rotation. Each init call builds a new
		// point with no tail, so a tail linked earlier is no longer reachable.
		connectionPointModel = new ConnectionPointModel(this, 0, 0, 0, rotationX,rotationY,rotationZ);
	}


	/**
	 * Set the motor ID. May be done just once.
	 * 
	 * @param motorID
	 */
	public void setMotorID(int motorID) {
		// Zero is accepted, since -1 marks the unset state.
		if (motorID < 0) throw new IllegalArgumentException("motorID must be >0");
		// Any stored ID >= 0 blocks a second call, even with the same value.
		if (this.motorID >= 0) throw new RuntimeException("motorID can only be set once");
		this.motorID = motorID;
	}
	

	/**
	 * @return The motor ID this motor represents, or -1 if not set.
	 */
	public int getMotorID() {
		return motorID;
	}
	

	@Override
	public ConnectionPointModel[] getConnectionPointModels() {
		// A new one-element array around the single point is returned on each call. Its length is
		// 1, which createTailChain's check requires.
		return new ConnectionPointModel[] {connectionPointModel };
	}

	public double getMinFlexibleLength() {
		return minFlexibleLength;
	}

	public double getMaxFlexibleLength() {
		return maxFlexibleLength;
	}

	public double getDefaultFlexibleLength() {
		return defaultFlexibleLength;
	}

	public double getDefaultCMPerSeconds() {
		return defaultCMPerSeconds;
	}

	public boolean hasFlexibleSpeed() {
		return flexibleSpeed;
	}

	public double getMinFlexibleSpeed() {
		return minFlexibleSpeed;
	}

	public double getMaxFlexibleSpeed() {
		return maxFlexibleSpeed;
	}

	@Override
	public Component createDynamicComponent() {
		// The tail is read at this moment. A tail set on the model afterwards does not reach this
		// component.
		return new LinearMotorComponent(this, new ConnectionPoint(connectionPointModel.getRotoTranslation(), connectionPointModel.getTailSidePartModel()));
	}

	@Override
	public ComponentModel createCopy() {
		// The copy has no motor ID and no fix-side or tail links; it keeps the mounting rotation.
		LinearMotorModel copy = new LinearMotorModel(minFlexibleLength,maxFlexibleLength,defaultFlexibleLength,defaultCMPerSeconds,flexibleSpeed,minFlexibleSpeed,maxFlexibleSpeed);
		copy.connectionPointModel = new ConnectionPointModel(copy, RotoTranslation.create(connectionPointModel.getRotoTranslation()));
		return copy;
	}

}
