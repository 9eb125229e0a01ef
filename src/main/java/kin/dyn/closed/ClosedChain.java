package kin.dyn.closed;

import basics.math.Geom;
import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import java.util.HashMap;

import kin.dyn.Component;
import kin.dyn.ConnectionPoint;
import kin.model.ComponentModel;
import kin.model.closed.ClosedChainModel;
import kin.model.closed.ClosedLegModel;

/** Represents the passive elements between legs in kin.model.closed chain mechanisms.
 * This postprocessing method allows to compute the parameters of these passive elements, which
 * can differ between different legs, to make sure actuation in part of the leg transmits well to
 * all other parts.
 * 
 * IMPORTANT: to use this, kinematic tree must already have been transformed to first leg 
 * centered model. */
public class ClosedChain
{    
//=======  Fields ================================================================================    
    
    /** TODO: remove after finishing merging */
    private ClosedChainModel closedChainModel;
    
    /** legs of this closed chain */
    private ClosedLeg[] closedLegs;
    
//=======  Constructors ==========================================================================    

    /** Simple constructor */
    public ClosedChain(ClosedChainModel aClosedChainModel, 
            HashMap<ComponentModel, Component> modelToComponent)
    {
        // Kept for getType, which selects the solving pattern in determinePassiveElements.
        closedChainModel=aClosedChainModel;

        // One ClosedLeg per leg model, in model order. The tight patterns rely on index 0 being
        // the leg and index 1 the unifying model.
        closedLegs=new ClosedLeg[aClosedChainModel.closedLegModels.length];
        
        //for all closed legs
        for (int l=0;l<aClosedChainModel.closedLegModels.length;l++)
        {
            ClosedLegModel cl=aClosedChainModel.closedLegModels[l];
            
            ClosedLeg newClosedLeg=new ClosedLeg();
            newClosedLeg.passiveElements=
                    new PassiveElement[cl.getPassiveElements().length];

            //find passive elements of this closed leg
            for (int i=0;i<cl.getPassiveElements().length;i++)
            {
                // A missing mapping raises IllegalArgumentException. A mapped component that is
                // not a PassiveElement fails the cast with ClassCastException.
                newClosedLeg.passiveElements[i]=
                        (PassiveElement) modelToComponent.get(cl.getPassiveElements()[i]);
                
                if (newClosedLeg.passiveElements[i]==null) 
                    throw new IllegalArgumentException("Cannot find "+
                            "dynamic element for passive model element #"+i+" of leg #"+l);
            }            

            //find unifying element of this closed leg
            newClosedLeg.unifyingElement=modelToComponent.get(cl.getUnifyingElement());
            if (newClosedLeg.unifyingElement==null) 
                throw new IllegalArgumentException("Cannot find "+
                        "dynamic element for unifying model of leg #"+l);

            //find connection point on this unifying element to which this leg is connected
            ConnectionPoint[] cps=newClosedLeg.unifyingElement.getConnectionPoints();
            // The connection point number must be below the count of connection points on the
            // unifying element.
            if (cps.length<=cl.getConnectionPointNo())
                throw new IllegalArgumentException("Cannot get connection point #"+
                        cl.getConnectionPointNo()+
                        " of leg #"+l+" as it only contains "+cps.length+" connection points");
            newClosedLeg.cp=cps[cl.getConnectionPointNo()];
            // The number is stored so the copy constructor can pick the same connection point on
            // its own copy of the unifying element.
            newClosedLeg.unifyingConnectionPointNo=cl.getConnectionPointNo();

            closedLegs[l]=newClosedLeg; 
        }
    }

