/*
 * Holds animator resource IDs: seven literal ints, with 2131623939 skipped after animatorB, and
 * symbolMap, which reads the app's R.menu class.
 */
package app.resources;

/** Resource IDs for animators. */
public final class Animators {

  // clang-format off
  public static int animatorA = 2131623937;
  public static int animatorB = 2131623938;
  public static int animatorC = 2131623940;
  public static int animatorD = 2131623941;
  public static int animatorE = 2131623942;
  public static int animatorF = 2131623943;
  public static int animatorG = 2131623944;
  // clang-format on
  public static int symbolMap = in.synoren.myportfolio.R.menu.symbol_map;
}
