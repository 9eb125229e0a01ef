package kin.env.obstacles;

import basics.math.Geom;
import basics.math.Matrix;
import basics.util.ArrayUtil;

import java.awt.Color;
import java.util.ArrayList;

import kin.env.geom.Geom2D;
import kin.env.geom.Rect;
import kin.sim.ArmBot;

import platform.Syslog;

import robotinterface.trigger.TriggerReceiver;

/**
 * A moving slice with collision points, to simulate a conveyor belt
 * 
 */
public class Conveyor extends PolyhedricObstacle implements TriggerReceiver {

	// definition
	
	/** minimum depth of conveyor belt - must be positive value */
	private final static double THICKNESS = 10; // cm
	/** distance between two ripple starts */
	private final static double RIPPLE_DIST = 30; // cm
	/** height of the ripple pattern */
	private final static double RIPPLE_HEIGHT = 5; // cm
	/** number of world coordinates that define the top side of the conveyor belt */
	public double upperHeight1, upperHeight2;
	/** number of world coordinates that define the base of the conveyor belt */
	public double lowerHeight1, lowerHeight2;
	/** direction of the conveyor belt slope, true if the slope ascends in X, false if in Y */
	private boolean inclineX = true;
	/** 
	 * optional RGB color with which the conveyor belt is drawn 
	 * null is allowed, the graphics implementation has to find a replacement (e.g. just red)
	 */
	public int[] colI = null;
	/** see colI */
	public Color colTrans = null;
	/** see colI */
	public javafx.scene.paint.Color colFX = null;
	
	// derived calculated values
	
	private double x1, y1, x2, y2;
	/** incline: delta height for increase of 1 */
	private double upperDeltaInc, lowerDeltaInc;
	/** XY extent */
	private double deltaX, deltaY;
	/** Z extent */
	private double upperDeltaHeight, lowerDeltaHeight;
	/** minimum and maximum heights of top and bottom */
	private double upperMinHeight, upperMaxHeight, lowerMinHeight, lowerMaxHeight;
	/** vectors orthogonal to top (pointing upwards) and bottom (pointing downwards) */
	private double[] topNormal, bottomNormal;
	/** vector orthogonal to top and orthogonal to incline */
	private double[] rippleNormal;
	/** surface length */
	private double moveLength;
	/** 
	 * speed of upper side, positive = moving upwards
	 * stored as (m/s / 20) 
	 */
	private double speed;
	/** time (millis) between two consecutive ripple starts */
	private long rippleIntervalMillis;
	/** time (millis) when the last regular ripple shape started */
	private long rippleStartMillis = -1;
	/** last state of position of ripples in centimetres */
	private double lastRippleStartCM;
	
	// control values
	
	/** vector of movement */
	private double[] speedVector;
	
	/** speed to middle (positive) in (m/s / 20) */
	private double speedToMiddle;
	
	/** number which allows triggers to control the conveyor belt */
	private int instanceNumber = -1;
	
	/** if the conveyor belt should be running at simulation start */
	private boolean initialRunning = false;
	
	/** if the conveyor belt is currently moving */
	private boolean isRunning = false;
	
	
	static private final double[] NULL_SPEED_VECTOR = new double[]{0,0,0};
	
