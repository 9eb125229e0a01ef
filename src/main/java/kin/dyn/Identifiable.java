package kin.dyn;

/**
 * Component identified by an ID
 */
public interface Identifiable {

	/**
	 * The ID must be unique within its subclass
	 */
	public int getID();

}