    /** Constructor using dynamic components, clones the model elements to the 
     *  given dynamic copies <br>
     */
    public ClosedChain(ClosedChain other, HashMap<Component, Component> modelToComponent)
    {
        // The model is shared with the other chain, not copied.
        this.closedChainModel=other.closedChainModel;
        
        closedLegs=new ClosedLeg[other.closedLegs.length];
        
        //for all closed legs
        for (int l=0;l<closedLegs.length;l++)
        {
            ClosedLeg cl=other.closedLegs[l];
            
            ClosedLeg newClosedLeg=new ClosedLeg();
            newClosedLeg.passiveElements=
                    new PassiveElement[cl.passiveElements.length];

            //find passive elements of this closed leg
            for (int i=0;i<cl.passiveElements.length;i++)
            {
                // The map is keyed by the other chain's components and gives their copies. Every
                // passive and unifying element must have an entry.
                newClosedLeg.passiveElements[i]=
                        (PassiveElement) modelToComponent.get(cl.passiveElements[i]);
                
                if (newClosedLeg.passiveElements[i]==null) 
                    throw new IllegalArgumentException("Cannot find "+
                            "dynamic element for the other dynamic passive element #"+i+" of leg #"+l);
            }            

            //find unifying element of this closed leg
            newClosedLeg.unifyingElement=modelToComponent.get(cl.unifyingElement);
            if (newClosedLeg.unifyingElement==null) 
                throw new IllegalArgumentException("Cannot find "+
                        "dynamic element for the other dynamic unifying of leg #"+l);

            //find connection point on this unifying element to which this leg is connected
            ConnectionPoint[] cps=newClosedLeg.unifyingElement.getConnectionPoints();
            if (cps.length<=cl.unifyingConnectionPointNo)
                throw new IllegalArgumentException("Cannot get connection point #"+
                        cl.unifyingConnectionPointNo+
                        " of leg #"+l+" as it only contains "+cps.length+" connection points");
            newClosedLeg.cp=cps[cl.unifyingConnectionPointNo];
            newClosedLeg.unifyingConnectionPointNo=cl.unifyingConnectionPointNo;

            closedLegs[l]=newClosedLeg; 
        }
    }
//=======  Methods ================================================================================

    /** Performs the actual work: determines the position of the passive elements such as 
        to allow all legs to follow the movement of the unifying element. 
       
        The optimisation to define every degree of freedom of all the subchains isn't 
        done here to preserve more degrees of freedom for further optimisations. */ 
    public void determinePassiveElements()
    {
        // Pattern codes: 1 tripod, 2 tight_len, 3 tight_rot, 4 tight_pseudo. Any other code raises
        // IllegalArgumentException.
        switch (closedChainModel.getType())
        {
            case ClosedChainModel.TRIPOD:
                determinePassiveElementsTripodChain();
            break;
            case ClosedChainModel.TIGHT_LEN:
                determinePassiveElementsTightLenChain();
            break;
            case ClosedChainModel.TIGHT_ROT:
                determinePassiveElementsTightRotChain();
            break;
            case ClosedChainModel.TIGHT_PSEUDO:
                determinePassiveElementsTightPseudoChain();
            break;            
            default: 
                throw new IllegalArgumentException("Don't know how to determine passive "+
                    "elements' parameters for pattern #"+closedChainModel.getType());
        }        
    }
    
