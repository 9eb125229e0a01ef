package kin.model.closed;

import kin.model.BodyModel;
import kin.model.ComponentModel;

/**
 * One leg of a closed chain: a unifying element plus zero, one or two passive elements lying on
 * its fix side. The type comes from the element classes.
 */
public class ClosedLegModel {
	/**
	 * The leg with no auxiliary element. 
	 */
	public static final int NO_PASSIVE 			= 1;
	/**
	 * The leg with a full rotation connection. 
	 */
	public static final int FULLROT		 		= 2;
	/**
	 * The leg with an axial rotation connection. 
	 */
	public static final int AXISROT				= 3;
	/**
	 * The leg with a linear connection. 
	 */
	public static final int LINEAR 				= 4;
	/**
	 * The leg with a combined full rotation &amp; linear connection (with the leg). 
	 */
	public static final int FULLROT_LINEAR 		= 5;
	/**
	 * The leg with a combined axial rotation &amp; linear connection (with the leg). 
	 */
	public static final int AXISROT_LINEAR 		= 6;

	/**
	 * Indexed by the type constants. Slot 0 stays null because the constants start at 1.
	 */
	private String[] TYPE_STR = {null, "NO_PASSIVE", "FULLROT", "AXISROT", "LINEAR", "FULLROT_LINEAR", "AXISROT_LINEAR"};
	
	private int type = -1;
	
	/**
	 * pick the model that serves as a unifying component (a kind of mount for additional passive elements of the chain)
	 */
	private ComponentModel unifyingElement;
	/**
	 * connectionPointNo of the unifyingElement which serves as an anchor of the passive element(s); default is 0
	 */
	private int connectionPointNo;
	/**
	 * the passive element(s) of the leg
	 */
	private PassiveElementModel[] passiveElements;

	public ClosedLegModel(ComponentModel unifyingElement) {
		// Anchors on connection point 0.
		init0(unifyingElement, 0);
	}

	public ClosedLegModel(ComponentModel unifyingElement, int connectionPointNo) {
		init0(unifyingElement, connectionPointNo);
	}

	private void init0(ComponentModel unifyingElement, int connectionPointNo) {
		this.unifyingElement = unifyingElement;
		this.connectionPointNo = connectionPointNo;
		
		// With no passive elements, checkChain has nothing to walk and always passes.
		type = NO_PASSIVE;
		passiveElements = new PassiveElementModel[0];
		
		checkChain();
	}
	
	public ClosedLegModel(PassiveElementModel passiveElement, ComponentModel unifyingElement) {
		init1(passiveElement, unifyingElement, 0);
	}

	public ClosedLegModel(PassiveElementModel passiveElement, ComponentModel unifyingElement, int connectionPointNo) {
		init1(passiveElement, unifyingElement, connectionPointNo);
	}

	/**
	 * The three single-element classes are the only ones accepted. For a null element, instanceof
	 * fails and the getClass call in the message throws a NullPointerException.
	 */
	private void init1(PassiveElementModel passiveElement, ComponentModel unifyingElement, int connectionPointNo) {
		// determine leg type
		if (passiveElement instanceof FullRotationPassiveElementModel) {
			type = FULLROT;
		}
		else if (passiveElement instanceof LinearPassiveElementModel) {
			type = LINEAR;
		}
		else if (passiveElement instanceof AxisRotationPassiveElementModel) {
			type = AXISROT;
		}
		else {
			throw new IllegalArgumentException("Cannot find a closed chain leg type with single passive element of class " + passiveElement.getClass().getName());
		}
		
		this.unifyingElement = unifyingElement;
		this.connectionPointNo = connectionPointNo;
		passiveElements = new PassiveElementModel[] {passiveElement};
		
		checkChain();
	}

	public ClosedLegModel(PassiveElementModel passiveElement0, PassiveElementModel passiveElement1, ComponentModel unifyingElement) {
		init2(passiveElement0, passiveElement1, unifyingElement, 0);
	}

	public ClosedLegModel(PassiveElementModel passiveElement0, PassiveElementModel passiveElement1, ComponentModel unifyingElement, int connectionPointNo) {
		init2(passiveElement0, passiveElement1, unifyingElement, connectionPointNo);
	}

	/**
	 * Order matters: the rotation element must come first and the linear one second. Swapped
	 * arguments throw.
	 */
	private void init2(PassiveElementModel passiveElement0, PassiveElementModel passiveElement1, ComponentModel unifyingElement, int connectionPointNo) {
		// determine leg type
		if (passiveElement0 instanceof FullRotationPassiveElementModel && passiveElement1 instanceof LinearPassiveElementModel) {
			type = FULLROT_LINEAR;
		}
		else if (passiveElement0 instanceof AxisRotationPassiveElementModel && passiveElement1 instanceof LinearPassiveElementModel) {
			type = AXISROT_LINEAR;
		}
		else {
			throw new IllegalArgumentException("Cannot find a closed chain leg type with two passive elements of classes " + passiveElement0.getClass().getName() + " and " + passiveElement1.getClass().getName());
		}
		
		this.unifyingElement = unifyingElement;
		this.connectionPointNo = connectionPointNo;
		passiveElements = new PassiveElementModel[] {passiveElement0, passiveElement1};
		
		checkChain();
	}

	/**
	 * Walks from the unifying element toward the fix side. The last array element must be met
	 * first, and earlier ones further toward the body. Reaching a BodyModel before all are found
	 * throws. The walk resumes where the last match stopped, and the unifying element itself can
	 * match.
	 */
	private void checkChain() {
		// reversal; the given order of the elements of this.passiveElements is assumed
		ComponentModel cm = unifyingElement;
		for (int i = passiveElements.length - 1; i >= 0; i--) {
			PassiveElementModel passiveElementModel = passiveElements[i];
			while (true) {
				if (cm instanceof BodyModel) {
					throw new IllegalArgumentException("Fix-side chain from unifying element does not contain the given passive element");
				}
				if (cm == passiveElementModel) {
					break;
				}
				cm = (ComponentModel) cm.getFixSidePartModel();
			}
		}
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Return a string representing current leg type.
	 * If unknown leg type, returns "#""&lt;number&gt;".
	 */
	public String typeStr() {
		// Guards the table lookup. The unset value -1, or anything outside 1..6, yields "#n", e.g.
		// "#-1".
		if (this.type >= NO_PASSIVE && this.type < TYPE_STR.length) {
			return TYPE_STR[this.type];
		}
		return "#" + this.type;
	}
	
	public ComponentModel getUnifyingElement() {
		return unifyingElement;
	}

	public int getConnectionPointNo() {
		return connectionPointNo;
	}
	
	/**
	 * Returns the internal array itself, so writes by a caller change this leg.
	 */
	public PassiveElementModel[] getPassiveElements() {
		return passiveElements;
	}
}
