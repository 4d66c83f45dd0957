/*
 * Gathers integer resource IDs: four rising literals from 2131886790, then two MODE fields that
 * read the app's R.integer entries when the class is first initialized.
 */
package app.resources;

/** Resource IDs for integers. */
public final class Integers {

  // clang-format off
  public static int integerA = 2131886790;
  public static int integerB = 2131886794;
  public static int integerC = 2131886796;
  public static int integerD = 2131886799;
  public static int MODE_DYNAMIC_DARK_FOLLOW_SYSTEM = in.synoren.myportfolio.R.integer.mode_dynamic_dark_follow_system;
  public static int MODE_DYNAMIC_LIGHT_FOLLOW_SYSTEM = in.synoren.myportfolio.R.integer.mode_dynamic_light_follow_system;
  // clang-format on
}