    /**
     * Needs at least three legs, and only legs 0 to 2 enter the sphere intersection. Each sphere
     * is centred on a leg's first passive element, with the current distance to the leg's
     * connection point as radius, so link lengths stay fixed.
     */
    private void determinePassiveElementsTripodChain()
    {
         
        /* determine sphere of each leg using:
            * - current position of body coach
            * - length of the connecting legs */
        double[][] positionOfPassiveElements=new double[closedLegs.length][];
        // Despite the name, this holds the world position of each leg's connection point.
        double[][] bodyCoachPositionRelToPassiveElement=new double[closedLegs.length][];
        double[][] passiveElementToPalpusRel=new double[closedLegs.length][];
        double[] lengths=new double[closedLegs.length];
        for (int l=0;l<closedLegs.length;l++)
        {
            ConnectionPoint cp=closedLegs[l].cp;            
            
            positionOfPassiveElements[l]=
                    closedLegs[l].passiveElements[0].getRotoTranslationWorld()
                    .getTranslation();
            bodyCoachPositionRelToPassiveElement[l]=
                        cp.getRotoTranslationWorld().getTranslation();
            // Vector from passive element to connection point in the world frame. It is rewritten
            // in place into the passive frame below.
            passiveElementToPalpusRel[l]=
                    Matrix.sub(bodyCoachPositionRelToPassiveElement[l], 
                            positionOfPassiveElements[l]);
            lengths[l]=Matrix.distance(positionOfPassiveElements[l], 
                    bodyCoachPositionRelToPassiveElement[l]);                
        }
        
        /* get intersections of these spheres */
        double[][] cruzPoints=null;
        try
        {
            // Any failure of the intersection is rethrown as a RuntimeException that carries the
            // cause's text.
            cruzPoints=Geom.intersectThreeSpheres(
                    positionOfPassiveElements[0], lengths[0], 
                    positionOfPassiveElements[1], lengths[1], 
                    positionOfPassiveElements[2], lengths[2]);
        }
        catch (Exception e)
        {
            throw new RuntimeException(
                    "Cannot computed closed tripod chain: no intersection of 3 "+
                    "spheres found: "+e.toString());    
        }
        // Zero points is an error. From here on two points are assumed, and the nearer one to leg
        // 0's current connection point is kept so the mechanism does not flip to the mirror
        // solution.
        if (cruzPoints.length==0)
            throw new RuntimeException(
                "Cannot closed tripod chain: no intersection of 3 spheres found");
        
        /* get correct intersection point (the one closer to the current body coach position) */
        double[] pos=Matrix.distance(bodyCoachPositionRelToPassiveElement[0], cruzPoints[0])
                < Matrix.distance(bodyCoachPositionRelToPassiveElement[0], cruzPoints[1])
                    ? cruzPoints[0]
                    : cruzPoints[1] ;
       
        
        /* relative ideal position of palpuses */
        double[][] idealPosToPassiveElement=new double[closedLegs.length][];
        // Ideal vector from each passive element to the chosen common point, in the world frame.
        for (int l=0;l<closedLegs.length;l++) 
            idealPosToPassiveElement[l]=Matrix.sub(pos, positionOfPassiveElements[l]);
        
        /* set new rotation of passives to match with ideal position of palpuses */
        for (int l=0;l<closedLegs.length;l++)
        {
            // The result is written into the passive element's own connection point, not into the
            // leg's connection point.
            ConnectionPoint cp=closedLegs[l].passiveElements[0].getConnectionPoints()[0];
            
            //put both vectors in cog coordinate system 
            double[][] mainCogRotR=Matrix.transpone(closedLegs[l].passiveElements[0].
                    getRotoTranslationWorld().getRotationMatrix());
            
            //get relative position of palpus (a) and ideal palpus position (b) in cog cs
            double[][] gr1=Matrix.transpone(Matrix.multiply(closedLegs[l].passiveElements[0].
                    getRotoTranslationWorld().getRotationMatrix(), 
                    cp.getRotoTranslationLocal().getRotationMatrix()));
            // gr1 is the inverse of world rotation times current local rotation. The existing
            // vector is taken back through the old local rotation because the new rotation
            // replaces the local one rather than being multiplied onto it.
            passiveElementToPalpusRel[l]=Matrix.multiply(gr1, 
                    passiveElementToPalpusRel[l]);
            idealPosToPassiveElement[l]=Matrix.multiply(mainCogRotR, 
                    idealPosToPassiveElement[l]);                
             
            //derive composite angles for these vectors to rotate into same direction
            double[][] angles=Geom.angXYangXZtoMapPositionsReverse(
                    passiveElementToPalpusRel[l], idealPosToPassiveElement[l]);

            //choose better solution
            int idx=Math.abs(Math.abs(angles[0][0])+Math.abs(angles[0][1])) <
                    Math.abs(Math.abs(angles[1][0])+Math.abs(angles[1][1]))?0:1;
            // Picks the solution with the smaller |angXZ|+|angXY|, that is the smaller turn. Ties
            // go to solution 1.
            double angXZ=angles[idx][0];
            double angXY=angles[idx][1]; 
            
            //set new rotation
            cp.setRotoTranslationLocal(RotoTranslation.create(
                    Matrix.rotationMatrix3Dreverse(Math.sin(angXZ), Math.cos(angXZ),
                            Math.sin(angXY), Math.cos(angXY)),
                            cp.getRotoTranslationLocal().getTranslation()));                                       
        }  
    }
    
