package kin.model;

import kin.dyn.Component;

/**
 * Model/joiner components are factories to create
 * these components.
 */
public abstract class ComponentModel {

	/**
	 * The location to which this component is connected
	 * (null for body parts)
	 */
	private FixSidePartModel fixSidePartModel = null;
	
	/**
	 * The description of this component as displayed by the user
	 * interface, or null if not set
	 */
	private String description = null;

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the description or, if not set, a description
	 *     derived from the class name
	 */
	public String getDescription() {
		if (description != null) return description;
		String name = this.getClass().getSimpleName();
		// Strips a trailing "Model", 5 characters, e.g. LinearMotorModel gives LinearMotor.
		if (name.endsWith("Model")) name = name.substring(0, name.length() - 5);
		return name;
	}

	/**
	 * Set the fix-side part model. May be done just once.
	 * 
	 * @param fixSidePartModel
	 */
	public void setFixSidePartModel(FixSidePartModel fixSidePartModel) {
		// Setting the same model again is accepted. A different model, including null once a model
		// is set, throws.
		if ((this.fixSidePartModel != null) && (this.fixSidePartModel != fixSidePartModel)) throw new IllegalArgumentException("FixSidePartModel already set");
		this.fixSidePartModel = fixSidePartModel;
	}

	/**
	 * @return The model to which this model's component is connected
	 */
	public FixSidePartModel getFixSidePartModel() {
		return fixSidePartModel;
	}

	/**
	 * @return A list of all connection points that this component model offers, or an empty list
	 *     if no connection points are offered. Default implementation returns an empty list.
	 */
	public ConnectionPointModel[] getConnectionPointModels() {
		// A new empty array is returned on each call.
		return new ConnectionPointModel[0];
	}

	/**
	 * @return A new dynamic component that belongs to this model
	 */
	public abstract Component createDynamicComponent();

	
	/**
	 * Create clone of component but without any connections so that it can be
	 * added to another model collection.
	 * 
	 * @return A copy of this model, without fix- or tail-side part references.
	 */
	public abstract ComponentModel createCopy();
	
	
	/**
	 * Convenience method that builds a tail-chain.
	 * 
	 * @param components The first component is the only one without a fix-side part,
	 *     the last one is the only one without a tail side part, 
	 *     all others have both.
	 * @return The first entry in the list for further processing.
	 */
	public static ComponentModel createTailChain(ComponentModel ... components) {
		if (components.length < 1) throw new IllegalArgumentException("A tail chain must have at least one component");
		for (int i = 0; i < components.length; i++) {
			// Each component after the first is linked back to its predecessor, so the predecessor
			// must implement FixSidePartModel.
			if (i > 0)
				components[i].setFixSidePartModel((FixSidePartModel)components[i - 1]);
			if (i < components.length - 1) {
				// Every component except the last needs exactly one connection point. That point
				// receives the next component, which must implement TailSidePartModel.
				if (components[i].getConnectionPointModels().length != 1) throw new IllegalArgumentException("Component " + i + " of class " + components[i].getClass().getName() + " must have exacly 1 connection point");
				components[i].getConnectionPointModels()[0].setTailSidePartModel((TailSidePartModel)components[i + 1]);
			}
			// Runs after component i's own tail is linked, so it fails only if a point is still
			// empty, e.g. on the last component if it has any connection point.
			components[i].checkTailsComplete();
		}
		return components[0];
	}

	/**
	 * Check whether every connection point of this component exists and has a tail-side part
	 * 
	 * @throws IllegalArgumentException If a connection is missing
	 */
	private void checkTailsComplete() {
		for (int i = 0; i < getConnectionPointModels().length; i++) {
			ConnectionPointModel point = getConnectionPointModels()[i];
			if (point == null) throw new IllegalArgumentException("Connection point " + i + " of model " + this.getClass().getName() + " is null");
			if (point.getTailSidePartModel() == null) throw new IllegalArgumentException("Tail-side part " + i + " of model " + this.getClass().getName() + " is null");
		}
	}

}
