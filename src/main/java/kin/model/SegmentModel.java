/*
 * Models a rigid part with one connection point at a fixed roto-translation from this part. It can
 * hang from a fix side and can also serve as the fix side for a further part. The model produces
 * either a runtime Segment carrying that placement and its tail-side part, or a fresh copy of
 * itself.
 */
package kin.model;

import basics.math.rot.RotoTranslation;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.Segment;

public class SegmentModel extends ComponentModel implements TailSidePartModel,FixSidePartModel
 {
    private ConnectionPointModel connectionPointModel;

    public SegmentModel(RotoTranslation rotoTranslation)
     {
        connectionPointModel=new ConnectionPointModel(this,rotoTranslation);
      }

    public SegmentModel(double tx,double ty,double tz,double rx,double ry,double rz)
     {
        connectionPointModel=new ConnectionPointModel(this,tx,ty,tz,rx,ry,rz);
      }

    @Override
    public ConnectionPointModel[] getConnectionPointModels()
     {
        return new ConnectionPointModel[]{connectionPointModel};
      }

       @Override
       public Component createDynamicComponent()
        {
           // The runtime ConnectionPoint takes the stored roto-translation and whatever tail-side
           // part is attached to the model at this moment.
           return new Segment(this,new ConnectionPoint(connectionPointModel.getRotoTranslation(),connectionPointModel.getTailSidePartModel()));
         }

         @Override
         public ComponentModel createCopy()
          {
             // The copy is built from RotoTranslation.create on this placement, and no tail-side
             // attachment is passed along.
             return new SegmentModel(RotoTranslation.create(connectionPointModel.getRotoTranslation()));
           }
}
