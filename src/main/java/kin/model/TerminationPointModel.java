/*
 * Models a tail-side-only end part with no state. It builds a runtime TerminationPoint or a new
 * empty copy.
 */
package kin.model;

import kin.dyn.Component;
import kin.dyn.TerminationPoint;

public class TerminationPointModel extends ComponentModel implements TailSidePartModel
 {
     public TerminationPointModel()
      {
      }

     @Override
     public Component createDynamicComponent()
      {
         return new TerminationPoint(this);
       }

       @Override
       public ComponentModel createCopy()
        {
           return new TerminationPointModel();
         }
}
