/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
module Robotinterface {
	exports robotinterface;
	exports robotinterface.trigger;
	exports robotinterface.cmd;
	exports robotinterface.motors;
	exports robotinterface.invkin;
	exports robotinterface.dirkin;
	exports robotinterface.manipulator;
	exports robotinterface.passives;
	exports robotinterface.debug;
}
