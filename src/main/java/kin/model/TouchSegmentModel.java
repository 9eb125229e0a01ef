/*
 * Models a rigid part that, like a segment, has one connection point at a fixed roto-translation
 * and additionally records a number of touches between 1 and 10. Both constructors check that
 * count before creating the connection point. The runtime TouchSegment and copies receive the
 * count unchanged.
 */
package kin.model;

import basics.math.rot.RotoTranslation;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.TouchSegment;

public class TouchSegmentModel extends ComponentModel implements TailSidePartModel,FixSidePartModel
 {
    private ConnectionPointModel connectionPointModel;
    private int numberOfTouches;

    public TouchSegmentModel(int numberOfTouches,RotoTranslation rotoTranslation)
     {
        // Counts outside 1...10, such as 0 or 11, fail before any connection point is made.
        if (numberOfTouches<1||numberOfTouches>10) throw new IllegalArgumentException("numberOfTouches="+numberOfTouches+" is out of range 1...10");
        this.numberOfTouches=numberOfTouches;
        connectionPointModel=new ConnectionPointModel(this,rotoTranslation);
      }

    public TouchSegmentModel(int numberOfTouches,double tx,double ty,double tz,double rx,double ry,double rz)
     {
        if (numberOfTouches<1||numberOfTouches>10) throw new IllegalArgumentException("numberOfTouches="+numberOfTouches+" is out of range 1...10");
        this.numberOfTouches=numberOfTouches;
        connectionPointModel=new ConnectionPointModel(this,tx,ty,tz,rx,ry,rz);
      }

    public int getNumberOfTouches()
     {
        return numberOfTouches;
      }

    @Override
    public ConnectionPointModel[] getConnectionPointModels()
     {
        return new ConnectionPointModel[]{connectionPointModel};
      }

    @Override
    public Component createDynamicComponent()
     {
        // The runtime point takes the stored roto-translation and the tail-side part attached at
        // call time.
        return new TouchSegment(this,new ConnectionPoint(connectionPointModel.getRotoTranslation(),connectionPointModel.getTailSidePartModel()));
      }

      @Override
      public ComponentModel createCopy()
       {
          // The copy keeps the count and passes RotoTranslation.create of this placement, and
          // attachments are not carried over.
          return new TouchSegmentModel(numberOfTouches,RotoTranslation.create(connectionPointModel.getRotoTranslation()));
        }
}