	/**
	 * 
	 * @param instanceNumber	for use with triggers, unique to this particular conveyor belt instance
	 * @param initialRunning	if the conveyor belt is moving at simulation start
	 * @param height1			height of the top side at the first end
	 * @param height2			height of the top side at the second end
	 * @param inclineX			true if slope ascends in x direction, false if in y direction
	 * @param speed				unit is hundredth of metres per second (negative is allowed)
	 * @param speedToMiddle		speed (meters per second) that side movement to middle will happen with
	 * @param rgb				optional RGB color with which the conveyor belt is drawn 
	 * 							null is allowed, the graphics implementation has to find a replacement (e.g. just red)
	 * @param geom				conveyor belt top shape (only rectangle allowed for conveyor)
	 */
	public Conveyor(int instanceNumber, boolean initialRunning, double height1, double height2, boolean inclineX, double speed, double speedToMiddle, int[] rgb, Geom2D geom) {
		// h1/h2 receive the upper heights and h3/h4 the base heights, which lie THICKNESS (10 cm)
		// below them at each end.
		super(geom, height1, height2, height1-THICKNESS, height2-THICKNESS, inclineX);
		// A negative speedToMiddle is rejected because totalSpeed uses it as the upper bound of
		// the sideways speed.
		if (speedToMiddle < 0)
			throw new IllegalArgumentException ("speedToMiddle must not be negative");
		
		this.instanceNumber = instanceNumber;
		this.initialRunning = this.isRunning = initialRunning;
		
		if (geom instanceof Rect) {
			x1 = ((Rect)geom).x1;
			y1 = ((Rect)geom).y1;
			x2 = ((Rect)geom).x2;
			y2 = ((Rect)geom).y2;
		} else
			throw new IllegalArgumentException ("Conveyors can only have rectangular ground projection");

		this.upperHeight1 = height1;
		this.upperHeight2 = height2;
		this.lowerHeight1 = height1-THICKNESS;
		this.lowerHeight2 = height2-THICKNESS;
		this.inclineX = inclineX;
		
		deltaX = x2-x1;
		deltaY = y2-y1;
		upperDeltaHeight = upperHeight2 - upperHeight1;
		lowerDeltaHeight = lowerHeight2 - lowerHeight1;
		upperMinHeight = Math.min (upperHeight1, upperHeight2);
		upperMaxHeight = Math.max (upperHeight1, upperHeight2);
		lowerMinHeight = Math.min (lowerHeight1, lowerHeight2);
		lowerMaxHeight = Math.max (lowerHeight1, lowerHeight2);
		this.speed = speed;
		// Time for the belt to carry a ripple one RIPPLE_DIST. For example, speed 10 gives
		// round(1000 * 30 / 10) = 3000 ms.
		rippleIntervalMillis = Math.round(1000 * RIPPLE_DIST / Math.abs(speed));
		
		double surfaceLength;
		double speedOnIncline;
		
		if (inclineX) {
			// deltaX is a divisor for upperDeltaInc and lowerDeltaInc below, so x2 must lie above
			// x1 by more than a tiny margin.
			if (x2-x1 < 0.000000001)
				throw new IllegalArgumentException ("Conveyor's deltaX too small");
			surfaceLength = Math.hypot (deltaX, upperDeltaHeight);
			// Adds to the belt speed a term of 9.81 * 2 times the sine of the slope. On a flat
			// belt (upperDeltaHeight 0) this leaves speed unchanged.
			speedOnIncline = speed + 9.81*2 * upperDeltaHeight / surfaceLength;
			speedVector = new double[]{speedOnIncline * deltaX / surfaceLength, 0, speedOnIncline * upperDeltaHeight / surfaceLength};
			upperDeltaInc = upperDeltaHeight / deltaX;
			// (h1 - h2, 0, deltaX) has a zero dot product with the slope direction (deltaX, 0,
			// deltaH). Its z is deltaX, which is positive, so the normal points up.
			topNormal = Matrix.normalize(new double[]{upperHeight1-upperHeight2, 0, x2-x1});
			lowerDeltaInc = lowerDeltaHeight / deltaX;
			// This is the same construction with the sign turned, so the bottom normal always has
			// a negative z.
			bottomNormal = Matrix.normalize(new double[]{lowerHeight2-lowerHeight1, 0, x1-x2});
			moveLength = Math.hypot(deltaX, upperDeltaHeight);
		} else {
			// deltaY is the divisor here, so y2 must lie above y1.
			if (y2-y1 < 0.000000001)
				throw new IllegalArgumentException ("Conveyor's deltaY too small");
			surfaceLength = Math.hypot (deltaY, upperDeltaHeight);
			speedOnIncline = speed + 9.81*2 * upperDeltaHeight / surfaceLength;
			speedVector = new double[]{0, speedOnIncline * deltaY / surfaceLength, speedOnIncline * upperDeltaHeight / surfaceLength};
			upperDeltaInc = upperDeltaHeight / deltaY;
			topNormal = Matrix.normalize(new double[]{0, upperHeight1-upperHeight2, y2-y1});
			lowerDeltaInc = lowerDeltaHeight / deltaY;
			bottomNormal = Matrix.normalize(new double[]{0, lowerHeight2-lowerHeight1, y1-y2});
			moveLength = Math.hypot(deltaY, upperDeltaHeight);
		}
		
		// The same factor 0.05 is applied to speedToMiddle below, so both vectors are in the same
		// unit. For example, 20 becomes 1.
		speedVector = Matrix.multiply(speedVector, 0.05);	// from m/s/20 to cm/ms
		/*
		 * in metres per second
		 * then converted here to
		 * centimetres per millisecond
		 */
		
		this.speedToMiddle = 50 * speedToMiddle / 1000;
		
		// Ripples stand RIPPLE_HEIGHT (5 cm) out of the top surface, measured along its normal.
		rippleNormal = Matrix.multiply(topNormal, RIPPLE_HEIGHT);
		
		defineColor(rgb);
	}
	
