package kin.dyn.closed;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.FixSidePart;
import kin.dyn.Identifiable;
import kin.dyn.TailSidePart;
import kin.model.closed.PassiveElementModel;

public abstract class PassiveElement extends Component implements TailSidePart, FixSidePart, Identifiable {
	protected ConnectionPoint connectionPoint;

	/**
	 * Registers this element as the fix-side part of the given connection point, so
	 * aConnectionPoint must not be null.
	 */
	public PassiveElement(PassiveElementModel aModel, ConnectionPoint aConnectionPoint) {
		super(aModel);
		connectionPoint = aConnectionPoint;
		aConnectionPoint.setFixSidePart(this);
	}
	/**
	 * Copying leaves connectionPoint unset.
	 */
	public PassiveElement(PassiveElement other) {
		super(other);
	}

	@Override public int getID() {
		return ((PassiveElementModel)getModelComponent()).getPassiveID();
	}
}
