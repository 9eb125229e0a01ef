/* Stand-in for the outside Robotinterface module: only the members the Simulator and its
 * robots use. See README.md.
 */
package robotinterface;

/**
 * Evaluates the variables and expressions of the environment for controllers and trigger
 * processors.
 */
public interface Evaluator
{
  /** @throws IllegalArgumentException if the string variable is unknown */
  String evalStringExpression(String expression);
  /** @throws IllegalArgumentException if the expression is not a valid int expression */
  int evalIntExpression(String expression);
  /** @throws IllegalArgumentException if the expression is not valid */
  double evalDoubleExpression(String expression);
}
