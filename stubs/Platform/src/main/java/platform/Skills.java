/* Stand-in for the outside Platform module: the skills that enable parts of the manipulator
 * API. Only the members the Simulator calls. See README.md.
 */
package platform;

/**
 * Skills, set by -skills as a list of +token (on) and -token (off).
 */
public class Skills
{
  /** The manipulator hands its controller direct kinematics */
  public static boolean mandirkin;
  /** The manipulator hands its controller inverse kinematics */
  public static boolean maninvkin;
  
  private static final String[] TOKENS = {"mandirkin", "maninvkin"};
  private static final String[] HELP = {"manipulator's direct kinematics", "manipulator's inverse kinematics"};
  
  /**
   * Prints the skill tokens.
   * @param indent the columns to indent
   */
  public static void dumpHelp(int indent)
  {
    for (int i=0; i < TOKENS.length; i++)
      System.out.println(" ".repeat(indent) + TOKENS[i] + ": " + HELP[i]);
  }
  
  /**
   * Sets the default skills, used when no -skills is given: all on.
   */
  public static void noCommandlineParams()
  {
    mandirkin = true;
    maninvkin = true;
  }
  
  /**
   * Starts from the defaults and applies a list of +token and -token, comma separated.
   * @param params the list, e.g. "+mandirkin,-maninvkin"
   * A token without sign or an unknown token is reported and ends the program, as the other
   * option errors do.
   */
  public static void passCommandlineParams(String params)
  {
    noCommandlineParams();
    for (String t : params.split(","))
    {
      t = t.trim();
      if (t.length() < 2 || (t.charAt(0) != '+' && t.charAt(0) != '-'))
        fail("Skill token must start with + or - but is '" + t + "'");
      boolean on = t.charAt(0) == '+';
      if (t.substring(1).equals(TOKENS[0]))
        mandirkin = on;
      else if (t.substring(1).equals(TOKENS[1]))
        maninvkin = on;
      else
        fail("Unknown skill token '" + t.substring(1) + "'");
    }
  }
  
  private static void fail(String msg)
  {
    System.out.println("Illegal -skills: " + msg);
    System.exit(1);
  }
}
