package kin.model.closed;

import basics.math.rot.RotoTranslation;

import kin.model.ComponentModel;
import kin.model.ConnectionPointModel;
import kin.model.FixSidePartModel;
import kin.model.TailSidePartModel;

/**
 * Internal component of a closed kinematic chain. 
 * Applicable on closed chains only.
 */
public abstract class PassiveElementModel extends ComponentModel implements TailSidePartModel, FixSidePartModel {
	/**
	 * ID of a passive element; can be set only once
	 */
	private int passiveID = -1;
	
	/**
	 * Underlying ConnectionPointModel instance.
	 * Its RotoTranslation is given by the constructor parameter.
	 */
	protected ConnectionPointModel connectionPointModel;
	
	private ClosedChainModel		closedChainModel = null;

	public PassiveElementModel(RotoTranslation rotoTransform) {
		super();
		// Every passive element has exactly this one connection point, fixed at construction.
		this.connectionPointModel = new ConnectionPointModel(this, rotoTransform);
	}

	public ClosedChainModel getClosedChainModel() {
		return closedChainModel;
	}
	
	// interface implementations
	@Override
	public ConnectionPointModel[] getConnectionPointModels() {
		// A new array on each call, always holding the same single model.
		return new ConnectionPointModel[] {connectionPointModel};
	}

	// closed kinematic chain methods
	public void assignClosedChain(ClosedChainModel closedChainModel) {
		// Each element may join only one chain. ClosedChainModel calls this for every leg element.
		if (this.closedChainModel != null) {
			throw new IllegalArgumentException("Passive element must not belong to multiple closed chains");
		}
		this.closedChainModel = closedChainModel;
	}

	public void setPassiveID(int passiveID) {
		if (passiveID < 0) {
			// Zero is accepted. Only negative values are rejected.
			throw new IllegalArgumentException("passiveID must be >0");
		}
		// -1 marks "unset", so any later call fails once an ID of 0 or more is stored.
		if (this.passiveID >= 0) {
			throw new RuntimeException("passiveID can only be set once");
		}
		this.passiveID = passiveID;
	}
	
	public int getPassiveID() {
		return passiveID;
	}
}
