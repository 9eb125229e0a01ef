/*
 * A component with two or more connection points, each registered with this connector as its fix
 * side. The copy constructor builds a fresh ConnectionPoint from each of the original's and
 * registers the copy as its fix side.
 */
package kin.dyn;

import kin.model.TConnectorModel;

/**
 * A connector component with at least two connection points
 * 
 */
public class TConnector extends Component implements TailSidePart, FixSidePart {

	// this TConnector's connection points
	private ConnectionPoint[] connectionPoints;
	
	public TConnector(TConnectorModel tConnectorModel, ConnectionPoint... connectionPoints ) {
		super(tConnectorModel);
		// Fewer than two points, including none, is rejected before any point is registered.
		if (connectionPoints.length < 2)
			throw new IllegalArgumentException("TConnector required at least 2 connection points");
		// A new array is filled, but it holds the same ConnectionPoint objects the caller passed
		// in.
		this.connectionPoints = new ConnectionPoint[connectionPoints.length];
		for (int i = 0; i < connectionPoints.length; i++) {
			this.connectionPoints[i] = connectionPoints[i];
			connectionPoints[i].setFixSidePart(this);
		}
	}

    /** Copy constructor */
    public TConnector(TConnector aTConnector) {
        super(aTConnector);
        this.connectionPoints = new ConnectionPoint[aTConnector.connectionPoints.length];
        for (int i = 0; i < aTConnector.connectionPoints.length; i++) {
            // Each copied point is registered with the copy, so the original's points keep
            // pointing to the original connector.
            this.connectionPoints[i] = new ConnectionPoint(aTConnector.connectionPoints[i]);
            connectionPoints[i].setFixSidePart(this);
        }
    }

	  
	@Override
	protected TConnector cloneComponent() {
		return new TConnector(this);
	}
	
	
	/** a TConnector provides all of its connection points */
	@Override
    public ConnectionPoint[] getConnectionPoints() {
		return connectionPoints;
	}

	
	
}
