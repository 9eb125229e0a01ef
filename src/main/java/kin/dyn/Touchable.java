package kin.dyn;

/** Interface for skin segments */
public interface Touchable
{
    /** Return touch points. 
     * @return touch points*/
    public TouchPoint[] touchPoints();
            
    /** Call this method directly after setting the positions of the touch points. 
     *  Updates the speed vectors. */
    public void updateTouchPointPositions();
}
