/*
 * Models a tail-side-only touch point carrying an ID that can be assigned once. It builds a
 * runtime TouchPoint referring back to this model.
 */
package kin.model;

import kin.dyn.Component;
import kin.dyn.TouchPoint;

public class TouchPointModel extends ComponentModel implements TailSidePartModel
 {
    /**
     * -1 means unassigned, and 0 and up are accepted. A copy starts again at -1.
     */
    private int touchpointID=-1;

    public void setTouchPointID(int touchpointID)
     {
        if (touchpointID<0) throw new IllegalArgumentException("touchpointID must be >0");
        if (this.touchpointID>=0) throw new RuntimeException("touchpointID can only be set once");
        this.touchpointID=touchpointID;
      }

    public int getTouchPointID()
     {
        return touchpointID;
      }

    @Override
    public Component createDynamicComponent()
     {
        return new TouchPoint(this);
      }

      @Override
      public ComponentModel createCopy()
       {
          return new TouchPointModel();
        }
}
