package kin.sim.debug;

import robotinterface.debug.DebugOut;

/**
 * The debug output of one robot controller or trigger processor: its lines appear in the
 * "Debug Out" console, marked with its instance number.
 */
public class SimDebugOut implements DebugOut {

    private final SimDebugConsole console;
    private final int instanceNr;

    public SimDebugOut(SimDebugConsole console, int instanceNr) {
        this.console = console;
        this.instanceNr = instanceNr;
    }

    @Override
    public void println(String s) {
        console.println("#" + instanceNr + " " + s);
    }
}
