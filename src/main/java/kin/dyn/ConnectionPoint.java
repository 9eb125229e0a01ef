/*
 * Joins one fix-side part to one tail-side part and carries the pose of the joint in three frames:
 * local to the fix-side part, world and body-local. The local roto-translation comes from the
 * constructor or setRotoTranslationLocal. Component.recursivelySetRotoTranslationWorld composes it
 * with the fix-side part's world and body-local poses, stores the results here, and then hands
 * them to the tail-side part as its own poses. Each side link can be set once and afterwards only
 * repeated with the same object. A symbolic form of the local pose is kept for display.
 */
package kin.dyn;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import kin.dyn.closed.PassiveElement;
import kin.model.TailSidePartModel;

/**
 * Connection point between a fix-side part and a tail-side part
 */
public final class ConnectionPoint {
	private FixSidePart fixSidePart = null;
	private TailSidePart tailSidePart = null;
	private TailSidePartModel tailSidePartModel = null;
	/**
	 * Pose of this point in the fix-side part's coordinates; it is the input from which the world
	 * and body-local fields below are derived.
	 */
	private RotoTranslation rotoTranslationLocal;
	private RotoTranslation rotoTranslationWorld;
	private RotoTranslation rotoTranslationBodylocal;


	// visualization only

	private int rotoTranslationLocalSymbolicType = -1;
	private String rotoTranslationLocalSymbolicVariable = "?";
	private double rotoTranslationLocalSymbolicValue = Double.NaN;


	public ConnectionPoint(RotoTranslation rotoTranslationLocal, TailSidePartModel tailSidePartModel) {
		this.rotoTranslationLocal = rotoTranslationLocal;
		this.tailSidePartModel = tailSidePartModel;
	}

	/**
	 * Both part links stay null so the copy can be wired to new parts; the three pose fields are
	 * assigned by reference, so the copy shares those objects with the original.
	 */
	public ConnectionPoint(ConnectionPoint toClone) {
		tailSidePartModel = toClone.tailSidePartModel;
		rotoTranslationLocal = toClone.rotoTranslationLocal;
		rotoTranslationWorld = toClone.rotoTranslationWorld;
		rotoTranslationBodylocal = toClone.rotoTranslationBodylocal;
		rotoTranslationLocalSymbolicType = toClone.rotoTranslationLocalSymbolicType;
		rotoTranslationLocalSymbolicVariable = toClone.rotoTranslationLocalSymbolicVariable;
		rotoTranslationLocalSymbolicValue = toClone.rotoTranslationLocalSymbolicValue;
	}


	public void setTailSidePart(TailSidePart tailSidePart) {
		if (this.tailSidePart != null) {
			// Setting the same part again returns quietly, so repeated wiring passes are allowed,
			// while a different part is rejected to keep the link fixed.
			if (this.tailSidePart == tailSidePart) return;
			throw new IllegalArgumentException("TailSidePart already set");
		}
		this.tailSidePart = tailSidePart;
	}

	public TailSidePart getTailSidePart() {
		return  tailSidePart;
	}

	public TailSidePartModel getTailSidePartModel() {
		return  tailSidePartModel;
	}

	public void setFixSidePart(FixSidePart fixSidePart) {
		if (this.fixSidePart != null) {
			if (this.fixSidePart == fixSidePart) return;
			throw new IllegalArgumentException("FixidePart already set");
		}
		this.fixSidePart = fixSidePart;
	}

	public FixSidePart getFixSidePart() {
		return fixSidePart;
	}

	public RotoTranslation getRotoTranslationLocal() {
		// Fails here with a clear message rather than letting a null reach the pose composition in
		// the recursive update.
		if (rotoTranslationLocal == null) {
			throw new RuntimeException("local roto-translation currently not known");
		}
		return rotoTranslationLocal;
	}



	/**
	 * sets RotoTranslation from local connection point coordinates

	 */
	public void setRotoTranslationLocal(RotoTranslation rotoTranslation) {
		this.rotoTranslationLocal = rotoTranslation;
	}
    
    
 	public RotoTranslation getRotoTranslationWorld() {
		return rotoTranslationWorld;
	}



	/**
	 * sets RotoTranslation from world coordinates

	 */
	public void setRotoTranslationWorld(RotoTranslation rotoTranslation) {
		this.rotoTranslationWorld = rotoTranslation;
	}
    
    public double[] getPositionWorld() {
    	// Throws NullPointerException until a world pose has been stored, for example by the
    	// recursive update from the fix-side component.
    	return rotoTranslationWorld.getTranslation();   	
    }
    
    public RotoTranslation getRotoTranslationBodylocal() {
		return rotoTranslationBodylocal;
	}



