package kin.dyn;

import basics.math.Matrix;

import kin.model.TouchPointModel;

/**
 * Single-point Touchable that reports itself as its only touch point. Its speed is taken by finite
 * differences of world positions between successive speed updates.
 */
public class TouchPoint extends Component implements TailSidePart, Touchable
{
//=======  Fields ================================================================================    
 
    private TouchPointModel touchPointModel;
    
    /** to estimate speed */
    private double[] lastPos = null; 
    
    /**
     * Stays null until updateTouchPointSpeed has run once, so getSpeedVector returns null before
     * that.
     */
    private double[] speedVector = null; 

//=======  Constructors ==========================================================================    
    
    public TouchPoint(TouchPointModel aTouchPointModel)
    {
        super(aTouchPointModel);
        touchPointModel=aTouchPointModel;
    }

    /** Copy constructor.
     * Everything is replicated, except rotoTranslations.
     * @param other other touch point  
     */
    public TouchPoint(TouchPoint other)
    {
        super(other);
        
        // The model is shared with the original. lastPos and speedVector are not copied, so the
        // copy's first speed update gives a zero vector.
        this.touchPointModel=other.touchPointModel;
    }    
    
    /** Creates a new deep copy of this. 
     * This also replicates the umbrella class so that attached components are deeply 
     * copied correctly too.<br>
     *  @returns the clone
     */     
    protected Component cloneComponent()
    {
        return new TouchPoint(this);
    }
        
//=======  Methods ================================================================================

    /** returns touch point id */
    public int getTouchPointID()
    {
        return touchPointModel.getTouchPointID();
    }    
    
    /** Dumps all relevant properties of this component to the terminal.*/
    public void dump()
    {
        super.dump();
    }
    
    ///////////////////////// Interface Touchable ///////////////////////////
    
    /** Return touch points. 
     * @return touch points*/
    public TouchPoint[] touchPoints()
    {
        TouchPoint[] res=new TouchPoint[1];
        res[0]=this;
        return res;
    }

    /** Call this method directly after setting the positions of the touch points. 
     *  Updates the speed vectors. */
    public void updateTouchPointPositions()
    {
        updateTouchPointSpeed();
    }
    
    /** Call this method directly after setting positions of all many touch points 
     *  to update speeds 
     *  
     *  Should be called in updateTouchPointPositions().*/
    public void updateTouchPointSpeed()
    {

        //use finite differences if may use
        double[] p=getPositionWorld();
        
        // The first update has no previous position to difference against, so the speed is set to
        // zero.
        if (lastPos==null)
        {
            speedVector=new double[3];
            speedVector[0]=0;speedVector[1]=0;speedVector[2]=0;
        }
        else
        {
            // Speed is displacement per update call, not per unit of time. For example, positions
            // (0,0,0) then (1,2,0) give (1,2,0) however much time passed.
            speedVector=Matrix.sub(p,lastPos);
        }
    
        //store last positions for computing speed by finite differences 
        lastPos=p;  
    }
    
    /** Returns idealised speed of that touch point 
     * (doesn't take relatives movements of touch point to skin surface into account) */
    public double[] getSpeedVector()
    {
        return speedVector;
    }
    
}