	public int instanceNumber () {
		return instanceNumber;
	}
	
	public void resetConveyor () {
		this.isRunning = initialRunning;
	}
	
	public boolean isRunning () {
		// The belt moves only while the simulation itself is running, whatever the trigger state
		// is.
		return isRunning && ArmBot.simulationRunning;
	}
	
	private void defineColor (int[] colI) {
		this.colI = colI;
		if (colI == null)
			return;			// graphics implementation chooses a replacement
		// A translucent variant with alpha 180. colI needs at least three entries, each in 0..255,
		// or the AWT Color constructor throws.
		this.colTrans = new Color(colI[0], colI[1], colI[2], 180);
		this.colFX = javafx.scene.paint.Color.rgb(colI[0], colI[1], colI[2]);
	}
	
	/**
	 * Calculate how many ripples will be visible, and return an object
	 * for each one
	 * @param time	system time in ms, must always be the same during one frame
	 * 				after first result, must be consecutive so that motion of ripples
	 *  			is fluid, and initialized correctly
	 * @return [rippleIndex][rippleCoordinateIndex][x/y/z]
	 */
	public double[][][] getRipples (long time) {
		double firstRipple;
		// The first call anchors the ripple phase at the current time, with the first ripple at
		// the belt start.
		if (rippleStartMillis < 0) {
			rippleStartMillis = time;
			firstRipple = 0;
		} else {
			// Catches up by at most three whole intervals per frame, which keeps the phase. A
			// larger gap is handled next by restarting the phase at the current time.
			for (int d=0; d<3; d++) {
				if (time > rippleStartMillis + rippleIntervalMillis)
					rippleStartMillis += rippleIntervalMillis;
			}
			if (time > rippleStartMillis + rippleIntervalMillis)
				rippleStartMillis = time;
			// While stopped, the start time is rebuilt from the last ripple offset so that the
			// ripples stay where they were. For a negative speed the stored offset was mirrored,
			// so it is mirrored back first.
			if (!isRunning()) {
				if (speed < 0)
					lastRippleStartCM = RIPPLE_DIST - lastRippleStartCM;
				rippleStartMillis = Math.round(time - 1000 * lastRippleStartCM / Math.abs(speed));
			}
			// Offset of the first ripple in cm. For example, 1500 ms after the start at speed 10
			// gives 15 cm. A negative speed runs the pattern from the other end.
			firstRipple = (time - rippleStartMillis) * Math.abs(speed) / 1000;
			if (speed < 0)
				firstRipple = RIPPLE_DIST - firstRipple;
		}
		lastRippleStartCM = firstRipple;
		// Counts the ripples that fit from the first offset to the belt end. For example,
		// moveLength 100 and offset 15 give 1 + 2 = 3 ripples, at 15, 45 and 75 cm.
		int numRipples = 1 + (int)((moveLength - firstRipple) / RIPPLE_DIST);
		
		double[][][] result = new double[numRipples][][];
		for (int rippleIndex=0; rippleIndex<numRipples; rippleIndex++) {
			// Each ripple is a quad. Points 0 and 1 run across the belt width on the surface, and
			// points 3 and 2 are the same points raised by rippleNormal.
			result[rippleIndex] = new double[4][];
			double ratio = (firstRipple + rippleIndex * RIPPLE_DIST) / moveLength;
			if (inclineX) {
				result[rippleIndex][0] = new double[]{x1 + deltaX * ratio, y1, upperHeight1 + upperDeltaHeight * ratio};
				result[rippleIndex][1] = new double[]{result[rippleIndex][0][0], y2, result[rippleIndex][0][2]};		// y1 -> y2
			} else {
				result[rippleIndex][0] = new double[]{x1, y1 + deltaY * ratio, upperHeight1 + upperDeltaHeight * ratio};
				result[rippleIndex][1] = new double[]{x2, result[rippleIndex][0][1], result[rippleIndex][0][2]};		// x1 -> x2
			}
			result[rippleIndex][2] = Matrix.add(result[rippleIndex][1], rippleNormal);
			result[rippleIndex][3] = Matrix.add(result[rippleIndex][0], rippleNormal);
		}
		return result;
	}
	
