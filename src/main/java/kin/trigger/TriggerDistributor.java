/*
 * Routes text triggers by instance number to robot controllers and to receivers registered later.
 * Controllers fill numbers 0 up to their count minus one, and register and unregister accept only
 * higher numbers. sendTrigger validates its arguments, shows the trigger on the ArmBot trigger
 * console when one is set, and queues the delivery on a thread pool. A destination of -1 queues
 * one delivery for every receiver.
 */
package kin.trigger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import kin.sim.ArmBot;

import platform.Syslog;

import robotinterface.RobotController;
import robotinterface.trigger.TriggerReceiver;
import robotinterface.trigger.TriggerSystem;

public class TriggerDistributor implements TriggerSystem {

	public static final String TRIGGER_PROMPT="TRIGR> ";
	
	/**
	 * Highest controller number, or -1 before the constructor sets it. For example, three
	 * controllers give 2, so register needs 3 or more.
	 */
	private int maxRobotControllerNr = -1;
	/**
	 * Holds both controllers and registered receivers, keyed by instance number.
	 */
	private HashMap<Integer,TriggerReceiver> receivers = new HashMap<Integer,TriggerReceiver>();
	private ThreadPoolExecutor executor;
	
	public TriggerDistributor(RobotController[] robotControllers) {
		for (int i=0; i<robotControllers.length; i++) {
			receivers.put(i, robotControllers[i]);
		}
		maxRobotControllerNr 	= robotControllers.length-1;
		// Ten pool threads run deliveries in parallel, so two triggers to the same receiver may
		// overlap or arrive in either order. They are daemons, so they do not keep the JVM alive.
		executor 				= (ThreadPoolExecutor) Executors.newFixedThreadPool(10, r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		});
	}
	
	@Override
	public void register(int arbitraryNumber, TriggerReceiver triggerReceiver) {
		if (arbitraryNumber<0) {
			throw new IllegalArgumentException("Instance number must be positive, but is " + arbitraryNumber);
		}
		// Keeps controller slots fixed, so no registration can replace or remove a controller.
		if (arbitraryNumber<=maxRobotControllerNr) {
			throw new IllegalArgumentException("Instance number must not be in the range of robot controllers (0..." + maxRobotControllerNr + "), but is " + arbitraryNumber);
		}
		TriggerReceiver duplicate = receivers.get(arbitraryNumber);
		// Registering the same instance again under its number changes nothing; a different
		// instance under a taken number is refused.
		if (duplicate == null || duplicate == triggerReceiver) {
			receivers.put(arbitraryNumber, triggerReceiver);
		} else {
			throw new IllegalArgumentException("There is already an instance registered under number " + arbitraryNumber + " of class " + duplicate.getClass().getName());
		}
	}

	@Override
	public void unregister(int arbitraryNumber, TriggerReceiver triggerReceiver) {
		if (arbitraryNumber<0) {
			throw new IllegalArgumentException("Instance number must be positive, but is " + arbitraryNumber);
		}
		if (arbitraryNumber<=maxRobotControllerNr) {
			throw new IllegalArgumentException("Instance number must not be in the range of robot controllers (0..." + maxRobotControllerNr + "), but is " + arbitraryNumber);
		}
		TriggerReceiver duplicate = receivers.get(arbitraryNumber);
		// Unregistering a free number does nothing, and only the instance stored there can remove
		// itself.
		if (duplicate == null || duplicate == triggerReceiver) {
			if (duplicate != null) {
				receivers.remove(arbitraryNumber);
			}
		} else {
			throw new IllegalArgumentException("Cannot unregister another instance under " + arbitraryNumber + " of class " + duplicate.getClass().getName());
		}
		
	}

	@Override
	public void sendTrigger(int fromArbitraryNumber, int toArbitraryNumber, String trigger) {
		// The sender number is only range-checked; it need not belong to a registered receiver.
		if (fromArbitraryNumber<-1) {
			throw new IllegalArgumentException("Illegal fromInstanceNumber " + fromArbitraryNumber + " (must be -1 or 0...)");
		}
		if (trigger == null || trigger.length()==0) {
			throw new IllegalArgumentException("Illegal trigger string: empty or null");
		}
		TriggerReceiver destination = null;
		// -1 means broadcast, so destination stays null and the else branch below runs.
		if (toArbitraryNumber!=-1) {
			destination = receivers.get(toArbitraryNumber);
		}
		if (toArbitraryNumber!=-1 && destination == null) {
			throw new IllegalArgumentException("Illegal toInstanceNumber " + toArbitraryNumber + " (must be -1 or a registered receiver)");
		}		
		// The console sees the trigger after validation but before any delivery is queued.
		if (ArmBot.triggerConsole != null) {
			ArmBot.triggerConsole.addTrigger(fromArbitraryNumber, toArbitraryNumber, trigger);
		}
		if (destination != null) {
			executeTrigger(destination, fromArbitraryNumber, toArbitraryNumber, trigger);
		} else {
			Iterator<Map.Entry<Integer,TriggerReceiver>> iter = receivers.entrySet().iterator();
			Map.Entry<Integer,TriggerReceiver> entry = null;
			while (iter.hasNext()) {
				entry = iter.next();
				destination = entry.getValue();
				// Each entry's key is passed so an error log names the actual receiver instead of
				// -1.
				executeTrigger(destination, fromArbitraryNumber, entry.getKey(), trigger);
			}
		}
	}
	
	private void executeTrigger(TriggerReceiver triggerReceiver, int fromInstanceNumber, int toInstanceNumber, String trigger) {
		// execute returns at once, so sendTrigger never waits for, or hears about, the receiver's
		// handling.
		executor.execute( new Runnable() {
			@Override
			public void run() {
				try {
					triggerReceiver.receiveTrigger(trigger);
				} catch (Exception exc) {
					Syslog.println(TRIGGER_PROMPT + "Trigger(" + trigger + ") from #" + fromInstanceNumber + " to #" + toInstanceNumber + ": exception in receiveTrigger (" + exc.toString() + ")");
					Syslog.printStackTrace(exc);
				}
			}	
		});
		
		
	}

}
