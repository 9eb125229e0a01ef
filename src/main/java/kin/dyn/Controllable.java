package kin.dyn;

/**
 * Component controllable through a controller
 */
public interface Controllable {

	/**
	 * Sets the corresponding control value, should only be called by 
	 * a controller implementing control phases
	 */
	public void setControllableValue(double controlValue);

}
