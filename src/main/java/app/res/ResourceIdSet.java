/*
 * Three public static non-final int fields, each initialized to the hex value in its name.
 */
package app.res;

public final class ResourceIdSet {
  public static int res7f120140 = 0x7f120140;
  public static int res7f120142 = 0x7f120142;
  public static int res7f120143 = 0x7f120143;
}
