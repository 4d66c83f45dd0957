/*
 * Gives view ID resource values readable int names. The first one hundred fields are literals. The
 * rest read R.id entries from the app's resource class when Ids is first initialized, and short
 * comments group them by screen. Several groups read the same R.id entry under a second name, so
 * two fields can hold one value and either may be used. All fields are public, static and not
 * final, so any code can reassign one for every reader, and none is a constant expression usable
 * as a switch case label.
 */
package app.resources;

/** Resource IDs for IDs. */
public final class Ids {

  // clang-format off
  public static int idUpperA = 2131296382;
  /**
   * Upper literals rise strictly: 2131296382 for idUpperA, 2131296487 here, then a consecutive run
   * from 2131296549 for idUpperC to 2131296572 for idUpperZ.
   */
  public static int idUpperB = 2131296487;
  public static int idUpperC = 2131296549;
  public static int idUpperD = 2131296550;
  public static int idUpperE = 2131296551;
  public static int idUpperF = 2131296552;
  public static int idUpperG = 2131296553;
  public static int idUpperH = 2131296554;
  public static int idUpperI = 2131296555;
  public static int idUpperJ = 2131296556;
  public static int idUpperK = 2131296557;
  public static int idUpperL = 2131296558;
  public static int idUpperM = 2131296559;
  public static int idUpperN = 2131296560;
  public static int idUpperO = 2131296561;
  public static int idUpperP = 2131296562;
  public static int idUpperQ = 2131296563;
  public static int idUpperR = 2131296564;
  public static int idUpperS = 2131296565;
  public static int idUpperT = 2131296566;
  public static int idUpperU = 2131296567;
  public static int idUpperV = 2131296568;
  public static int idUpperW = 2131296569;
  public static int idUpperX = 2131296570;
  public static int idUpperY = 2131296571;
  public static int idUpperZ = 2131296572;
  /**
   * The second upper run starts at 2131296908, one above idLowerZ0 at 2131296907, so every literal
   * from here to idUpperV0 lies above all lower literals.
   */
  public static int idUpperA0 = 2131296908;
  public static int idUpperB0 = 2131296909;
  public static int idUpperC0 = 2131296911;
  public static int idUpperD0 = 2131296912;
  public static int idUpperE0 = 2131296913;
  public static int idUpperF0 = 2131296914;
  public static int idUpperG0 = 2131296915;
  public static int idUpperH0 = 2131296916;
  public static int idUpperI0 = 2131296917;
  public static int idUpperJ0 = 2131296918;
  public static int idUpperK0 = 2131296920;
  public static int idUpperL0 = 2131296921;
  public static int idUpperM0 = 2131296927;
  public static int idUpperN0 = 2131296942;
  public static int idUpperO0 = 2131296944;
  public static int idUpperP0 = 2131296945;
  public static int idUpperQ0 = 2131296946;
  public static int idUpperR0 = 2131296947;
  public static int idUpperS0 = 2131296948;
  public static int idUpperT0 = 2131296949;
  public static int idUpperU0 = 2131296950;
  public static int idUpperV0 = 2131296953;
  /**
   * Lower literals rise strictly from 2131296314. idLowerZ at 2131296381 sits one below idUpperA,
   * and idLowerA0 at 2131296573 sits one above idUpperZ, so the lower and upper runs fill each
   * other's gaps and no literal in this class repeats another.
   */
  public static int idLowerA = 2131296314;
  public static int idLowerB = 2131296316;
  public static int idLowerC = 2131296317;
  public static int idLowerD = 2131296323;
  public static int idLowerE = 2131296327;
  public static int idLowerF = 2131296328;
  public static int idLowerG = 2131296329;
  public static int idLowerH = 2131296330;
  public static int idLowerI = 2131296331;
  public static int idLowerJ = 2131296332;
  public static int idLowerK = 2131296333;
  public static int idLowerL = 2131296334;
  public static int idLowerM = 2131296335;
  public static int idLowerN = 2131296336;
  public static int idLowerO = 2131296337;
  public static int idLowerP = 2131296338;
  public static int idLowerQ = 2131296339;
  public static int idLowerR = 2131296340;
  public static int idLowerS = 2131296341;
  public static int idLowerT = 2131296366;
  public static int idLowerU = 2131296367;
  public static int idLowerV = 2131296368;
  public static int idLowerW = 2131296369;
  public static int idLowerX = 2131296370;
  public static int idLowerY = 2131296380;
  public static int idLowerZ = 2131296381;
  /**
   * From idLowerA0 onward the steps widen, for example from 2131296638 for idLowerG0 to 2131296822
   * for idLowerH0, a step of 184.
   */
  public static int idLowerA0 = 2131296573;
  public static int idLowerB0 = 2131296574;
  public static int idLowerC0 = 2131296575;
  public static int idLowerD0 = 2131296576;
  public static int idLowerE0 = 2131296598;
  public static int idLowerF0 = 2131296599;
  public static int idLowerG0 = 2131296638;
  public static int idLowerH0 = 2131296822;
  public static int idLowerI0 = 2131296864;
  public static int idLowerJ0 = 2131296866;
  public static int idLowerK0 = 2131296867;
  public static int idLowerL0 = 2131296884;
  public static int idLowerM0 = 2131296885;
  public static int idLowerN0 = 2131296888;
  public static int idLowerO0 = 2131296889;
  public static int idLowerP0 = 2131296890;
  public static int idLowerQ0 = 2131296891;
  public static int idLowerR0 = 2131296894;
  public static int idLowerS0 = 2131296895;
  public static int idLowerT0 = 2131296896;
  public static int idLowerU0 = 2131296900;
  public static int idLowerV0 = 2131296902;
  public static int idLowerW0 = 2131296903;
  public static int idLowerX0 = 2131296904;
  public static int idLowerY0 = 2131296906;
  public static int idLowerZ0 = 2131296907;
  // clang-format on
  // stocks and SGB
  public static int actionSave = in.synoren.myportfolio.R.id.action_save;
  /**
   * The symbol fields pair a til_ entry with an actv_ entry, the same naming the scheme fields use
   * further down.
   */
  public static int tilSymbol = in.synoren.myportfolio.R.id.til_symbol;
  public static int actvSymbol = in.synoren.myportfolio.R.id.actv_symbol;
  /**
   * tilDate and etDate read the same R.id entries as dateLayout and date in the PPF group, so each
   * pair holds one value.
   */
  public static int tilDate = in.synoren.myportfolio.R.id.til_date;
  public static int etDate = in.synoren.myportfolio.R.id.et_date;
  public static int tilUnits = in.synoren.myportfolio.R.id.til_units;
  public static int etUnits = in.synoren.myportfolio.R.id.et_units;
  public static int tilPrice = in.synoren.myportfolio.R.id.til_price;
  public static int etPrice = in.synoren.myportfolio.R.id.et_price;
  public static int tilCharges = in.synoren.myportfolio.R.id.til_charges;
  public static int etCharges = in.synoren.myportfolio.R.id.et_charges;
  /**
   * tilAmount and etAmount share their R.id entries with amountLayout and amount in the PPF group
   * below.
   */
  public static int tilAmount = in.synoren.myportfolio.R.id.til_amount;
  public static int etAmount = in.synoren.myportfolio.R.id.et_amount;
  // PPF add transaction (toolbar: above)
  // settings
  public static int snackbarContainer = in.synoren.myportfolio.R.id.snackbar_container;
  /**
   * Settings fields read R.id entries whose snake-case names match the field names, such as
   * root_layout for rootLayout and validate_item for validateItem.
   */
  public static int rootLayout = in.synoren.myportfolio.R.id.root_layout;
  public static int infoText = in.synoren.myportfolio.R.id.info_text;
  public static int fileNameText = in.synoren.myportfolio.R.id.file_name_text;
  public static int selectFileButton = in.synoren.myportfolio.R.id.select_file_button;
  public static int passwordEdit = in.synoren.myportfolio.R.id.password_edit;
  public static int profileSelect = in.synoren.myportfolio.R.id.profile_select;
  public static int validateItem = in.synoren.myportfolio.R.id.validate_item;
  // PPF add transaction
  public static int toolbar = in.synoren.myportfolio.R.id.toolbar;
  /**
   * save reads R.id.action_save, the same entry as actionSave in the stocks group, so either name
   * gives one view ID.
   */
  public static int save = in.synoren.myportfolio.R.id.action_save;
  /**
   * transactionType reads R.id.ppf_transaction_type, the only entry in this group with a ppf_
   * prefix.
   */
  public static int transactionType = in.synoren.myportfolio.R.id.ppf_transaction_type;
  /**
   * dateLayout, date, amountLayout and amount repeat the til_date, et_date, til_amount and
   * et_amount entries already read in the stocks group.
   */
  public static int dateLayout = in.synoren.myportfolio.R.id.til_date;
  public static int date = in.synoren.myportfolio.R.id.et_date;
  public static int amountLayout = in.synoren.myportfolio.R.id.til_amount;
  public static int amount = in.synoren.myportfolio.R.id.et_amount;
  // mutual fund entry forms
  public static int tilScheme = in.synoren.myportfolio.R.id.til_scheme;
  public static int actvScheme = in.synoren.myportfolio.R.id.actv_scheme;
  public static int tilNav = in.synoren.myportfolio.R.id.til_nav;
  public static int etNav = in.synoren.myportfolio.R.id.et_nav;
  /**
   * schemeName, schemeIndicator and schemeDetails read scheme_ entries that have no til_, et_ or
   * actv_ prefix.
   */
  public static int schemeName = in.synoren.myportfolio.R.id.scheme_name;
  public static int schemeIndicator = in.synoren.myportfolio.R.id.scheme_indicator;
  public static int schemeDetails = in.synoren.myportfolio.R.id.scheme_details;
  /**
   * Start date and custom frequency each pair a til_ entry with an et_ entry, while actvFrequency
   * and etNumberOfInstallments have no til_ partner among these fields.
   */
  public static int tilStartDate = in.synoren.myportfolio.R.id.til_start_date;
  public static int etStartDate = in.synoren.myportfolio.R.id.et_start_date;
  public static int actvFrequency = in.synoren.myportfolio.R.id.actv_frequency;
  public static int tilCustomFrequency = in.synoren.myportfolio.R.id.til_custom_frequency;
  public static int etCustomFrequency = in.synoren.myportfolio.R.id.et_custom_frequency;
  public static int etNumberOfInstallments = in.synoren.myportfolio.R.id.et_number_of_installments;
  // CSV import wizard
  public static int fragmentContainer = in.synoren.myportfolio.R.id.fragment_container;
  public static int mutualFundsButton = in.synoren.myportfolio.R.id.mutual_funds_button;
  public static int stocksButton = in.synoren.myportfolio.R.id.stocks_button;
  public static int ppfButton = in.synoren.myportfolio.R.id.ppf_button;
  /**
   * Name, NAV and units each have a column field and a layout field, while dateColumn and
   * amountColumn have no layout field.
   */
  public static int nameColumnLayout = in.synoren.myportfolio.R.id.name_column_layout;
  public static int nameColumn = in.synoren.myportfolio.R.id.name_column;
  public static int dateColumn = in.synoren.myportfolio.R.id.date_column;
  public static int amountColumn = in.synoren.myportfolio.R.id.amount_column;
  public static int navColumnLayout = in.synoren.myportfolio.R.id.nav_column_layout;
  public static int navColumn = in.synoren.myportfolio.R.id.nav_column;
  public static int unitsColumnLayout = in.synoren.myportfolio.R.id.units_column_layout;
  public static int unitsColumn = in.synoren.myportfolio.R.id.units_column;
  public static int firstRowIsHeader = in.synoren.myportfolio.R.id.first_row_is_header;
  public static int nextAction = in.synoren.myportfolio.R.id.next_action;
  public static int helpAction = in.synoren.myportfolio.R.id.help_action;
  public static int mappingsLayout = in.synoren.myportfolio.R.id.mappings_layout;
  public static int actionSearch = in.synoren.myportfolio.R.id.action_search;
  /**
   * actionHelp reads action_help and helpAction reads help_action, two different entries, so the
   * two fields are not aliases.
   */
  public static int actionHelp = in.synoren.myportfolio.R.id.action_help;
  public static int actionExport = in.synoren.myportfolio.R.id.action_export;
  /**
   * The three description fields read tv_description_1, tv_description_2 and tv_description_3 in
   * that order.
   */
  public static int tvDescription1 = in.synoren.myportfolio.R.id.tv_description_1;
  public static int tvDescription2 = in.synoren.myportfolio.R.id.tv_description_2;
  public static int tvDescription3 = in.synoren.myportfolio.R.id.tv_description_3;
  /**
   * spinnerPortfolio and btnAddPortfolio are the last two fields and read spinner_portfolio and
   * btn_add_portfolio under the CSV wizard heading.
   */
  public static int spinnerPortfolio = in.synoren.myportfolio.R.id.spinner_portfolio;
  public static int btnAddPortfolio = in.synoren.myportfolio.R.id.btn_add_portfolio;
}