    /** Deterimination of passive elements for chains of type 2 tight_len.
     *  Assumption: "unifying model"="body coach", and has only one leg with a passive element */
    private void determinePassiveElementsTightLenChain()
    {
        // Assumes exactly legs 0 and 1. Leg 1 acts as the unifying model and both legs use their
        // first passive element.
        ClosedLeg leg=closedLegs[0];
        ClosedLeg unifyingModel = closedLegs[1];
        
        double[] nodePos1=unifyingModel.cp.getRotoTranslationWorld().getTranslation(); 

        /* plane as linear transformed point (add rotated direction vector to center point) */
        RotoTranslation rt=unifyingModel.passiveElements[0].getRotoTranslationWorld();            
        // Line direction is the unifying passive element's x axis; the line runs through the
        // unifying connection point.
        double[] directionUnifyingModel=Matrix.sub(
                rt.rotoTranslate(new double[]{1,0,0}), 
                rt.getTranslation());

        /* intersect line with sphere around legs passive element center */
        double[] nodePos2=leg.cp.getRotoTranslationWorld().getTranslation();
        double[] passivePos=leg.passiveElements[0].getRotoTranslationWorld().getTranslation();        
        // The leg's link length is kept, so the new connection point must lie on this sphere.
        double radius=Matrix.distance(nodePos2, passivePos);
        double[] is1;
        try { 
            // Returns two line parameters. A null result is thrown inside the try and rethrown by
            // the catch with the wrapped message.
            is1=Geom.intersectionRatioLineSphere(
                    passivePos[0], passivePos[1], passivePos[2], 
                    radius,  
                    nodePos1[0], nodePos1[1], nodePos1[2],
                    directionUnifyingModel[0], directionUnifyingModel[1], directionUnifyingModel[2]);
        if (is1==null) 
            throw new RuntimeException("Cannot computed closed tight_len chain: no "
                    +"intersection of linear to sphere found");
        } catch (Exception e)
        {
            throw new RuntimeException("Cannot computed closed tight_len chain: no "
                    +"intersection of linear to sphere found ("+e.toString()+")");
        }
        // Parameters become points as nodePos1 + t*direction. For example, t=2 with direction
        // (1,0,0) gives nodePos1 shifted by 2 along x.
        double[] is11=Matrix.add(nodePos1, Matrix.multiply(directionUnifyingModel, is1[0]));
        double[] is12=Matrix.add(nodePos1, Matrix.multiply(directionUnifyingModel, is1[1]));

        /* get correct intersection point (the one closer to the current body coach position) */
        double[] pos=Matrix.distance(nodePos2, is11) < Matrix.distance(nodePos2, is12)
                    ? is11
                    : is12;
         
        /* set new rotation of passives to match with ideal position of palpuses */        
        double[] tmp1=Matrix.sub(nodePos2, passivePos);
        double[] tmp2=Matrix.sub(pos, passivePos);
        
        RotoTranslation rt2=leg.passiveElements[0].getRotoTranslationWorld();
        // Both vectors go into the passive element's frame so the angles are relative to it.
        double[] oldRelPaPal=rt2.rotateInverse(tmp1);
        double[] newRelPaPal=rt2.rotateInverse(tmp2);
        
        // Only directions matter, so both vectors are normalised before the angles are derived.
        double[][] angles=Geom.angXYangXZtoMapPositionsReverse(
                Matrix.normalize(oldRelPaPal), Matrix.normalize(newRelPaPal));

        //choose better solution
        int idx=Math.abs(Math.abs(angles[0][0])+Math.abs(angles[0][1])) <
                Math.abs(Math.abs(angles[1][0])+Math.abs(angles[1][1]))?0:1;
        double angXZ=angles[idx][0];
        double angXY=angles[idx][1]; 

        double[][] dR=Matrix.rotationMatrix3Dreverse(Math.sin(angXZ), Math.cos(angXZ),
                        Math.sin(angXY), Math.cos(angXY));        
        ConnectionPoint cp= leg.passiveElements[0].getConnectionPoints()[0];
        // dR turns in the passive element's frame, the one the local rotation maps into, so it is
        // left-multiplied onto the old rotation.
        double[][] newRot=Matrix.multiply(dR,
                cp.getRotoTranslationLocal().getRotationMatrix());
        cp.setRotoTranslationLocal(RotoTranslation.create(newRot,
                cp.getRotoTranslationLocal().getTranslation()));            

        //set length of short link connecting unifying model with this one                
        ConnectionPoint cp2=unifyingModel.passiveElements[0].getConnectionPoints()[0];
        tmp2=Matrix.sub(pos, Matrix.sub(nodePos1, cp2.getRotoTranslationWorld().getTranslation()));
        double newLength=Matrix.distance(tmp2, 
                rt.getTranslation());
        
        // Only an x translation is set. LinearPassiveElement.getLength returns its magnitude,
        // which equals newLength because a distance is never negative.
        cp2.setRotoTranslationLocal(RotoTranslation.create(new double[]{newLength,0,0}));        
    }

