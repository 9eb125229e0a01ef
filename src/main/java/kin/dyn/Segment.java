package kin.dyn;

import kin.model.SegmentModel;

/**
 * A segment component connects to both sides
 * 
 */
public class Segment extends Component implements TailSidePart, FixSidePart {

	// this segment's connection point
	private ConnectionPoint connectionPoint;
	
	/**
	 * Registers this segment as the fix side of the given connection point.
	 */
	public Segment(SegmentModel segmentModel, ConnectionPoint aConnectionPoint) {
		super(segmentModel);
		this.connectionPoint = aConnectionPoint;
		connectionPoint.setFixSidePart(this);
	}


    /** Copy constructor */
   public Segment(Segment aSegment) {
      super(aSegment);
      // The copy builds its own ConnectionPoint and claims it, so the source keeps ownership of
      // its point.
      this.connectionPoint = new ConnectionPoint(aSegment.connectionPoint);
      connectionPoint.setFixSidePart(this);
   }

	  
	@Override
	protected Component cloneComponent() {
		return new Segment(this);
	}
	
	
	/** a segment has one connection point */
	@Override
    public ConnectionPoint[] getConnectionPoints() {
		// A new one-element array each call.
		return new ConnectionPoint[] {connectionPoint};
	}

	
	
}
