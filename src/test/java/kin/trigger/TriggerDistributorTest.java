/*
 * Wires a TriggerDistributor the way ArmBot does: two recording controllers as instances 0 and 1,
 * plus a third recording controller registered as 5. It checks delivery to a single instance,
 * delivery to everyone through -1, and the IllegalArgumentException messages for bad numbers,
 * triggers and registrations. The three controllers are static and shared by all cases, so a test
 * must take everything it is sent. Each call to distributor makes a fresh distributor.
 */
package kin.trigger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import robotinterface.RobotController;
import robotinterface.trigger.TriggerReceiver;

/**
 * The trigger system as ArmBot wires it: the controllers take 0..n-1, conveyors and the trigger
 * processor register above.
 */
class TriggerDistributorTest {

	/** A controller that only records the triggers it receives. */
	static class Controller extends RobotController {
		/**
		 * Triggers queue up as they arrive, so the test can wait for them with a timeout while
		 * delivery runs on another thread.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		public String getDescription() { return "records triggers"; }
		public boolean requiresConfiguration() { return false; }
		public void configure(String configuration) {}
		public void init() {}
		public void run() {}
		public void pause() {}
		public void stop() {}
		public void receiveTrigger(String trigger) { received.add(trigger); }
	}

	/**
	 * Shared by all tests and cases; a trigger left in a queue would be what the next poll
	 * returns.
	 */
	private static final Controller c0 = new Controller(), c1 = new Controller(), processor = new Controller();

	private static TriggerDistributor distributor() {
		TriggerDistributor d = new TriggerDistributor(new RobotController[]{ c0, c1 });
		// 5 lies above the controller range 0..1, so this registration is allowed.
		d.register(5, processor);
		return d;
	}

	/**
	 * Returns null if nothing arrives within two seconds.
	 */
	private static String next(Controller c) throws InterruptedException {
		return c.received.poll(2, TimeUnit.SECONDS);
	}

	@Test
	void deliversToControllersReceiverAndAll() throws Exception {
		TriggerDistributor d = distributor();
		// registering the same receiver again changes nothing
		d.register(5, processor);
		// The sender may be -1 or an instance number; each of these three triggers goes to one
		// instance only.
		d.sendTrigger(-1, 0, "to0");
		d.sendTrigger(5, 1, "to1");
		d.sendTrigger(0, 5, "to5");
		assertEquals("to0", next(c0));
		assertEquals("to1", next(c1));
		assertEquals("to5", next(processor));
		// Target -1 sends to both controllers and to the registered receiver.
		d.sendTrigger(1, -1, "all");
		for (Controller c: new Controller[]{ c0, c1, processor }) {
			assertEquals("all", next(c));
			// Each queue must then stay empty for 100 ms, so every recipient got the trigger
			// exactly once despite the second registration of processor.
			assertNull(c.received.poll(100, TimeUnit.MILLISECONDS), "each gets only its own");
		}
	}

	static Stream<Arguments> errors() {
		// A receiver distinct from processor, for the cases of a taken number and of unregistering
		// the wrong instance.
		TriggerReceiver other = t -> {};
		return Stream.of(
				Arguments.of("from below -1", (Consumer<TriggerDistributor>) d -> d.sendTrigger(-2, 0, "x"), "Illegal fromInstanceNumber -2"),
				Arguments.of("to nobody", (Consumer<TriggerDistributor>) d -> d.sendTrigger(-1, 7, "x"), "Illegal toInstanceNumber 7"),
				Arguments.of("to below -1", (Consumer<TriggerDistributor>) d -> d.sendTrigger(-1, -2, "x"), "Illegal toInstanceNumber -2"),
				Arguments.of("empty trigger", (Consumer<TriggerDistributor>) d -> d.sendTrigger(-1, 0, ""), "empty or null"),
				Arguments.of("null trigger", (Consumer<TriggerDistributor>) d -> d.sendTrigger(-1, 0, null), "empty or null"),
				Arguments.of("unregistered", (Consumer<TriggerDistributor>) d -> { d.unregister(5, processor); d.sendTrigger(-1, 5, "x"); }, "Illegal toInstanceNumber 5"),
				Arguments.of("register negative", (Consumer<TriggerDistributor>) d -> d.register(-1, other), "must be positive"),
				Arguments.of("register on a controller", (Consumer<TriggerDistributor>) d -> d.register(1, other), "range of robot controllers (0...1)"),
				Arguments.of("register taken number", (Consumer<TriggerDistributor>) d -> d.register(5, other), "already an instance registered under number 5"),
				Arguments.of("unregister on a controller", (Consumer<TriggerDistributor>) d -> d.unregister(0, c0), "range of robot controllers"),
				Arguments.of("unregister another", (Consumer<TriggerDistributor>) d -> d.unregister(5, other), "Cannot unregister another instance under 5"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("errors")
	void refusesBadNumbersAndTriggers(String name, Consumer<TriggerDistributor> call, String message) {
		// A fresh distributor per case keeps one case's unregistration from affecting another; the
		// message is matched by substring.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> call.accept(distributor()));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}
}
