/*
 * Lists fourteen attribute resource IDs as public, non-final static int literals in increasing
 * order.
 */
package app.resources;

/** Resource IDs for attributes. */
public final class Attrs {

  // clang-format off
  public static int attrA = 2130903046;
  public static int attrB = 2130903047;
  public static int attrC = 2130903048;
  public static int attrD = 2130903049;
  public static int attrE = 2130903050;
  public static int attrF = 2130903051;
  /**
   * Values jump here from 2131903051 for attrF to 2131903055; every other step is one.
   */
  public static int attrG = 2130903055;
  public static int attrH = 2130903056;
  public static int attrI = 2130903057;
  public static int attrJ = 2130903058;
  public static int attrK = 2130903059;
  public static int attrL = 2130903060;
  public static int attrM = 2130903061;
  public static int attrN = 2130903062;
  // clang-format on
}