	/**
	 * sets RotoTranslation from body-local coordinates

	 */
	public void setRotoTranslationBodylocal(RotoTranslation rotoTranslation) {
		this.rotoTranslationBodylocal = rotoTranslation;
	}
    
    public double[] getPositionBodylocal() {
    	return rotoTranslationBodylocal.getTranslation();   	
    }

	/**
	 * Dumps data structure for debugging
	 */
	public void dump() {
		System.out.println("Fix-side-part class: " +
				(fixSidePart == null? "null": fixSidePart.getClass().getName()));
		System.out.println("Tail-side-part class: " +
				(tailSidePart == null? "null": tailSidePart.getClass().getName()));
		System.out.println("Tail-side model class: " +
				(tailSidePartModel == null? "null": tailSidePartModel.getClass().getName()));


		if (rotoTranslationLocal == null) System.out.println("RotoTranslationLocal=null");
		else {
			System.out.println("RotationLocal:");
			Matrix.dumpMatrix(rotoTranslationLocal.getRotationMatrix(),"0.0");
			System.out.println("TranslationLocal:");
			Matrix.dumpVector(rotoTranslationLocal.getTranslation(),"0.0");
		}
		if (rotoTranslationWorld == null) System.out.println("RotoTranslationWorld=null");
		else {
			System.out.println("RotationWorld:");
			Matrix.dumpMatrix(rotoTranslationWorld.getRotationMatrix(),"0.0");
			System.out.println("TranslationWorld:");
			Matrix.dumpVector(rotoTranslationWorld.getTranslation(),"0.0");
		}

    }

	// visualization only

	/**
	 * Displays the local roto-translation symbolic if it is the abstraction of an euler rotation or translation.
	 * Always displays (euler-rotation, translation), not only the first existing. The default if it does not fit
	 * the euler or translation symbolical variant is the actual setting of the euler angles and the translation.
	 */
	public String rotoTranslationLocalSymbolic() {
		StringBuffer string = new StringBuffer();

		// Types 0 and 1 print only the variable name with the other components as 0, never the
		// current numbers; any other type falls through to the numeric output.
		switch(rotoTranslationLocalSymbolicType) {
			case 0:
				string.append("Euler=(");
				string.append("0, 0, angle("+rotoTranslationLocalSymbolicVariable+")");
				string.append(")");
				return string.toString();
			case 1:
				string.append("Trans=(");
				string.append("length("+rotoTranslationLocalSymbolicVariable+"), 0, 0");
				string.append(")");
				return string.toString();
			default: {
				double[] translation = rotoTranslationLocal.getTranslation();
				double[] roationAngles = rotoTranslationLocal.getEulerAngles();
				// The 1e-10 magnitude threshold treats a near-zero angle vector as no rotation;
				// angles (0, 0, PI/2) are converted to degrees and printed as Euler=(0°, 0°, 90°).
				if (Matrix.magnitude(roationAngles) > 1e-10)  {
					string.append("Euler=(");
					string.append(
							Matrix.double2String(
							roationAngles[0] * 180 / Math.PI, "0.##")+ "\u00B0, " +
							Matrix.double2String(
									roationAngles[1] * 180 / Math.PI, "0.##")+ "\u00B0, " +
							Matrix.double2String(
									roationAngles[2] * 180 / Math.PI, "0.##") + "\u00B0"
					);
					string.append(")");
				}

				if (Matrix.magnitude(translation) > 1e-10) {
					// The separator is written only if the Euler part came first.
					if (string.length() > 0) string.append(", ");
					string.append("Trans=(");
					string.append(
							Matrix.double2String(
							translation[0], "0.##")+ ", " +
							Matrix.double2String(
							translation[1], "0.##") + ", " +
							Matrix.double2String(
							translation[2], "0.##")
					);
					string.append(")");
				}
				// Neither part written means the local pose is the identity.
				if (string.length() == 0) string.append("null-rt");
				if (getFixSidePart() instanceof PassiveElement)
					string.append(" (passive element, only current values)");
				return string.toString();
			}
		}
	}

	/**
	 * Defines the local roto-translation symbolic as the abstraction of an euler rotation (type 0)
	 * or a translation (type 1) by the given variable.
	 */
	public void defineTranslationLocalSymbolicVariable(int type, String variable, double rotoTranslationLocalSymbolicValue) {
		// Only 0 and 1 are accepted, so the numeric branch of rotoTranslationLocalSymbolic is
		// reached only while the type still holds its initial -1.
		if (type < 0 || type > 1)
			throw new IllegalArgumentException("type must be 0 or 1 but is " + type);
		this.rotoTranslationLocalSymbolicType = type;
		this.rotoTranslationLocalSymbolicVariable = variable;
		this.rotoTranslationLocalSymbolicValue = rotoTranslationLocalSymbolicValue;
	}


}
