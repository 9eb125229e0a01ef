package kin.dyn;

import basics.math.Matrix;
import basics.math.rot.RotoTranslation;

import java.util.ArrayList;
import java.util.HashMap;

import kin.dyn.closed.PassiveElement;
import kin.model.ComponentModel;

import robotinterface.motors.LinearMotor;
import robotinterface.motors.Servo;
import robotinterface.passives.AxisRotationPassive;
import robotinterface.passives.FullRotationPassive;
import robotinterface.passives.LinearPassive;

/**
 * Structure component - superclass of everything which occurs in a skeleton structure and
 * has included motor, sensors, statics, dynamics and simulation.
 *
 */
public abstract class Component {
		
	/**
	 * The body the component belongs to
	 */
	private Body body;
	
	/**
	 * The model the component is derived from
	 */
	private ComponentModel modelComponent;
	
	/**
	 * Part connected via this component, which has a reference point out of the two
	 * connected parts, this component also connects the two connected parts,
	 * this side here will be as point defined in the model closer to
	 * the reference point which lies (in the neighbored hierarchy) between this component and the core
	 */
	private FixSidePart fixSidePart = null;
	
	/**
	 * localID in fix-side or null if part if this component is reference point of everything connected to it
	 */
	private ConnectionPoint fixSideConnectionPoint = null;
	
	/**
	 * RotoTranslation from world to component coordinates or equivalent by parent part and localID


	 */
	private RotoTranslation rotoTranslationWorld;

	/**
	 * RotoTranslation from body-local to component coordinates or equivalent by parent part and localID
	 */
	private RotoTranslation rotoTranslationBodylocal;




	/**
	 * Monitor for synchronization
	 */
	protected static Object rototranslationMonitor = new Object();
	
	
	/**
	 * The important jobs are computed only once - 
	 * not again and again when they are needed
	 */
	private ArrayList<ServoComponent>
		recursivelyGetServosCache = null; 	
	/**
	 * Like the servo cache above, these caches are filled on the first call of the matching
	 * recursivelyGet method and never cleared afterwards. Parts attached later do not appear, and
	 * callers receive the same list instance on every call.
	 */
	private ArrayList<LinearMotorComponent>
	recursivelyGetMotorsCache = null;
	private ArrayList<PassiveElement>
	recursivelyGetPassiveElementsCache = null;
	
	
	
	/**
	 * Constructor of superclass
	 * @param modelComponent
	 */
	public Component(ComponentModel modelComponent) {
		this.modelComponent = modelComponent;
		// The world pose stays null until setRotoTranslationWorld is called, while the body-local
		// pose starts from RotoTranslation.create(). recursivelySetRotoTranslationWorld therefore
		// fails on a fresh component until a world pose is given.
		rotoTranslationBodylocal = RotoTranslation.create();
	}
	
		
	/**
	 * Copy constructor of superclass
	 * @param componentToClone
	 */
	public Component(Component componentToClone) {
		// The clone gets no body, no fix-side link and empty caches. It must be reattached with
		// setBody and setFixSidePart before getBody works.
		this.modelComponent = componentToClone.modelComponent;
		fixSidePart = null;
		fixSideConnectionPoint = null;
		// The pose fields refer to the same RotoTranslation objects as the original until either
		// side is given a new pose.
		rotoTranslationWorld = componentToClone.rotoTranslationWorld;
		rotoTranslationBodylocal = componentToClone.rotoTranslationBodylocal;


	}

	/**
	 * Clones the component. Must be implemented by the subclass.
	 */
	protected abstract Component cloneComponent ();





	/**
	 * get the description of the component
	 */
	public String getDescription() {
		return modelComponent.getDescription();
	}
	
	
	/**
	 * sets the body for the component
	 * NOT compatible at the moment with copy mechanism

	 */
	protected void setBody(Body body) {
		this.body = body;
	}
	
