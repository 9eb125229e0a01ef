/* Stand-in for the outside module Basics (math, geometry, optimisation), which can't be had:
 * only the members the Simulator calls. See README.md.
 */
module Basics {
	// SVD (pseudo-inverse, rigid fit); the jar has no module name of its own, so its name comes
	// from the file name.
	requires commons.math3;

	exports basics.math;
	exports basics.math.rot;
	exports basics.math.solids;
	exports basics.math.downhill;
	exports basics.util;
	exports basics.obj;
}
