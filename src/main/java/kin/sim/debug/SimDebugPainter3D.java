package kin.sim.debug;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import robotinterface.debug.DebugPainter3D;
import robotinterface.debug.DebugPainterOverlay3D;

/**
 * The 3D debug painter of one robot controller: its named overlays are drawn in the 3D map.
 */
public class SimDebugPainter3D implements DebugPainter3D {

    private final int robotIndex;
    private final LinkedHashMap<String,SimDebugPainterOverlay3D> overlays = new LinkedHashMap<String,SimDebugPainterOverlay3D>();

    public SimDebugPainter3D(int robotIndex) {
        this.robotIndex = robotIndex;
    }

    /**
     * @return the overlay names, each carrying the robot index, e.g. "#0 target"
     */
    public synchronized ArrayList<String> getOverlays() {
        return new ArrayList<String>(overlays.keySet());
    }

    /**
     * @param name the overlay's name, with or without the robot index
     * @return the overlay, created when it is new
     */
    @Override
    public synchronized DebugPainterOverlay3D getOverlay3D(String name) {
        String key = name.startsWith("#" + robotIndex + " ") ? name : "#" + robotIndex + " " + name;
        return overlays.computeIfAbsent(key, k -> new SimDebugPainterOverlay3D());
    }
}
