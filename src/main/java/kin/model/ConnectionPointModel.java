package kin.model;

import basics.math.rot.RotoTranslation;

/**
 * Each instance of this class is created by a ModelComponent to
 * provide information about a connection point between two ModelComponents.
 * 
 * @see kin.dyn.ConnectionPoint
 */
public final class ConnectionPointModel {
	
	/**
	 * The location of this point relative to the component's origin and rotation,
	 * or null if not set.
	 */
	private RotoTranslation rotoTranslation;

	/**
	 * The model that contains this connection point.
	 */
	private FixSidePartModel fixSidePartModel = null;
	
	/**
	 * The model of the component that is connected to this connection point,
	 * or null if this connection point has no tail component.
	 */
	private TailSidePartModel tailSidePartModel = null;

	/**
	 * A connection without offset and rotation (tail-side part is unknown as well)
	 * @param fixSidePartModel
	 */
	public ConnectionPointModel(FixSidePartModel fixSidePartModel) {
		// rotoTranslation stays null. createDynamicComponent in BodyModel and LinearMotorModel
		// passes that null on unchanged.
		this.fixSidePartModel = fixSidePartModel;
	}
	
	
	/**
	 * 
	 * @param fixSidePartModel
	 * @param rotoTranslation
	 */
	public ConnectionPointModel(FixSidePartModel fixSidePartModel, RotoTranslation rotoTranslation) {
		this.fixSidePartModel = fixSidePartModel;
		this.rotoTranslation = rotoTranslation;
	}
	
	
	/**
	 * 
	 * @param fixSidePartModel
	 * @param translationX
	 * @param translationY
	 * @param translationZ
	 * @param rotationX
	 * @param rotationY
	 * @param rotationZ
	 * @see RotoTranslation#create(double, double, double, double, double, double)
	 */
	public ConnectionPointModel(FixSidePartModel fixSidePartModel, double translationX, double translationY, double translationZ, double rotationX, double rotationY, double rotationZ) {
		this.fixSidePartModel = fixSidePartModel;
		// Translations come first, then rotations, in the order RotoTranslation.create takes them.
		rotoTranslation = RotoTranslation.create(translationX, translationY, translationZ, rotationX, rotationY, rotationZ);
	}


	/**
	 * Set the tail-side part model. May be done just once.
	 * 
	 * @param tailSidePartModel
	 */
	public void setTailSidePartModel(TailSidePartModel tailSidePartModel) {
		// Setting the same model again passes. A different model, or null after one was set,
		// throws.
		if ((this.tailSidePartModel != null) && (this.tailSidePartModel != tailSidePartModel)) throw new IllegalArgumentException("TailSidePartModel already set");
		this.tailSidePartModel = tailSidePartModel;
	}

	
	/**
	 * @return The model of the component connected to this point, or null if no component is connected
	 */
	public TailSidePartModel getTailSidePartModel() {
		return tailSidePartModel;
	}


	/**
	 * @return The model of the component that this connection point is part of
	 */
	public FixSidePartModel getFixSidePartModel() {
		// Set only by the constructors. There is no setter.
		return fixSidePartModel;
	}
	

	/**
	 * @return The rotation/translation matrix that describes the location of this
	 *     connection point relative to the component's origin and rotation, or null
	 *     if this matrix has not been set.
	 */
	public RotoTranslation getRotoTranslation() {
		return rotoTranslation;
	}

}