	/**
	 * @return the body of this part
	 */
	public Body getBody() {
		// This is thrown whenever setBody was never called, which includes every component made by
		// the copy constructor.
		if (body == null) throw new IllegalArgumentException("Body was not set before");
		return body;
	}	
	
	


	
	/**
	 * sets the fix-side part of the connection and the part-local ID
	 * NOT compatible at the moment with copy mechanism

	 */
	public void setFixSidePart(FixSidePart fixSidePart, ConnectionPoint fixSideConnectionPoint) {
		// Setting the same part again is allowed and may replace the connection point. A different
		// part, or null once a part is set, is rejected. Null is accepted while still unset.
		if (this.fixSidePart != null && this.fixSidePart != fixSidePart) {
			throw new IllegalArgumentException("FixSidePart already set");
		}
		this.fixSidePart = fixSidePart;
		this.fixSideConnectionPoint = fixSideConnectionPoint;
	}
		
	/**
	 * @return the part on the fix side of the part with this component (with smaller hierarchical index)
	 */
	public FixSidePart getFixSidePart() {
		return fixSidePart;
	}
	
	/**
	 * @return localID in part at fix side or null if part if this component is reference point of everything connected to it
	 */
	public ConnectionPoint getFixSideConnectionPoint() {
		return fixSideConnectionPoint;
	}

	/**
	 * @return connection points localID 0..n-1 occurring in this part, must be implemented by subclasses, superclass here has no connection points
	 */
	public ConnectionPoint[] getConnectionPoints() {
		// The default is empty, so a component that defines no points is a leaf in every recursive
		// walk.
		return new ConnectionPoint[0];
	}
	

	
	/**
	 * @return RotoTranslation from world to component coordinates or equivalent by parent part and localID

	 */
	public RotoTranslation getRotoTranslationWorld() {
		return rotoTranslationWorld;
	}



	/**
	 * sets RotoTranslation from world to component coordinates

	 */
	public void setRotoTranslationWorld(RotoTranslation rotoTranslation) {
		this.rotoTranslationWorld = rotoTranslation;
	}

	public double[] getPositionWorld() {
		return rotoTranslationWorld.getTranslation();
	}

	public double getHeight() {
		return rotoTranslationWorld.getTranslation()[2];
	}
	
	public double[][] getRotationWorld() {
		return rotoTranslationWorld.getRotationMatrix();
	}
	
	public double[] getAnglesWorld() {
		return rotoTranslationWorld.getEulerAngles();
	}
	
	public double[] getAnglesWorldReverse() {
		return rotoTranslationWorld.getEulerAnglesReverse();
	}
	

	/**
	 * @return the body-local RotoTranslation
	 */
	public RotoTranslation getRotoTranslationBodylocal() {
		return rotoTranslationBodylocal;
	}

	/**
	 * sets the body-local RotoTranslation

	 */
	public void setRotoTranslationBodylocal(RotoTranslation rotoTranslationBodylocal) {
		this.rotoTranslationBodylocal = rotoTranslationBodylocal;
	}

	
	public double[] getPositionBodylocal() {
		return rotoTranslationBodylocal.getTranslation();
	}
	
	public double[][] getRotationBodylocal() {
		return rotoTranslationBodylocal.getRotationMatrix();
	}



	
	/**
	 * recursively update position of the tail part referenced by the connection points, 
	 * or the power center, referenced by a touch point, all referenced by this and the entire subtree, 
	 * use this after relative position of the component to its tail part has changed
	 * implicitly sets again RotoTranslationWorld
	 */
	public void recursivelySetRotoTranslationWorld() {
		// One static monitor serves all components, so recursive updates and the snapshot methods
		// below exclude each other across every body. The lock is reentrant, which lets the
		// recursive call on each tail part take it again.
		synchronized(rototranslationMonitor) {

			// The root's world pose must be set first. For tail parts it is set just before their
			// recursive call.
			if (rotoTranslationWorld == null) throw new RuntimeException("setRotoTranslationWorld first has to be executed");

			// Touch points follow this component's new pose before any tail part is visited.
			if (this instanceof Touchable) {
				((Touchable) this).updateTouchPointPositions();
			}


			// Only fix-side parts own connection points, so the walk stops here for all others.
			if (!(this instanceof FixSidePart)) return;

			for (ConnectionPoint connectionPoint: getConnectionPoints()) {


				// Each connection point pose is its local offset combined with this component's
				// pose, once in world and once in body-local coordinates.
				connectionPoint.setRotoTranslationWorld(
						RotoTranslation.create(
								connectionPoint.getRotoTranslationLocal(),
								rotoTranslationWorld));

				connectionPoint.setRotoTranslationBodylocal(
						RotoTranslation.create(
								connectionPoint.getRotoTranslationLocal(),
								rotoTranslationBodylocal));

				Component tailSidePart = (Component) connectionPoint.getTailSidePart();

				// The tail part takes the connection point's pose objects themselves, so both hold
				// the same instances until one is replaced.
				tailSidePart.setRotoTranslationWorld(connectionPoint.getRotoTranslationWorld());
				tailSidePart.setRotoTranslationBodylocal(connectionPoint.getRotoTranslationBodylocal());

				// This must come after the two setters above, because the recursion reads the tail
				// part's world and body-local poses.
				tailSidePart.recursivelySetRotoTranslationWorld();

			}
		}
	}


