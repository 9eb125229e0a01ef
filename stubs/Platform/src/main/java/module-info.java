/* Stand-in for the outside module Platform (logging, time, setup, skills), which can't be had:
 * only the members the Simulator calls. See README.md.
 */
module Platform {
	exports platform;
}
