package app.resources;

/** Resource IDs for dimens. */
public final class Dimens {

  // clang-format off
  public static int dimenA = 2131165357;
  // clang-format on
  public static int itemMargin = in.synoren.myportfolio.R.dimen.item_margin;
}
