/*
 * Gripper model that turns open and close into setGripper calls with 1 and 0, leaving creation to
 * subclasses.
 */
package kin.execmodels;

import kin.model.ComponentModel;

import robotinterface.manipulator.Gripper;

public abstract class GripperModel implements Gripper {

  public abstract void create();

  public abstract void creationCompleted(ManipulatorModel parent);

  public abstract ComponentModel getGripperModel();

  public void openGripper() {
    // Open passes 1 and close passes 0 to setGripper.
    setGripper(1);
  }

  public void closeGripper() {
    setGripper(0);
  }
}
