package app.resources;

/** Resource IDs for drawables. */
public final class Drawables {

  // clang-format off
  public static int drawableA = 2131230935;
  public static int drawableB = 2131230936;
  /**
   * drawableC is 0x7F0800DA, so entry numbers skip 0xD9 and aren't consecutive.
   */
  public static int drawableC = 2131230938;
  public static int notificationIcon = in.synoren.myportfolio.R.drawable.notification_icon;
  // clang-format on
}