    /** Determination of passive elements for chains of type 3 tight_rot.
     *  Assumption: "unifying model"="body coach", and has only one leg with a passive element */
    private void determinePassiveElementsTightRotChain()
    {
        // Same roles as tight_len: leg 0 is the leg, leg 1 is the unifying model, and the first
        // passive element of each is used.
        ClosedLeg leg=closedLegs[0];
        ClosedLeg unifyingModel = closedLegs[1];

        /* get circle around passive element of unifying model */
        double[] nodePos1=unifyingModel.cp.getRotoTranslationWorld().getTranslation();
        double[] nodePos1b=unifyingModel.passiveElements[0].getRotoTranslationWorld().getTranslation();
        // The circle axis is the z axis of the unifying passive element, centred at its world
        // position. The radius is the current distance to the unifying connection point, so that
        // point may only turn about this axis.
        double[] directionUnifyingModel=
                Matrix.sub(
                unifyingModel.passiveElements[0].getRotoTranslationWorld()
                .rotoTranslate(new double[]{0,0,1}), nodePos1b);
        double radius1=Matrix.distance(nodePos1, nodePos1b);
        
        /* intersect circle with sphere around legs passive element center */
        double[] nodePos2=leg.cp.getRotoTranslationWorld().getTranslation();
        double[] passivePos=leg.passiveElements[0].getRotoTranslationWorld().getTranslation();        
        double radius2=Matrix.distance(nodePos2, passivePos);
        double[][] is1;
        try { 
            // An empty result is an error. Afterwards two points are assumed and the one nearer
            // the leg's current connection point is used.
            is1=Geom.intersectCircleSphere(
                    nodePos1b, 
                    directionUnifyingModel,
                    radius1,
                    passivePos,
                    radius2);
        if (is1.length==0) 
            throw new RuntimeException("Cannot computed closed tight_rot chain: no "
                    +"intersection of circle to sphere found");
        } catch (Exception e)
        {
            throw new RuntimeException("Cannot computed closed tight_rot chain: no "
                    +"intersection of circle to sphere found ("+e.toString()+")");
        }
        
        //choose node closer to real node position
        double[] pos=Matrix.distance(nodePos2, is1[0]) < Matrix.distance(nodePos2, is1[1]) 
                ?is1[0]:is1[1];
       
         
        /* set new rotation of passives to match with ideal position of palpuses */        
        double[] tmp1=Matrix.sub(nodePos2, passivePos);
        double[] tmp2=Matrix.sub(pos, passivePos);
        
        RotoTranslation rt2=leg.passiveElements[0].getRotoTranslationWorld();
        double[] oldRelPaPal=rt2.rotateInverse(tmp1);
        double[] newRelPaPal=rt2.rotateInverse(tmp2);
        
        double[][] angles=Geom.angXYangXZtoMapPositionsReverse(
                Matrix.normalize(oldRelPaPal), Matrix.normalize(newRelPaPal));

        //choose better solution
        int idx=Math.abs(Math.abs(angles[0][0])+Math.abs(angles[0][1])) <
                Math.abs(Math.abs(angles[1][0])+Math.abs(angles[1][1]))?0:1;
        double angXZ=angles[idx][0];
        double angXY=angles[idx][1]; 

        double[][] dR=Matrix.rotationMatrix3Dreverse(Math.sin(angXZ), Math.cos(angXZ),
                        Math.sin(angXY), Math.cos(angXY));
        ConnectionPoint cp0=leg.passiveElements[0].getConnectionPoints()[0];
        double[][] newRot=Matrix.multiply(dR,cp0.getRotoTranslationLocal().getRotationMatrix());
        cp0.setRotoTranslationLocal(RotoTranslation.create(newRot,cp0.getRotoTranslationLocal().getTranslation()));            

        /* set new rotation of other passive element (x-axis should point into direction of pa) */ 
        tmp1=Matrix.sub(nodePos1, nodePos1b);
        tmp2=Matrix.sub(pos, nodePos1b);
        
        RotoTranslation rt3=unifyingModel.passiveElements[0].getRotoTranslationWorld();
        double[] oldRelPaPalA=rt3.rotateInverse(tmp1);
        double[] newRelPaPalA=rt3.rotateInverse(tmp2);
        
        // Angles in the passive element's xy plane, and their difference is the turn about z. For
        // example, old (1,0) and new (0,1) give ad = pi/2. ad is not wrapped, which is harmless
        // because only its sine and cosine are used.
        double ang1=Math.atan2(newRelPaPalA[1], newRelPaPalA[0]);
        double ang2=Math.atan2(oldRelPaPalA[1], oldRelPaPalA[0]);
        
        double ad=ang1-ang2;  
        double[][] dR2=Matrix.rotationMatrix3DZ(Math.sin(ad), Math.cos(ad));
        
        ConnectionPoint cp2= unifyingModel.passiveElements[0].getConnectionPoints()[0];
        double[][] newRot2=Matrix.multiply(cp2.getRotoTranslationLocal().getRotationMatrix(),dR2);
        cp2.setRotoTranslationLocal(
                RotoTranslation.create(
                newRot2,
                cp2.getRotoTranslationLocal().getTranslation()));                                
    }

