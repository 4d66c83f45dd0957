/*
 * Maps layout names to resource ID ints. Thirty-two fields hold literal values. The rest read the
 * app's R.layout class when Layouts is first initialized, so they take that class's values while
 * the literals stay as written. Every field is public static and not final, so code elsewhere can
 * reassign it for all readers, and none is a constant expression usable as a switch case label.
 */
package app.resources;

/** Resource IDs for layouts. */
public final class Layouts {

  // clang-format off
  public static int layoutUpperA = 2131494180;
  /**
   * Upper literals are 2131494180, then 2131494182 to 2131494186, all above the largest lower
   * literal, 2131494175.
   */
  public static int layoutUpperB = 2131494182;
  public static int layoutUpperC = 2131494183;
  public static int layoutUpperD = 2131494184;
  public static int layoutUpperE = 2131494185;
  public static int layoutUpperF = 2131494186;
  /**
   * Lower literals rise strictly in declaration order from 2131492892, and no literal in this
   * class repeats another.
   */
  public static int layoutLowerA = 2131492892;
  public static int layoutLowerB = 2131492893;
  public static int layoutLowerC = 2131492894;
  public static int layoutLowerD = 2131492895;
  public static int layoutLowerE = 2131493099;
  public static int layoutLowerF = 2131493191;
  public static int layoutLowerG = 2131493192;
  public static int layoutLowerH = 2131493208;
  public static int layoutLowerI = 2131493211;
  public static int layoutLowerJ = 2131493212;
  public static int layoutLowerK = 2131493213;
  public static int layoutLowerL = 2131493214;
  public static int layoutLowerM = 2131493215;
  public static int layoutLowerN = 2131493216;
  public static int layoutLowerO = 2131493217;
  public static int layoutLowerP = 2131493218;
  public static int layoutLowerQ = 2131493219;
  public static int layoutLowerR = 2131493220;
  public static int layoutLowerS = 2131493221;
  public static int layoutLowerT = 2131493545;
  public static int layoutLowerU = 2131493546;
  public static int layoutLowerV = 2131493586;
  public static int layoutLowerW = 2131493587;
  public static int layoutLowerX = 2131494173;
  public static int layoutLowerY = 2131494174;
  public static int layoutLowerZ = 2131494175;
  // clang-format on
  // stocks and SGB
  public static int fragmentAddPurchase = in.synoren.myportfolio.R.layout.fragment_add_purchase;
  public static int fragmentAddSale = in.synoren.myportfolio.R.layout.fragment_add_sale;
  public static int fragmentAddBonusIssue = in.synoren.myportfolio.R.layout.fragment_add_bonus_issue;
  public static int fragmentAddDividend = in.synoren.myportfolio.R.layout.fragment_add_dividend;
  public static int stockSuggestionItem = in.synoren.myportfolio.R.layout.stock_suggestion_item;
  // settings
  public static int activityMainPreferences = in.synoren.myportfolio.R.layout.activity_main_preferences;
  public static int activityGoogleDrivePreferences = in.synoren.myportfolio.R.layout.activity_google_drive_preferences;
  public static int importCasActivity = in.synoren.myportfolio.R.layout.import_cas_activity;
  // PPF add transaction
  public static int addTransactionFragment = in.synoren.myportfolio.R.layout.ppf_add_transaction_fragment;
  /**
   * Reads R.layout.dropdown_menu, an entry not named after the field.
   */
  public static int dropdownItem = in.synoren.myportfolio.R.layout.dropdown_menu;
  // mutual fund entry forms
  public static int investmentTransaction = in.synoren.myportfolio.R.layout.mf_investment_transaction;
  public static int redemptionTransaction = in.synoren.myportfolio.R.layout.mf_redemption_transaction;
  public static int dividendReinvestmentTransaction = in.synoren.myportfolio.R.layout.mf_dividend_reinvestment_transaction;
  public static int dividendPayoutTransaction = in.synoren.myportfolio.R.layout.mf_dividend_payout_transaction;
  /**
   * Reads R.layout.item_scheme_suggestion, whose word order differs from the field name.
   */
  public static int schemeSuggestionItem = in.synoren.myportfolio.R.layout.item_scheme_suggestion;
  public static int fragmentAddSystematicPlan = in.synoren.myportfolio.R.layout.fragment_add_systematic_plan;
  // CSV import wizard
  public static int importCsvActivity = in.synoren.myportfolio.R.layout.import_csv_activity;
  public static int pickFileFragment = in.synoren.myportfolio.R.layout.pick_file_fragment;
  public static int mapColumnsFragment = in.synoren.myportfolio.R.layout.map_columns_fragment;
  public static int fragmentSymbolMap = in.synoren.myportfolio.R.layout.fragment_symbol_map;
  public static int mappingInput = in.synoren.myportfolio.R.layout.mapping_input;
  public static int fragmentSummary = in.synoren.myportfolio.R.layout.fragment_summary;
}
