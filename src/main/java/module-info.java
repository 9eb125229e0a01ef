/*@ Kinematic Simulator module. The Simulator is based on the core
 *	representation of the robot in terms of components. The components
 *	are assembled in a tree-like structure that reflects the mechanical
 *	composition of the robot, starting from its main body and branching
 *	through the connection points of the components.
 */
module Simulator {
	requires java.desktop;
	requires javafx.controls;
	requires javafx.swing;
	requires Platform;
	// Basics supplies the basics.math types, such as Matrix and RotoTranslation, which appear in
	// signatures of exported classes.
	requires Basics;
	// Robotinterface supplies the robotinterface types, such as DirectKinematics, Joint and the
	// motor interfaces, that kin.dirkin and kin.dyn implement or consume.
	requires Robotinterface;
	
	exports kin.sim;						/* Export classes for all the subclasses
										   	of the Simulation class. */
	exports kin.sim.debug;				// Export classes to implement debugging.
	exports kin.sim.cmd;					// Export classes to implement command line.
	exports kin.sim.trid;					// Export classes to implement a 3D class.
	exports kin.sim.trid.renderobj;		// Export classes to implement a 3D renderable object

	exports kin.render;				/*@ Export implementation of rendering.
									 */
	exports kin.render.renderobj;			// Export classes to implement renderable objects.

	exports kin.renderfx;				/*@ Export implementation of rendering in a
									 *	JavaFX window.
									 */
	exports kin.renderfx.renderobj;		// Export classes to implement renderable objects.


	exports kin.trigger;					// Export classes to implement Triggering.

	exports kin.env;						// Export the kin.env package.
	exports kin.env.geom;					// Export the kin.env.geom package.
	exports kin.env.obstacles;			// Export the kin.env.obstacles package.
	exports kin.env.obstaclesdyn;			// Export the kin.env.obstaclesdyn package.
	exports kin.env.trigger;				// Export the kin.env.trigger package.
	exports kin.phy;						// Export the main kin.phy package.
	exports kin.dyn;						// Export the main kin.dyn package.
	exports kin.model;	// Export the main kin.model package.
	exports kin.model.closed;	// Export the kin.model.closed package.
	exports kin.execmodels;				// Export the execution models package.
	// kin.dirkin and kin.dyn are both exported, so clients can build a Body and pass it to
	// DirectModelKinematics.
	exports kin.dirkin;					// Export the classes for direct kinematics.
	exports kin.invkin.jacobian;			// Export classes for the Jacobian-based inverse kinematics.
	exports kin.invkin.closed;			// Export classes for closed-form inverse kinematics.
	exports kin.invkin.downhill;			// Export classes for numerical solution of inverse
										   	// kinematics (down-hill algorithms).
	exports kin.dyn.closed;				// Export the classes for closed-kinematics chains.
}
