package kin.dyn.closed;

import basics.math.Matrix;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.model.closed.LinearPassiveElementModel;

import robotinterface.passives.LinearPassive;

/** Represents passive element of closed chain: linearly attached to a sphere(!) head.
 *  Linear element can be derived from given directed connection point as positional part 
 *  of transformation matrix
 *  
 *  Important to set connection points when using this Class. */
public class LinearPassiveElement extends PassiveElement implements LinearPassive
{ 
//=======  Constructors ==========================================================================    

    public LinearPassiveElement(LinearPassiveElementModel aModel, 
            ConnectionPoint aConnectionPoint)
    {
        super(aModel,aConnectionPoint);        
    }

    /** Copy constructor.
     * Everything is replicated, except rotoTranslations.
     * @param other other  
     */
    public LinearPassiveElement(LinearPassiveElement other)
    {
        super(other);
        // The copy gets its own connection point, registered with this element as fix side, so a
        // length set on the copy does not reach the original.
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
        return new LinearPassiveElement(this);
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
    
    ///////////////////////// Interface LinearPassive /////////////////////////

    /** Get length. */
    public double getLength()
    {
        ConnectionPoint cp=connectionPoint;
        // Length is the magnitude of the local translation regardless of direction. For example,
        // (3,4,0) gives 5. ClosedChain writes (len,0,0), which reads back as len.
        return Matrix.magnitude(cp.getRotoTranslationLocal().getTranslation());
    }   
}
