/*
 * Describes a passive closed-chain element whose starting pose is a pure rotation set by one
 * XY-plane angle; the angle is kept so createCopy can rebuild an equal model, and
 * createDynamicComponent turns the inherited connection point into the runtime element.
 */
package kin.model.closed;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.closed.AxisRotationPassiveElement;
import kin.model.ComponentModel;

public class AxisRotationPassiveElementModel extends PassiveElementModel {
	/**
	 * Element starting pose angle on XY plane
	 */
	private double initialAngXY;
	
	public AxisRotationPassiveElementModel(double initialAngXY) {
		// Only the angle's sine and cosine reach the matrix, and the zero translation leaves the
		// origin in place.
		super(RotoTranslation.create(Matrix.rotationMatrix3DZ(Math.sin(initialAngXY), Math.cos(initialAngXY)), new double[] {0, 0, 0}));
		
		this.initialAngXY = initialAngXY;
	}
	
	// required overrides
	@Override
	public Component createDynamicComponent() {
		return new AxisRotationPassiveElement(this, new ConnectionPoint(connectionPointModel.getRotoTranslation(), connectionPointModel.getTailSidePartModel()));
	}
	
	@Override
	public ComponentModel createCopy() {
		// The copy gets its own new connection point and starts with no closed chain and no
		// passive ID.
		return new AxisRotationPassiveElementModel(initialAngXY);
	}
	// end of required overrides
}
