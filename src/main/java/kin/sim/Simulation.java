package kin.sim;

import java.util.ArrayList;

import kin.dyn.Body;
import kin.dyn.TouchPoint;
import kin.env.Environment;
import kin.env.trigger.EnvironmentTrigger;
import kin.phy.Gravitation;
import kin.trigger.TriggerDistributor;

/**
 * Central class for the physics simulation of all robot moves.
 */
public class Simulation {

    private Environment environment;
    private TriggerDistributor triggerSystem;
    private ArrayList<TouchPoint> touchPoints;
    /** For each tick, the time elapsed since the simulation beginning. */
    private long simulationTimeStamp = 0;
    private Gravitation gravitation;
    private Body[] body;
    private double[] borders;

    public static TickState lastTickState = null;

    /**
     * Creates a simulation.
     * @param environment  the simulation environment. Changes during simulation are effective.
     * @param triggerSystem a trigger system for throwing trigger events.
     * @param body the bodies of the robots
     */
    public Simulation(
            Environment environment,
            TriggerDistributor triggerSystem,
            Body[] body)
    {
        this.environment = environment;
        this.triggerSystem = triggerSystem;
        this.body = body;
        // Gathers the touch points of all robots into one list for the gravitation. body needs at
        // least countRobots() entries, and body[0] is read even when there are no robots.
        ArrayList<TouchPoint> touchPoints = body[0].getAllTouchPoints();
        for (int i=1; i < environment.countRobots(); i++) {
            touchPoints.addAll(body[i].getAllTouchPoints());
        }
        borders = environment.getBorders();
        gravitation = new Gravitation(environment, environment.getBalls(), environment.getCuboids(), touchPoints);
    }

    /**
     * Simulate the environment one step further in time and create a tick state object describing
     * the step.<br>
     * In addition, all relevant environment events are fired in the appropriate trigger objects (-1 request id).
     * @param tickMs elapsed time since the previous tick
     * @return the tick, as a simulation event description.
     */
    public TickState tick(long tickMs) {
        // The time stamp advances before the step, so a failing tick still counts. Example: ticks
        // of 10 ms give time stamps 10, 20, 30, ...
        simulationTimeStamp += tickMs;
        TickState ret = new TickState();
        ret.timestamp = simulationTimeStamp;
        try {
            for (int robIdx=0; robIdx < environment.countRobots(); robIdx++) {
                body[robIdx].recursivelyTickSimulation(tickMs);
                body[robIdx].recursivelySetRotoTranslationWorld();
            }
            gravitation.computeGravitation(tickMs);
        } catch (Exception e) {ret.exception = e;}

        for(EnvironmentTrigger trigger : environment.getTriggers()) {
            // -1 as request id marks events raised by the environment itself.
            if (trigger.hasFired()) triggerSystem.sendTrigger(-1, trigger.instance, trigger.triggerStr);
        }
        return ret;
    }
}
