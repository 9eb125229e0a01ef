/*
 * Builds the root of a component-model tree: each six-element geometry row becomes a connection
 * point owned by this body and linked both ways with the tail component at the same index.
 * createDynamicComponent turns these points into runtime ConnectionPoints carrying the same
 * roto-translation and tail model, and wraps them in a Body. Closed chains are only collected for
 * later lookup, and copying is refused.
 */
package kin.model;

import java.util.ArrayList;

import kin.dyn.Body;
import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.model.closed.ClosedChainModel;

/**
 * Models the main body of a robot.
 */
public class BodyModel
extends ComponentModel
implements FixSidePartModel {
	
	private ConnectionPointModel[] connectionPointModels;
	private ComponentModel[] tailComponentModel;
	private ArrayList<ClosedChainModel> closedChains = new ArrayList<ClosedChainModel>();

	/**
	 * 
	 * @param connectionPoints A list of array to describe the connection points. 
	 *     Each array entry must contain 6 elements as specified by 
	 *     RotoTranslation.
	 * @param tailComponentModel
	 */
	public BodyModel(double[][] connectionPoints, ComponentModel[] tailComponentModel) {
		// At least one connection point is required, and row i pairs with tail component i.
		if (connectionPoints.length == 0) throw new IllegalArgumentException("List of connection points must have at least one entry");
		if (connectionPoints.length != tailComponentModel.length) throw new IllegalArgumentException("List of connection points and list of tail components must be equal");
		this.tailComponentModel = tailComponentModel;
		connectionPointModels = new ConnectionPointModel[connectionPoints.length];
		for (int i = 0; i < connectionPoints.length; i++) {
			if (connectionPoints[i].length != 6) throw new IllegalArgumentException("Connection point geometry " + i + " must have 6 array elements");
			// Row order is translation x, y, z, then rotation x, y, z.
			connectionPointModels[i] = new ConnectionPointModel(this, connectionPoints[i][0], connectionPoints[i][1], connectionPoints[i][2], connectionPoints[i][3], connectionPoints[i][4], connectionPoints[i][5]);
			// The cast fails for a component that is not a tail-side part, and setFixSidePartModel
			// rejects a component already attached to another parent.
			connectionPointModels[i].setTailSidePartModel((TailSidePartModel)tailComponentModel[i]);
			tailComponentModel[i].setFixSidePartModel(this);
		}
	}
	
	public void addClosedChain(ClosedChainModel chain) {
		closedChains.add(chain);
	}

	/**
	 * 
	 * @return A list of all closed chains that are maintained by this body.
	 */
	public ArrayList<ClosedChainModel> getClosedChains() {
		// The live list is returned, so additions made by the caller change this body's chains.
		return closedChains;
	}

	@Override
	public ConnectionPointModel[] getConnectionPointModels() {
		return connectionPointModels;
	}

	@Override
	public Component createDynamicComponent() {
		ConnectionPoint[] connectionPoints = new ConnectionPoint[connectionPointModels.length];
		for (int i = 0; i < connectionPointModels.length; i++)
			connectionPoints[i] = new ConnectionPoint(connectionPointModels[i].getRotoTranslation(), connectionPointModels[i].getTailSidePartModel());
		return new Body(this, connectionPoints);
	}

	@Override
	public ComponentModel createCopy() {
		throw new UnsupportedOperationException("Body cannot be copied");
	}

}
