package kin.dyn;

import java.util.ArrayList;
import java.util.HashMap;

import kin.dyn.closed.ClosedChain;
import kin.model.BodyModel;
import kin.model.ComponentModel;
import kin.model.closed.ClosedChainModel;

/*@ One body, composed of several components attached to it. The body is the
 *	fix-side part for the components connected to its connection points.
*/
public class Body extends Component implements FixSidePart
  {
	/*@ Create a body starting from a body model.
	*	@param model The body model to use for this body.
	*	@param connPoints The connection points used to connect components to
	*	this body.
	*/
	public Body(BodyModel model, ConnectionPoint []connPoints)
	  {
		super(model);
		this.connectionPoints = connPoints;
		
		// Connect this body as the fix-side part of all connection points
		//

		for(ConnectionPoint connPoint: connPoints)
			connPoint.setFixSidePart(this);
	  }
	
	/*@ Create a body as a (formal) clone of another given body.
	*	@param body The body to clone.
	*/
	public Body(Body body) 
	  {
		super(body);
		// Each connection point is copied and its fix side bound to the new body, not the
		// original. Tail sides are attached later by recursivelyClone.
		this.connectionPoints = new ConnectionPoint[body.connectionPoints.length];

		for(int i=0; i<body.connectionPoints.length; i++)
		  {
			this.connectionPoints[i] = new ConnectionPoint(body.connectionPoints[i]);
			this.connectionPoints[i].setFixSidePart(this);
		  }
	  }
		
	@Override
	protected Component cloneComponent() { return new Body(this); }
	@Override
	/*@ Return the connection points on this body.
	 *	@return The connection points on this body.
	 */
	public ConnectionPoint[] getConnectionPoints() { return connectionPoints; }
	/*@ Get the closed kinematics chains starting from this body.
	*	@return The closed kinematics chains starting from this body.
	*/
	public ArrayList<ClosedChain> getClosedChains() { return closedChains; }
	
	/*@ Create all the components of the body from its model.
	 *	@param model The model of the body to create.
	 *	@return The body created.
	 */
	public static Body recursivelyCreateComponents(BodyModel model)
	  {
		// A fresh map is passed rather than null, so the closed chains receive the map of all
		// created components.
		return recursivelyCreateComponents(model,new HashMap<ComponentModel,Component>());
	  }
	
	/*@ Create all the components of the body from its model.
	 *	@param model The model of the body to create.
	 *	@param modelsMap A map that may be filled with all the created components.
	 *	This map can be null.
	 *	@return The body created.
	 */
	public static Body recursivelyCreateComponents(BodyModel model, HashMap<ComponentModel,Component> modelsMap)
	  {
		Body body = null;

		ArrayList<ComponentModel> models = new ArrayList<ComponentModel>();
		ArrayList<ConnectionPoint> connPts = new ArrayList<ConnectionPoint>();

		models.add(model);
		connPts.add(null);

		// Taking the last entry gives a depth-first build. The root model is taken first, so body
		// is assigned before any child calls setBody.
		while(models.size() > 0)
		  {
			// Take a model
			//

			int last = models.size() - 1;
			ComponentModel currentModel = models.get(last);
			ConnectionPoint connPt = connPts.get(last);
			models.remove(last);
			connPts.remove(last);

			// Create the component for this model
			//

			Component component = currentModel.createDynamicComponent();
			if(modelsMap != null) modelsMap.put(currentModel, component);
			if(currentModel == model) body = (Body) component;

			// Set the body for this component
			//

			component.setBody(body);

			// Attach this component to the parent component
			//

			if(connPt != null)
			  {
				connPt.setTailSidePart((TailSidePart) component);
				component.setFixSidePart(connPt.getFixSidePart(), connPt);
			  }

			// If this component is a fix-side part, add all the children
			// (i.e. components attached to the connection points) to the queue
			//

			if(component instanceof FixSidePart)
				for(ConnectionPoint connPoint: component.getConnectionPoints())
				  {
					models.add((ComponentModel) connPoint.getTailSidePartModel());
					connPts.add(connPoint);
				  }
		  }

		// Create the closed kinematics chains relative to this body
		//

		body.closedChains = new ArrayList<ClosedChain>();

		// Closed chains are created only after the whole tree exists, so they can resolve their
		// component models through modelsMap.
		for(ClosedChainModel chainModel: model.getClosedChains())
			body.closedChains.add(new ClosedChain(chainModel, modelsMap));

		// Return the composed body

		return body;
	  }

	/*@ Create a copy of this body up to the last component. Only components
	 *	based (directly or indirectly) on fix-side parts are considered in this
	 *	recursion.
	 *	@return The component created as cloned of this body. This new component
	 *	is part of a completely new body.
	 */
	public Component recursivelyClone()
	  {
		return recursivelyClone(new HashMap<Component,Component>());
	  }

	/*@ Create a copy of this body up to the last component. Only components
	 *	based (directly or indirectly) on fix-side parts are considered in this
	 *	recursion.
	 *	@param componentsMap A map to be filled with the cloned components where
	 *	each key is the original component and each value the cloned component.
	 *	@return The body created as cloned of this body.
	 */
	public Body recursivelyClone(HashMap<Component,Component> componentsMap)
	  {
		Body body = null;
		
		// Cloning holds rototranslationMonitor. recursivelySetRotoTranslationWorld takes the same
		// lock, so components cannot be repositioned partway through a copy.
		synchronized(rototranslationMonitor)
		  {
			ArrayList<Component> components = new ArrayList<Component>();
			ArrayList<ConnectionPoint> connPts = new ArrayList<ConnectionPoint>();
	
			components.add(this);
			connPts.add(null);
	
			// components and connPts are parallel stacks kept in step. Each entry pairs an
			// original component with the cloned connection point its clone must hang from, or
			// null for the root. The root is popped first, so body is set before any child calls
			// setBody.
			while(components.size() > 0)
			  {
				// Take a component
				//

				int last = components.size() - 1;
				Component component = components.get(last);
				ConnectionPoint connPt = connPts.get(last);
				components.remove(last);
				connPts.remove(last);

				// Create the clone of this component
				//

				Component cloneComponent = component.cloneComponent();
				if(componentsMap != null) componentsMap.put(component, cloneComponent);
				if(component == this) body = (Body) cloneComponent;

				// Set the body for this component
				//

				cloneComponent.setBody(body);

				// Attach this component to the parent component
				//

				if(connPt != null)
				  {
					connPt.setTailSidePart((TailSidePart) cloneComponent);
					cloneComponent.setFixSidePart(connPt.getFixSidePart(), connPt);
				  }

				// If this component is a fix-side part, add all the children
				// (i.e. components attached to the connection points) to the queue
				//

				if(cloneComponent instanceof FixSidePart)
					for(int i=0; i<component.getConnectionPoints().length; i++)
					  {
						// Connection points are paired by index. This requires the clone to carry
						// the same connection points in the same order as the original, as the
						// Body copy constructor builds them.
						ConnectionPoint connPoint = component.getConnectionPoints()[i];
						ConnectionPoint cloneConnPt = cloneComponent.getConnectionPoints()[i];
						components.add((Component) connPoint.getTailSidePart());
						connPts.add(cloneConnPt);
					  }
			  }

			// Create the closed kinematics chains relative to this body
			//

			body.closedChains = new ArrayList<ClosedChain>();

			// Chains are rebuilt only after every component has been cloned, so componentsMap
			// already holds every original component a chain may refer to.
			for(ClosedChain chain: closedChains)
				body.closedChains.add(new ClosedChain(chain,componentsMap));
		  }
		
		// Return the composed body

		return body;
	  }

	@Override
	/*@ Determine the rototranslation with respect to the world for this object
	 *	and all its children. If the body has closed kinematics chains, the
	 *	passive elements of the chains are determined and the rototranslation
	 *	is computed again.
	 */
	public void recursivelySetRotoTranslationWorld()
	  {
		// Set from the body
		//

		synchronized(rototranslationMonitor)
		  {
		    // The first pass places every component from the current joint values. The passive
		    // chain elements are then determined, and a second pass propagates their new values
		    // down the tree. Without chains one pass is enough. closedChains must already have
		    // been set by recursivelyCreateComponents or recursivelyClone.
		    super.recursivelySetRotoTranslationWorld();

		    // Check whether the body has closed kinematics chains
		    //

		    if(this.closedChains.size() > 0)
		      {
		    	// Set the position of the passive joints of the chains
				//

		    	for(ClosedChain closedChain: this.closedChains)
		    	  closedChain.determinePassiveElements();

		    	// Set the relative positions of the chain (again) to this component
				//

		    	super.recursivelySetRotoTranslationWorld();
		      }
		  }
	  }
	
	// PRIVATE INTERFACE
	//

	// Connection points and closed kinematics chains
	private ConnectionPoint []connectionPoints = null;
	private ArrayList<ClosedChain> closedChains = null;
  }
