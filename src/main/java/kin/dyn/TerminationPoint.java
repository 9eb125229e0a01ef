/*
 * A component that implements TailSidePart but not FixSidePart and keeps a reference to its
 * TerminationPointModel. The copy constructor shares that same model object with the original.
 */
package kin.dyn;

import kin.model.TerminationPointModel;

/**
 * A termination point component
 * 
 */
public class TerminationPoint extends Component implements TailSidePart {

	private TerminationPointModel terminationPointModel;
	
	public TerminationPoint(TerminationPointModel terminationPointModel) {
		super(terminationPointModel);
		this.terminationPointModel = terminationPointModel;
	}

	
    /** Copy constructor */
    public TerminationPoint(TerminationPoint other) {
        super(other);
        this.terminationPointModel = other.terminationPointModel;
    }

    @Override
    protected Component cloneComponent() {
        return new TerminationPoint(this);
    }

    @Override
    public void dump() {
    	// Adds nothing beyond the superclass dump output.
    	super.dump();
    }
}