	/**
	 * @return synchronized array of the body-local roto-translations of the arrayed components
	 */
    public static RotoTranslation[] getSynchronizedRotoTranslationsBodylocal(Component[] components) {
        // The array is built under the shared monitor, so all entries stem from one tree state
        // rather than one partly changed by a concurrent recursive update.
        synchronized (rototranslationMonitor) {
            RotoTranslation[] rts = new RotoTranslation[components.length];
            for (int i=0; i < rts.length; i++)
                rts[i] = RotoTranslation.create(components[i].getRotoTranslationBodylocal());
            return rts;
        }
    }

	/**
	 * @return synchronized array of the world roto-translations of the arrayed components
	 */
	public static RotoTranslation[] getSynchronizedRotoTranslationsWorld(Component[] components) {
		// The same consistency rule applies as for the body-local snapshot above.
		synchronized (rototranslationMonitor) {
			RotoTranslation[] rts = new RotoTranslation[components.length];
			for (int i=0; i < rts.length; i++)
				rts[i] = RotoTranslation.create(components[i].getRotoTranslationWorld());
			return rts;
		}
	}


  
    /**
     * @return ArrayList of all touch-points occurring in this component and the parts connected to it
     */

    public ArrayList<TouchPoint> getAllTouchPoints() {
        
        ArrayList<TouchPoint> touchPoints = new ArrayList<TouchPoint>();
        addAllTouchPoints(touchPoints);
        return touchPoints;
    }
    
    /**
     * appends all touch-points connected to this component to the list, called recursively to construct the list
     */
    private void addAllTouchPoints(ArrayList<TouchPoint> touchPoints) {
        
        // The order is depth-first: own touch points first, then each tail subtree in
        // connection-point order. The servo, motor, passive and ID walks below follow the same
        // order.
        if (this instanceof Touchable) {
            TouchPoint [] thisTouchPoints = ((Touchable) this).touchPoints();
            for (TouchPoint thisTouchPoint: thisTouchPoints) touchPoints.add(thisTouchPoint);
        }
        if (this instanceof FixSidePart) {
            ConnectionPoint[] connectionPoints = getConnectionPoints();
            for (ConnectionPoint connectionPoint: connectionPoints) {
                ((Component) connectionPoint.getTailSidePart()).addAllTouchPoints(touchPoints);
            }
        }
    }
    
    
	/**
	 * @return ArrayList of all servos occurring in this component and the parts connected to it
	 */

	public ArrayList<ServoComponent> recursivelyGetServos() {
			
		// This returns the list from the first call, so structural changes made afterwards are not
		// reflected.
		if (recursivelyGetServosCache != null) return recursivelyGetServosCache ;

		ArrayList<ServoComponent> servos = new ArrayList<ServoComponent>();
		recursivelyAddServos(servos);
		
		recursivelyGetServosCache = servos;
		return servos;
	}
	
	/**
	 * appends all servos occurring in this part to the list, called recursively to construct the list
	 */
	private void recursivelyAddServos(ArrayList<ServoComponent> servos) {
		
		if (this instanceof ServoComponent) {
			ServoComponent servo = (ServoComponent) this;
			servos.add(servo);
		}
		if (this instanceof FixSidePart) {
			ConnectionPoint[] connectionPoints = getConnectionPoints();
			for (ConnectionPoint connectionPoint: connectionPoints) {
				((Component) connectionPoint.getTailSidePart()).recursivelyAddServos(servos);
			}
		}
	}	
	



