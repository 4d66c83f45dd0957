package app.resources;

/** Resource IDs for colors. */
public final class Colors {

  // clang-format off
  public static int colorA = 2131100467;
  public static int notificationColor = in.synoren.myportfolio.R.color.notification_color;
  // clang-format on
}