    /** Deterimination of passive elements for chains of type 4 tight_pseudo. */
    private void determinePassiveElementsTightPseudoChain()
    {
        // Uses legs 0 and 1 only. The unifying leg needs two passive elements: [0] is rotated and
        // [1] gets a length.
        ClosedLeg leg=closedLegs[0];
        ClosedLeg unifyingModel = closedLegs[1];

        /* direction from passive element of unifying model to node of first leg */
        double[] nodePos1=leg.cp.getRotoTranslationWorld().getTranslation();
        double[] nodePos1b=unifyingModel.passiveElements[0].getRotoTranslationWorld().getTranslation();
        // Target direction from the unifying passive element to leg 0's connection point.
        double[] directionOldNodeSrc=Matrix.sub(nodePos1,nodePos1b);
 
        /* node position of unifying model */
        double[] nodePos2=unifyingModel.cp.getRotoTranslationWorld().getTranslation();
 
        /* set new rotation of passives to match with ideal position of palpuses */        
        double[] tmp1=Matrix.sub(nodePos2, nodePos1b);
        double[] oldRelPaPal=unifyingModel.passiveElements[0].getRotoTranslationWorld().rotateInverse(tmp1);
        double[] newRelPaPal=unifyingModel.passiveElements[0].getRotoTranslationWorld().rotateInverse(directionOldNodeSrc);
        
        double[][] angles=Geom.angXYangXZtoMapPositionsReverse(
                Matrix.normalize(oldRelPaPal), Matrix.normalize(newRelPaPal));

        //choose better solution
        int idx=Math.abs(Math.abs(angles[0][0])+Math.abs(angles[0][1])) <
                Math.abs(Math.abs(angles[1][0])+Math.abs(angles[1][1]))?0:1;
        double angXZ=angles[idx][0];
        double angXY=angles[idx][1]; 

        double[][] dR=Matrix.rotationMatrix3Dreverse(Math.sin(angXZ), Math.cos(angXZ),
                        Math.sin(angXY), Math.cos(angXY));
        ConnectionPoint cp0=unifyingModel.passiveElements[0].getConnectionPoints()[0];
        double[][] newRot=Matrix.multiply(dR,cp0.getRotoTranslationLocal().getRotationMatrix());
        // As in the other tight patterns, dR is applied on top of the existing local rotation.
        cp0.setRotoTranslationLocal(RotoTranslation.create(newRot,cp0.getRotoTranslationLocal().getTranslation()));            

        /* set length of the 2nd passive element */
        ConnectionPoint cp1=unifyingModel.passiveElements[1].getConnectionPoints()[0];
        // dR turns in the passive element's frame, so the world offset is turned there and back.
        RotoTranslation rt=unifyingModel.passiveElements[0].getRotoTranslationWorld();
        double[] relSrcPosNow =  //other robot's src node position attached to this coord sys
                Matrix.sub(nodePos1, //src node position of this robot in wcs
                        rt.rotate(Matrix.multiply(dR, rt.rotateInverse(Matrix.sub(nodePos2, //relative position other robot in this wcs
                                cp1.getRotoTranslationWorld().getTranslation())))));

        // The distance from the unifying passive element is written as a pure x translation, so
        // the linear element reads it back as len.
        double len=Matrix.magnitude(Matrix.sub(relSrcPosNow,nodePos1b));
        cp1.setRotoTranslationLocal(RotoTranslation.create(new double[]{len,0,0}));                               
    }

    /** Used to access data needed by data model */
    public double[] currentUnificationPosition()
    {
        // World position of leg 0's connection point on the unifying element.
        return closedLegs[0].cp.getRotoTranslationWorld().getTranslation();
    }    
}
