package kin.dyn.closed;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.model.closed.AxisRotationPassiveElementModel;

import robotinterface.passives.AxisRotationPassive;

/** Represents passive element of closed chain: rotation around 3rd axis (in yaw direction) 
 *  
 *  Important to set connection points when using this class. */
public class AxisRotationPassiveElement extends PassiveElement implements AxisRotationPassive
{ 
//=======  Constructors ==========================================================================    

    public AxisRotationPassiveElement(AxisRotationPassiveElementModel aModel, 
            ConnectionPoint aConnectionPoint)
    {
        super(aModel,aConnectionPoint);        
    }

    /** Copy constructor.
     * Everything is replicated, except rotoTranslations.
     * @param other other  
     */
    public AxisRotationPassiveElement(AxisRotationPassiveElement other)
    {
        super(other);
        // The copy gets its own connection point, registered with this element as fix side, so
        // changing the copy's rotation leaves the original untouched.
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
        return new AxisRotationPassiveElement(this);
    } 
    
//=======  Methods ================================================================================

    ///////////////////////// Interface FixSidePart /////////////////////////

    /** Get connection points. 
     * @return connection points */
    public ConnectionPoint[] getConnectionPoints()
    {
        // A passive element has exactly one connection point, wrapped in a one-element array.
        ConnectionPoint[] res = new ConnectionPoint[1];
        res[0]=connectionPoint;
        return res;
    } 
    
    ///////////////////////// Interface AxisRotationPassive /////////////////////////

    /** Get angle of rotation. */
    public double getAngle()
    {
        ConnectionPoint cp=connectionPoint;
        // Only the third Euler angle of the connection point's local rotation is read. The other
        // two angles are ignored.
        return cp.getRotoTranslationLocal().
                getEulerAngles()[2];
    }    

}