	/**
	 * sets the default angle for all servos occurring in this component and the parts connected to it
	 */

	public void recursivelySetDefaultServoAngles() {
 		// This uses the cached servo list, so only servos present at its first computation get a
 		// default angle.
 		for (ServoComponent servo: recursivelyGetServos()) servo.setDefaultServoAngle();
	}
	
	
	
	/**
	 * @return ArrayList of all motors occurring in this part
	 */

	public ArrayList<LinearMotorComponent> recursivelyGetMotors() {
			
		if (recursivelyGetMotorsCache != null) return recursivelyGetMotorsCache ;

		ArrayList<LinearMotorComponent> motors = new ArrayList<LinearMotorComponent>();
		recursivelyAddMotors(motors);
		
		recursivelyGetMotorsCache = motors;
		return motors;
	}
	
	/**
	 * appends all motors occurring in this part to the list, called recursively to construct the list
	 */
	private void recursivelyAddMotors(ArrayList<LinearMotorComponent> motors) {
		
		if (this instanceof LinearMotorComponent) {
			LinearMotorComponent motor = (LinearMotorComponent) this;
			motors.add(motor);
		}
		if (this instanceof FixSidePart) {
			ConnectionPoint[] connectionPoints = getConnectionPoints();
			for (ConnectionPoint connectionPoint: connectionPoints) {
				((Component) connectionPoint.getTailSidePart()).recursivelyAddMotors(motors);
			}
		}
	}	
	



	/**
	 * sets the default length for all motors occurring in this components and the parts connected to it
	 */

	public void recursivelySetDefaultMotorLengths() {
 		// This uses the cached motor list, so only motors present at its first computation get a
 		// default length.
 		for (LinearMotorComponent motor: recursivelyGetMotors()) motor.setDefaultMotorLength();
	}
	
	
	
	/**
	 * @return ArrayList of all passived elements occurring in this part and in all parts connected to it by this part directly or indirectly
	 */

	public ArrayList<PassiveElement> recursivelyGetPassiveElements() {
			
		if (recursivelyGetPassiveElementsCache != null) return recursivelyGetPassiveElementsCache ;

		ArrayList<PassiveElement> passive = new ArrayList<PassiveElement>();
		recursivelyAddPassiveElements(passive);
		
		recursivelyGetPassiveElementsCache = passive;
		return passive;
	}
	
	/**
	 * appends all passive elements occurring in this part to the list, called recursively to construct the list
	 */
	private void recursivelyAddPassiveElements(ArrayList<PassiveElement> passive) {
		
		if (this instanceof PassiveElement) passive.add((PassiveElement) this);
		if (this instanceof FixSidePart) {
			ConnectionPoint[] connectionPoints = getConnectionPoints();
			for (ConnectionPoint connectionPoint: connectionPoints) {
				Component tailPart = (Component) connectionPoint.getTailSidePart();
				tailPart.recursivelyAddPassiveElements(passive);
			}
		}
	}
	
	



	/**
	 * Unlike the recursivelyGet methods, each of these map builders walks the tree afresh on every
	 * call and returns a new map.
	 */
	public HashMap<Integer,Servo> getAllServos() {
		
		HashMap<Integer,Servo> servos = new HashMap<Integer,Servo>();
		addAllIdentifiable(servos, ServoComponent.class);
		return servos;
	}


	public HashMap<Integer,LinearMotor> getAllLinearMotors() {
		
		HashMap<Integer,LinearMotor> motors = new HashMap<Integer,LinearMotor>();
		addAllIdentifiable(motors, LinearMotorComponent.class);
		return motors;
	}


	public HashMap<Integer,FullRotationPassive> getAllFullRotationPassives() {
		
		HashMap<Integer,FullRotationPassive> passives = new HashMap<Integer,FullRotationPassive>();
		addAllIdentifiable(passives, FullRotationPassive.class);
		return passives;
	}