	/**
	 * The belt shape never moves; its motion is reported only through the speed vectors returned
	 * by the contact queries.
	 */
	@Override
	public boolean isDynamic() {
		return false;
	}

	/**
	 *	not supported, a conveyor belt has no single height
	 */	
	@Override
	public double getHeight() {
		// Callers must use the position-based getHeight(x, y) instead, because the top is
		// inclined.
		throw new IllegalArgumentException ("Conveyors do not have a single height");
	}
	
	@Override
	public double getHeight(double x, double y) {
		if (inclineX)
			return upperHeight1 + upperDeltaInc * (x-x1);
		else
			return upperHeight1 + upperDeltaInc * (y-y1);
	}
	
	/**
	 *	not supported, a conveyor belt has no single lower height
	 */	
	@Override
	public double getLowerHeight() {
		throw new IllegalArgumentException ("Conveyors do not have a single lower height");
	}
	
	@Override
	public double getLowerHeight(double x, double y) {
		if (inclineX)
			return lowerHeight1 + lowerDeltaInc * (x-x1);
		else
			return lowerHeight1 + lowerDeltaInc * (y-y1);
	}
	
	@Override
	public double[] centerOfGravity() {
		double[] localCenter = getGeom().center();
		return new double[]{ localCenter[0], localCenter[1], (upperHeight1 + upperHeight2 + lowerHeight1 + lowerHeight2) / 4};	
	}
	
