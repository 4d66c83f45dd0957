package app.resources;

/** Resource IDs for bools. */
public final class Bools {

  // clang-format off
  public static int boolA = 2131689472;
  /**
   * boolA is 0x7F0F0000, so entry zero is a valid ID; boolB is 0x7F0F0002.
   */
  public static int boolB = 2131689474;
  public static int boolC = 2131689475;
  public static int boolD = 2131689476;
  public static int boolE = 2131689477;
  // clang-format on
}
