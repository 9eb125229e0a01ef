package kin.sim;

/**
 * Describes a state of the physical simulation, not graphically but as
 * a data object for further use (by the trigger system)
 */
public class TickState {
    /**
     * -1 until Simulation.tick sets it. exception stays null when the tick went through.
     */
    public long timestamp = -1L;
    public Exception exception = null;
}
