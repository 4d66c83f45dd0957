package app.resources;

/** Resource IDs for menus. */
public final class Menus {
  public static int addSystematicPlan = in.synoren.myportfolio.R.menu.add_systematic_plan;
}