	/**
	 * Inside the cross range the query works in the vertical plane along the incline. Outside it,
	 * the nearest edge of the rectangle is used.
	 */
	@Override
	public double[][][] nearestPoint3D(double x, double y, double z) {
		if (inclineX) {
			if (y >= y1 && y <= y2) {
				// inside Y range -> just check vertical line for collision
				double[] bottomCheck = Geom.projectOnLine(x1, lowerHeight1, deltaX, lowerDeltaHeight, x, z);
				double bottomCheckRatio = bottomCheck[2];
				// A point below the base line within its length collides with the bottom, which
				// carries no belt speed.
				if (bottomCheckRatio >= 0 && bottomCheckRatio <= 1)
					if (z < bottomCheck[1])
						return new double[][][] {{{bottomCheck[0], y, bottomCheck[1]}}, {bottomNormal}, null};
				double[] topCheck = Geom.projectOnLine(x1, upperHeight1, deltaX, upperDeltaHeight, x, z);
				double topCheckRatio = topCheck[2];
				// Any point not below the base is pushed to the top, even when it lies inside the
				// belt. The top returns the belt speed, or zero while stopped.
				if (topCheckRatio >= 0 && topCheckRatio <= 1) {
					return new double[][][] {{{topCheck[0], y, topCheck[1]}}, {topNormal}, {
						isRunning() ? totalSpeed(new double[]{x, y, z}, false) : NULL_SPEED_VECTOR}};
				}
			}
		} else {
			if (x >= x1 && x <= x2) {
				// inside X range -> just check vertical line for collision
				double[] bottomCheck = Geom.projectOnLine(y1, lowerHeight1, deltaY, lowerDeltaHeight, y, z);
				double bottomCheckRatio = bottomCheck[2];
				if (bottomCheckRatio >= 0 && bottomCheckRatio <= 1)
					if (z < bottomCheck[1])
						return new double[][][] {{{x, bottomCheck[0], bottomCheck[1]}}, {bottomNormal}, null};
				double[] topCheck = Geom.projectOnLine(y1, upperHeight1, deltaY, upperDeltaHeight, y, z);
				double topCheckRatio = topCheck[2];
				if (topCheckRatio >= 0 && topCheckRatio <= 1) {
					return new double[][][] {{{x, topCheck[0], topCheck[1]}}, {topNormal}, {
						isRunning() ? totalSpeed(new double[]{x, y, z}, false) : NULL_SPEED_VECTOR}};
				}
			}
		}
		
		double[][] nearestXY = getGeom().nearest(x, y);
		double thisHeight = getHeight(nearestXY[0][0], nearestXY[0][1]);
		double thisLowerHeight = getLowerHeight(nearestXY[0][0], nearestXY[0][1]);
		double[][][] result = new double[3][][];
		result[0] = new double[1][];
		// z is clamped between the base and the top at the nearest edge point.
		result[0][0] = new double[]{nearestXY[0][0], nearestXY[0][1], Math.max(thisLowerHeight, Math.min(z, thisHeight))};
		result[1] = new double[nearestXY.length-1][];
		for (int i=1; i<nearestXY.length; i++)
			result[1][i-1] = new double[]{nearestXY[i][0], nearestXY[i][1], 0};
		if (z > thisHeight || z < thisLowerHeight) {
			if (z > thisHeight) {
				// Only contact from above picks up the belt speed. Side and bottom contacts leave
				// the speed slot null.
				result[1] = ArrayUtil.append(result[1], topNormal);
				result[2] = new double[][]{isRunning() ? totalSpeed(new double[]{x, y, z}, false) : NULL_SPEED_VECTOR};
			} else
				result[1] = ArrayUtil.append(result[1], bottomNormal);
		}
		return result;
	}
	
	
	@Override
	public ArrayList<double[][]> moveOutObstacle (PolyhedricObstacle other) {
		// Each separation pair is given the belt speed, taken at the other obstacle's center of
		// gravity, with the full sideways correction.
		ArrayList<double[][]> result = super.moveOutObstacle(other);
		if (result == null)
			return result;
			// add middling speed vector
		for (double[][] nextPair : result)
			nextPair[2] = isRunning() ? totalSpeed(other.centerOfGravity(), true) : NULL_SPEED_VECTOR;
		return result;
	}
	
	/**
	 * Get effective speed vector with added horizontal correction speed
	 * @param pos XYZ world position
	 * @param forceAll if true, add extra side speed even with only small side distance
	 * @return correct total speed for speed vector of conveyor belt at pos
	 */
	private double[] totalSpeed (double[] pos, boolean forceAll) {
		double sideDist = 0;
		double[] middlingVector = new double[]{0,0,0};
		if (inclineX) {
			sideDist = (y1 + y2) / 2 - pos[1];
			middlingVector = new double[]{0, sideDist, 0};
		} else {
			sideDist = (x1 + x2) / 2 - pos[0];
			middlingVector = new double[]{sideDist, 0, 0};
		}

		// Offsets within 0.2 cm of the center line get no sideways push.
		if (Math.abs(sideDist) > 0.2) {
			// For example, a 3 cm offset gives 3 * 50 * 0.2 = 30 with forceAll and 0.3 without,
			// capped at speedToMiddle either way. A result of 0.001 or less is dropped.
			double speed = Math.min(speedToMiddle, Math.abs(sideDist)*50 * (forceAll ? 0.2 : 0.002));
			if (speed > 0.001)
				middlingVector = Matrix.normalize(middlingVector, speed);
			else
				middlingVector = new double[]{0,0,0};
		} else
			middlingVector = new double[]{0,0,0};
		return Matrix.add(speedVector, middlingVector);
	}
	
	@Override
	public void receiveTrigger(String triggerName) {
		// Trigger names are matched case-insensitively. Any other name is only logged and leaves
		// the state unchanged, and a null name throws a NullPointerException.
		if (triggerName.equalsIgnoreCase("RUN")) {
			isRunning = true;
		} else if (triggerName.equalsIgnoreCase("STOP")) {
			isRunning = false;
		} else
			Syslog.println("SIM> Conveyor does not understand trigger '" + triggerName + "'");
	}
}
