package kin.dyn.closed;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.model.closed.FullRotationPassiveElementModel;

import robotinterface.passives.FullRotationPassive;

/** Represents passive element of closed chain: free rotation in all directions (ball joint) 
 *  
 *  Important to set connection points when using this class. */
public class FullRotationPassiveElement extends PassiveElement implements FullRotationPassive
{ 
//=======  Constructors ==========================================================================    

    public FullRotationPassiveElement(FullRotationPassiveElementModel aModel, 
            ConnectionPoint aConnectionPoint)
    {
        super(aModel,aConnectionPoint);        
    }

    /** Copy constructor.
     * Everything is replicated, except rotoTranslations.
     * @param other other  
     */
    public FullRotationPassiveElement(FullRotationPassiveElement other)
    {
        super(other);
        // The copy gets its own connection point, registered with this element as fix side, so the
        // two do not share rotation state.
        connectionPoint=new ConnectionPoint(other.connectionPoint);
        connectionPoint.setFixSidePart(this);
    }    
 
    /** Creates a new deep copy of this. 
     * This also replicates the umbrella class so that attached components are deeply 
     * copied correctly too.<br>
     *  @returns the clone
     */     
    protected Component cloneComponent()
    {
        return new FullRotationPassiveElement(this);
    }
    
//=======  Methods ================================================================================

    ///////////////////////// Interface FixSidePart /////////////////////////

    /** Get connection points. 
     * @return connection points */
    public ConnectionPoint[] getConnectionPoints()
    {
        // A passive element has exactly one connection point, returned in a one-element array.
        ConnectionPoint[] res = new ConnectionPoint[1];
        res[0]=connectionPoint;
        return res;
    } 
    
    ///////////////////////// Interface FullRotationPassive /////////////////////////

    /** Get rotation matrix. */
    public double[][] getRotation()
    {
        ConnectionPoint cp=connectionPoint;
        // The whole local rotation matrix of the connection point is the result, since a ball
        // joint allows rotation about every axis.
        return cp.getRotoTranslationLocal().
                getRotationMatrix();
    }    

}
