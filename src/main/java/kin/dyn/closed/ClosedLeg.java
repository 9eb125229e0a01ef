package kin.dyn.closed;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;

/** Sub substructure of passiveElements */
public class ClosedLeg
{
    /** passives of the leg. might be null if unrestricted rotation takes place */
    public PassiveElement[] passiveElements;
        
    /** unifying coach for all legs */
    public Component unifyingElement;
    
    /** connection point of unifyingElement to which this leg is connected
        TODO: remove after finishing merging */
    public int unifyingConnectionPointNo;
    
    /** connection point of unifyingCoach to which this leg is connected */
    public ConnectionPoint cp;    
}
