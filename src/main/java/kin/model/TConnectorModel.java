/*
 * Models a branching joint with two or more connection points that share this part's origin and
 * differ only in rotation. Each component given to setTailSideComponents is linked back to this
 * connector and placed on the connection point with the same index. The runtime TConnector and
 * copies keep that order.
 */
package kin.model;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.TConnector;

public class TConnectorModel extends ComponentModel implements TailSidePartModel,FixSidePartModel
 {
    private ConnectionPointModel[] connectionPointModels;

    public TConnectorModel(RotoTranslation... rotoTranslations)
     {
        if (rotoTranslations.length<2) throw new IllegalArgumentException("TConnector required at least 2 tail connections");
         connectionPointModels = new ConnectionPointModel[rotoTranslations.length];
        for(int ei=0;ei<rotoTranslations.length;ei++)
         {
            RotoTranslation rotoTranslation=rotoTranslations[ei];
            // Any nonzero translation is refused, so every branch starts at the connector's
            // origin.
            if (Matrix.magnitude(rotoTranslation.getTranslation())>0) throw new IllegalArgumentException("Roto translation for tail-side-part no. "+ei+" must be (0,0,0)");
            connectionPointModels[ei]= new ConnectionPointModel(this,rotoTranslation);
          }
      }

    public TConnectorModel(double... angles)
     {
        // Angles come in rx,ry,rz triples, one per connection point; for example, six values make
        // two points from indices 0-2 and 3-5.
        if (angles.length%3!=0) throw new IllegalArgumentException("Count of angle parameters must by multiple of 3");
        int countEndpointModels=angles.length/3;
        if (countEndpointModels<2) throw new IllegalArgumentException("TConnector required at least 2 tail connections");
        connectionPointModels=new ConnectionPointModel[countEndpointModels];
        for(int ei=0;ei<countEndpointModels;ei++)
         {
            double rx=angles[ei*3],ry=angles[ei*3+1],rz=angles[ei*3+2];
            connectionPointModels[ei]=new ConnectionPointModel(this,0,0,0,rx,ry,rz);
          }
      }

    public void setTailSideComponents(ComponentModel... tailSideComponentModels)
     {
        // Each connection point needs exactly one component. The cast below throws
        // ClassCastException for a component that is not a TailSidePartModel, leaving that
        // component and the ones before it already linked back to this connector.
        if (tailSideComponentModels.length!=connectionPointModels.length) throw new IllegalArgumentException("Number of tail-side components must be equal to the number of endpoints, but "+tailSideComponentModels.length+"!="+connectionPointModels.length);
        for(int ci=0;ci<connectionPointModels.length;ci++)
         {
            tailSideComponentModels[ci].setFixSidePartModel(this);
            connectionPointModels[ci].setTailSidePartModel((TailSidePartModel)tailSideComponentModels[ci]);
          }
       }

    @Override
    public ConnectionPointModel[] getConnectionPointModels()
     {
        // Returns the internal array itself, so changes to its entries affect this connector.
        return connectionPointModels;
      }

    @Override
    public Component createDynamicComponent()
     {
        ConnectionPoint[] connectionPoints=new ConnectionPoint[connectionPointModels.length];
        for(int ei=0;ei<connectionPointModels.length;ei++)
         {
            // Each runtime point takes the roto-translation and tail-side part currently stored at
            // the same index.
            connectionPoints[ei]=new ConnectionPoint(connectionPointModels[ei].getRotoTranslation(),connectionPointModels[ei].getTailSidePartModel());
          }
         return new TConnector(this,connectionPoints);
       }

    @Override
    public ComponentModel createCopy()
     {
        RotoTranslation[] rotoTranslations=new RotoTranslation[connectionPointModels.length];
        for(int ei=0;ei<connectionPointModels.length;ei++)
         {
            rotoTranslations[ei]=RotoTranslation.create(connectionPointModels[ei].getRotoTranslation());
          }
        // Going through the roto-translation constructor reruns the zero-translation check, and
        // tail-side components are not carried over.
        return new TConnectorModel(rotoTranslations);
      }
}
