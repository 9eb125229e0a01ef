/*
 * Models a servo joint. It validates and holds the allowed angle range, a default angle, a default
 * speed in radians per second and an optional speed range, plus one connection point made without
 * a roto-translation. A servo ID may be assigned once after construction. The model produces a
 * runtime ServoComponent, or a copy with the same limits but no ID.
 */
package kin.model;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.dyn.ServoComponent;

public class ServoModel extends ComponentModel implements TailSidePartModel,FixSidePartModel
 {
    /**
     * -1 marks an unassigned ID, and setServoID moves it to 0 or more exactly once.
     */
    private int servoID=-1;
    private double minFlexibleAngle,maxFlexibleAngle,defaultFlexibleAngle;
    private double defaultRadPerSeconds;
    private boolean flexibleSpeed;
    private double minFlexibleSpeed,maxFlexibleSpeed;
    private ConnectionPointModel connectionPointModel;

    /**
     * The speed limits must be NaN when flexibleSpeed is false. When it is true they must be real
     * values with min not above max, bracketing defaultRadPerSeconds.
     */
    public ServoModel(double minFlexibleAngle,double maxFlexibleAngle,double defaultFlexibleAngle,double defaultRadPerSeconds,boolean flexibleSpeed,double minFlexibleSpeed,double maxFlexibleSpeed)
     {
        if (minFlexibleAngle<-Math.PI||minFlexibleAngle>Math.PI) throw new IllegalArgumentException("minFlexibleAngle must be in -PI...PI");
        if (maxFlexibleAngle<-Math.PI||maxFlexibleAngle>Math.PI) throw new IllegalArgumentException("maxFlexibleAngle must be in -PI...PI");
        if (flexibleSpeed)
         {
            if (Double.isNaN(minFlexibleSpeed)) throw new IllegalArgumentException("No min. flexible speed passed");
            if (Double.isNaN(maxFlexibleSpeed)) throw new IllegalArgumentException("No max. flexible speed passed");
            if (minFlexibleSpeed>maxFlexibleSpeed) throw new IllegalArgumentException("Min. flexible speed must not be greater than max. flexible speed passed");
            if (defaultRadPerSeconds<minFlexibleSpeed)  throw new IllegalArgumentException("Default speed is smaller than min. flexible speed");
            if (defaultRadPerSeconds>maxFlexibleSpeed)  throw new IllegalArgumentException("Default speed is greater than max. flexible speed");
          }
         else
          {
             if (!Double.isNaN(minFlexibleSpeed)) throw new IllegalArgumentException("Min. flexible speed passed, but not flexible speed allowed");
             if (!Double.isNaN(maxFlexibleSpeed)) throw new IllegalArgumentException("Max. flexible speed passed, but not flexible speed allowed");
           }

        this.minFlexibleAngle=minFlexibleAngle;
        this.maxFlexibleAngle=maxFlexibleAngle;
        // The range may wrap past PI. Only the local parameter is shifted by 2*PI here, for the
        // check below, while the field keeps the value passed in.
        if (maxFlexibleAngle<minFlexibleAngle) maxFlexibleAngle+=2*Math.PI;
        this.defaultFlexibleAngle=defaultFlexibleAngle;
        // Example: min=3.0 and max=-3.0 give a checked max of 3.283. A default of -3.1 becomes
        // 3.183 and passes, while a default of 0 becomes 6.283 and is rejected.
        if (defaultFlexibleAngle<minFlexibleAngle) defaultFlexibleAngle+=2*Math.PI;
        if (defaultFlexibleAngle<minFlexibleAngle||defaultFlexibleAngle>maxFlexibleAngle) throw new IllegalArgumentException("defaultFlexibleAngle is not in minFlexibleAngle...maxFlexibleAngle");
        this.defaultRadPerSeconds=defaultRadPerSeconds;
        this.flexibleSpeed=flexibleSpeed;
        this.minFlexibleSpeed=minFlexibleSpeed;
        this.maxFlexibleSpeed=maxFlexibleSpeed;
        connectionPointModel=new ConnectionPointModel(this);
      }

    public void setServoID(int servoID)
     {
        // Zero is accepted and only negative values are refused. A second call fails once an ID of
        // 0 or more is stored.
        if (servoID<0) throw new IllegalArgumentException("servoID must be >0");
        if (this.servoID>=0) throw new RuntimeException("servoID can only be set once");
        this.servoID=servoID;
      }

    public int getServoID()
     {
        return servoID;
      }

     @Override
     public ConnectionPointModel[] getConnectionPointModels()
      {
         return new ConnectionPointModel[]{connectionPointModel};
       }

     public double getMinFlexibleAngle()
      {
         return minFlexibleAngle;
       }

     public double getMaxFlexibleAngle()
      {
         return maxFlexibleAngle;
       }

     public double getDefaultFlexibleAngle()
      {
         return defaultFlexibleAngle;
       }

     public double getDefaultRadPerSeconds()
      {
         return defaultRadPerSeconds;
       }

     public boolean hasFlexibleSpeed()
      {
         return flexibleSpeed;
       }

     public double getMinFlexibleSpeed()
      {
         return minFlexibleSpeed;
       }

     public double getMaxFlexibleSpeed()
      {
         return maxFlexibleSpeed;
       }

     @Override
     public Component createDynamicComponent()
      {
         // Unlike the segment models, the runtime connection point gets a null roto-translation,
         // together with the currently attached tail-side part.
         return new ServoComponent(this,new ConnectionPoint(null,connectionPointModel.getTailSidePartModel()));
       }

       @Override
       public ComponentModel createCopy()
        {
           // The copy repeats the constructor checks and starts with servo ID -1, so it can be
           // numbered separately.
           return new ServoModel(minFlexibleAngle,maxFlexibleAngle,defaultFlexibleAngle,defaultRadPerSeconds,flexibleSpeed,minFlexibleSpeed,maxFlexibleSpeed);
         }
}
