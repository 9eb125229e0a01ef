/*
 * Describes a passive closed-chain element that can rotate fully, its starting pose set by an
 * XY-plane and an XZ-plane angle with no translation. Both angles are kept so createCopy rebuilds
 * an equal model, and createDynamicComponent wraps the inherited connection point's pose and
 * tail-side part into the runtime element.
 */
package kin.model.closed;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.closed.FullRotationPassiveElement;
import kin.model.ComponentModel;

public class FullRotationPassiveElementModel extends PassiveElementModel {
	/**
	 * Element starting pose angle on XY plane
	 */
	private double initialAngXY;
	/**
	 * Element starting pose angle on XZ plane
	 */
	private double initialAngXZ;
	
	public FullRotationPassiveElementModel(double initialAngXY, double initialAngXZ) {
		// Each angle enters the matrix as a sine/cosine pair, the XY pair first and then the XZ
		// pair.
		super(RotoTranslation.create(Matrix.rotationMatrix3D(Math.sin(initialAngXY), Math.cos(initialAngXY), Math.sin(initialAngXZ), Math.cos(initialAngXZ)), new double[] {0, 0, 0}));

		this.initialAngXY = initialAngXY;
		this.initialAngXZ = initialAngXZ;
	}
	
	// required overrides
	@Override
	public Component createDynamicComponent() {
		return new FullRotationPassiveElement(this, new ConnectionPoint(connectionPointModel.getRotoTranslation(), connectionPointModel.getTailSidePartModel()));
	}
	
	@Override
	public ComponentModel createCopy() {
		return new FullRotationPassiveElementModel(initialAngXY, initialAngXZ);
	}
	// end of required overrides
}
