package app.resources;

/** Resource IDs for arrays. */
public final class Arrays2 {

  // clang-format off
  public static int arrayA = 2132017157;
  /**
   * arrayB is 0x7F140006, one entry after arrayA at 0x7F140005.
   */
  public static int arrayB = 2132017158;
  // clang-format on
  // PPF add transaction
  public static int transactionTypes = in.synoren.myportfolio.R.array.ppf_transaction_types;
  // mutual fund systematic plans
  public static int frequencies = in.synoren.myportfolio.R.array.plan_frequencies;
}
