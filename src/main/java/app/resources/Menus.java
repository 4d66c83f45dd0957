/*
 * Static fields copy menu resource IDs from the app's generated R class, under camel-case names.
 */
package app.resources;

/** Resource IDs for menus. */
public final class Menus {
  public static int addSystematicPlan = in.synoren.myportfolio.R.menu.add_systematic_plan;
  public static int mapColumnsMenu = in.synoren.myportfolio.R.menu.map_columns_menu;
  public static int summary = in.synoren.myportfolio.R.menu.summary;
}
