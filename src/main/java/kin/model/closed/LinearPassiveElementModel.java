/*
 * Describes a passive closed-chain element that starts as a pure shift along X by its initial
 * length; the length is kept so createCopy can rebuild an equal model, and createDynamicComponent
 * builds the runtime element from the inherited connection point.
 */
package kin.model.closed;

import basics.math.rot.RotoTranslation;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.closed.LinearPassiveElement;
import kin.model.ComponentModel;

public class LinearPassiveElementModel extends PassiveElementModel {
	/**
	 * Element initial length
	 */
	private double initialLength;
	
	public LinearPassiveElementModel(double initialLength) {
		// Only an offset is given, with no rotation; for example, length 2.5 gives the vector
		// (2.5, 0, 0).
		super(RotoTranslation.create(new double[] {initialLength, 0, 0}));
		
		this.initialLength = initialLength;
	}

	// required overrides
	@Override
	public Component createDynamicComponent() {
		return new LinearPassiveElement(this, new ConnectionPoint(connectionPointModel.getRotoTranslation(), connectionPointModel.getTailSidePartModel()));
	}
	
	@Override
	public ComponentModel createCopy() {
		return new LinearPassiveElementModel(initialLength);
	}
	// end of required overrides
	
}
