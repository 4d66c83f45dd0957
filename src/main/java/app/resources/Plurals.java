/*
 * Static fields copy the three summary description plural resource IDs from the app's generated R
 * class, under camel-case names.
 */
package app.resources;

/** Resource IDs for plurals. */
public final class Plurals {
  public static int summaryDescription1 = in.synoren.myportfolio.R.plurals.summary_description_1;
  public static int summaryDescription2 = in.synoren.myportfolio.R.plurals.summary_description_2;
  public static int summaryDescription3 = in.synoren.myportfolio.R.plurals.summary_description_3;
}
