package example;

import robotinterface.trigger.TriggerProcessor;

/**
 * The example trigger processor: prints each trigger it receives and sends RUN and STOP on to the
 * conveyor whose instance number is its configuration (an int expression of the environment).
 */
public class ConveyorTriggerProcessor extends TriggerProcessor {

  private int conveyor;

  @Override
  public String getDescription() {
    return "Prints the triggers, sends RUN and STOP on to a conveyor";
  }

  @Override
  public boolean requiresConfiguration() {
    return true;
  }

  @Override
  public void configure(String configuration) {
    conveyor = eval.evalIntExpression(configuration);
  }

  @Override
  public void init() {
    debugOut.println("Sends RUN and STOP on to conveyor #" + conveyor);
  }

  @Override
  public void receiveTrigger(String trigger) {
    debugOut.println("Trigger '" + trigger + "' received");
    if (trigger.equalsIgnoreCase("RUN") || trigger.equalsIgnoreCase("STOP")) {
      triggerSystem.sendTrigger(instanceNumber, conveyor, trigger.toUpperCase());
      debugOut.println(trigger.toUpperCase() + " sent to conveyor #" + conveyor);
    }
  }
}
