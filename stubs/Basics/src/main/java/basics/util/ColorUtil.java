/* Stand-in for the outside Basics module: colour helpers. Only the members the Simulator calls.
 * See README.md.
 */
package basics.util;

/**
 * Static colour helpers.
 */
public final class ColorUtil
{
  private ColorUtil()
  {
  }

  /**
   * Parses a hex colour "RRGGBB", optionally prefixed by '#' or "0x".
   * @return {r, g, b}, each 0..255
   * @throws IllegalArgumentException if hex is not of that form
   */
  public static int[] hex2col(String hex)
  {
    String h = hex.trim();
    if (h.startsWith("#"))
      h = h.substring(1);
    else if (h.startsWith("0x") || h.startsWith("0X"))
      h = h.substring(2);
    if (!h.matches("[0-9a-fA-F]{6}"))
      throw new IllegalArgumentException("Not a hex colour RRGGBB: '" + hex + "'");
    int c = Integer.parseInt(h, 16);
    return new int[] {c >> 16, (c >> 8) & 0xff, c & 0xff};
  }
}