	public HashMap<Integer,AxisRotationPassive> getAllAxisRotationPassives() {
		
		HashMap<Integer,AxisRotationPassive> passives = new HashMap<Integer,AxisRotationPassive>();
		addAllIdentifiable(passives, AxisRotationPassive.class);
		return passives;
	}


	public HashMap<Integer,LinearPassive> getAllLinearPassives() {
		
		HashMap<Integer,LinearPassive> passives = new HashMap<Integer,LinearPassive>();
		addAllIdentifiable(passives, LinearPassive.class);
		return passives;
	}

	
	/**
	 * adds all components occurring in this component and the parts connected to it,
	 * which are instances of the Identifiable-subclass identifiableClass, to the map by their ID
	 * ID must be unique, IDs should therefore be numbered from 0 on
	 */
	private void addAllIdentifiable(
			HashMap identifiables, Class identifiableClass) {
		
		// The duplicate check runs before the negative check, so an ID seen twice is reported as a
		// duplicate even if negative. For example, IDs 0, 1, 1 fail on the second 1, while a first
		// ID of -1 fails as missing.
		if (identifiableClass.isInstance(this)) {
			int id = ((Identifiable) this).getID();
			if (identifiables.get(id) != null) throw new RuntimeException(
				identifiableClass.getName() + " with ID " + id + " appeared twice");
			if (id < 0) throw new RuntimeException(identifiableClass.getName() + " without ID found");
			// The int key is boxed to Integer, matching the lookup above and the Integer keys of
			// the typed maps.
			identifiables.put(id, this);
		}
		if (this instanceof FixSidePart) {
			ConnectionPoint[] connectionPoints = getConnectionPoints();
			for (ConnectionPoint connectionPoint: connectionPoints) {
				((Component) connectionPoint.getTailSidePart()).addAllIdentifiable(identifiables, identifiableClass);
			}
		}
	}
	
	
	/**
	 * @return the model the part is derived from
	 */
	public ComponentModel getModelComponent() {
		return modelComponent;
	}
	  

	
	/**
	 * ticks the simulation time by delta time on the component
	 */
	public void tickSimulation(long delta) {
		
	}
	
	/**
	 * ticks the simulation time by delta time on the component including all its tail-side parts
	 */
	public void recursivelyTickSimulation(long delta) {
		
		// Each component ticks before its tail parts, and all receive the same delta.
		tickSimulation(delta);
		if (!(this instanceof FixSidePart)) return;
		
		for (ConnectionPoint connectionPoint: getConnectionPoints()) {
			Component tailSidePart = (Component) connectionPoint.getTailSidePart();
			tailSidePart.recursivelyTickSimulation(delta);
		}
	}
	
	public void dump() {
		
		System.out.println("Component class: " + this.getClass().getName());
		
		System.out.println("Model Component class: " + 
				(modelComponent == null? "null": modelComponent.getClass().getName()));
		System.out.println("Fix-side-part class: " + 
				(fixSidePart == null? "null": fixSidePart.getClass().getName()));
		System.out.println("Fix-side connection point: " + 
				((fixSideConnectionPoint == null)? "null": "available"));

		if (rotoTranslationWorld == null) System.out.println("RotoTranslationWorld=null");		
		else {
			System.out.println("RotationWorld:");
			Matrix.dumpMatrix(rotoTranslationWorld.getRotationMatrix(),"0.0");
			System.out.println("TranslationWorld:");	
			Matrix.dumpVector(rotoTranslationWorld.getTranslation(),"0.0");			
		}

	}

	public void recursivelyDump() {
		dump();
		// All connection points of this component are printed first, then each tail subtree is
		// dumped in the same order.
		if (!(this instanceof FixSidePart)) return;
		ConnectionPoint[] connectionPoints = getConnectionPoints();
		for (int i=0; i < connectionPoints.length; i++) {
			ConnectionPoint connectionPoint = connectionPoints[i];
			System.out.println("------------------------------");
			System.out.println("Connection Point " + i + ":");
			connectionPoint.dump();
		}
		for(ConnectionPoint connectionPoint: connectionPoints) {
			System.out.println("==============================");
			((Component) connectionPoint.getTailSidePart()).recursivelyDump();
		}
	}	
}
