package kin.dyn;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import kin.model.TouchPointModel;
import kin.model.TouchSegmentModel;

/**
 * Skin segment with numberOfTouches touch points spread along the local translation of its
 * connection point.
 */
public class TouchSegment extends Component implements TailSidePart, FixSidePart, Touchable
{  
//=======  Fields ================================================================================    
 
    /** Connection points of this component 
     * (TODO: either make array at other places work or make it normal variable) */
    private ConnectionPoint connectionPoint; 
    
    /** number of touches on this skin area */
    private int numberOfTouches;
    
    /** touch points */
    private TouchPoint[] touchPoints;
    
//=======  Constructors ==========================================================================    
    
    public TouchSegment(TouchSegmentModel aTouchSegmentModel, 
            ConnectionPoint aConnectionPoint)
    {
        super(aTouchSegmentModel);

        connectionPoint=aConnectionPoint;
        // Registers this segment as the fix side of its connection point.
        connectionPoint.setFixSidePart(this);
        numberOfTouches=aTouchSegmentModel.getNumberOfTouches();
        
        // Each touch point gets a fresh TouchPointModel of its own, not one taken from the segment
        // model.
        touchPoints=new TouchPoint[numberOfTouches];
        for (int i=0;i<numberOfTouches;i++) 
        {
            TouchPointModel tp=new TouchPointModel();
            touchPoints[i]=new TouchPoint(tp);
        }        
    }

    /** Copy constructor.
     * Everything is replicated, except rotoTranslations.
     * @param other other touchsegment  
     */
    public TouchSegment(TouchSegment other)
    {
        super(other);
        
        connectionPoint=new ConnectionPoint(other.connectionPoint);
        connectionPoint.setFixSidePart(this);
        numberOfTouches=other.numberOfTouches;
        touchPoints=new TouchPoint[numberOfTouches];
        for (int i=0;i<numberOfTouches;i++)
            touchPoints[i]=new TouchPoint(other.touchPoints[i]);
    }
    

    /** Sets a new body and associated body local frames. */
    protected void setBody(Body aBody)
    {
        super.setBody(aBody);
        
        //recursive body sets here
        if (touchPoints!=null)
        {
            // Touch points share the segment's body so that their body-local frames refer to the
            // same body.
            for (TouchPoint touchPoint : touchPoints) 
                touchPoint.setBody(aBody);
        }
    }  
    
    /** Creates a new deep copy of this. 
     * This also replicates the umbrella class so that attached components are deeply 
     * copied correctly too.<br>
     *  @returns the clone
     */     
    protected Component cloneComponent()
    {
        return new TouchSegment(this);
    }
        
//=======  Methods ================================================================================

    ///////////////////////// Interface FixSidePart /////////////////////////

    /** Get connection points. 
     * @return connection points */
    public ConnectionPoint[] getConnectionPoints()
    {
        ConnectionPoint[] res = new ConnectionPoint[1];
        res[0]=connectionPoint;
        return res;
    } 
    
    ///////////////////////// Interface Touchable ///////////////////////////
   
    /** Return touch points. */
    public TouchPoint[] touchPoints()
    {                              
        return touchPoints;        
    }    
    
    /** Call this method directly after setting the positions of the touch point. 
     *  It automatically updates the speed vectors. */
    public void updateTouchPointPositions()
    {
        double[] segmentTranslation;       
        segmentTranslation=
                connectionPoint.getRotoTranslationLocal().getTranslation();
                
        for (int i=0;i<numberOfTouches;i++)
        {
            TouchPoint tp=touchPoints[i];        
            // Touch point i sits at fraction i/numberOfTouches of the segment translation. With 4
            // touches the fractions are 0, 0.25, 0.5 and 0.75, so the first point is at the
            // segment origin. With 0 touches the loop does not run.
            RotoTranslation rt=RotoTranslation.create(
                    Matrix.multiply(segmentTranslation, 1.0*i/numberOfTouches)); 
            
            // World and body-local poses are built from the same offset. The speed update below
            // reads the world position, so it must come after this.
            tp.setRotoTranslationWorld(RotoTranslation.create(rt,getRotoTranslationWorld()));
            tp.setRotoTranslationBodylocal(
                    RotoTranslation.create(rt,getRotoTranslationBodylocal()));

            //get speed 
            tp.updateTouchPointSpeed();
        }
    }
    
}
