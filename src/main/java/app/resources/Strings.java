/*
 * Names string resource IDs as int fields. The first 375 fields are literals, declared in
 * alternating lower and upper runs whose values interlock. The rest read R.string entries from the
 * app's resource class when Strings is first initialized, and short comments group them by screen.
 * A few of them are aliases that read the same entry twice. Every field is public, static and not
 * final, so any code can reassign one for all readers, and none is a constant expression usable as
 * a switch case label.
 */
package app.resources;

/** Resource IDs for strings. */
public final class Strings {

  // clang-format off
  public static int stringUpperA = 2131820607;
  /**
   * stringUpperA to stringUpperZ rise from 2131820607 to 2131820637 with small skips, such as
   * 2131820609 before stringUpperC and 2131820611 before stringUpperD.
   */
  public static int stringUpperB = 2131820608;
  public static int stringUpperC = 2131820610;
  public static int stringUpperD = 2131820612;
  public static int stringUpperE = 2131820613;
  public static int stringUpperF = 2131820614;
  public static int stringUpperG = 2131820615;
  public static int stringUpperH = 2131820616;
  public static int stringUpperI = 2131820617;
  public static int stringUpperJ = 2131820618;
  public static int stringUpperK = 2131820619;
  public static int stringUpperL = 2131820620;
  public static int stringUpperM = 2131820621;
  public static int stringUpperN = 2131820622;
  public static int stringUpperO = 2131820624;
  public static int stringUpperP = 2131820625;
  public static int stringUpperQ = 2131820626;
  public static int stringUpperR = 2131820627;
  public static int stringUpperS = 2131820628;
  public static int stringUpperT = 2131820629;
  public static int stringUpperU = 2131820630;
  public static int stringUpperV = 2131820631;
  public static int stringUpperW = 2131820633;
  public static int stringUpperX = 2131820635;
  public static int stringUpperY = 2131820636;
  public static int stringUpperZ = 2131820637;
  /**
   * stringUpperA0 starts at 2131820702, two above stringLowerZ0. stringUpperZ at 2131820637 sits
   * one below stringLowerA0. Each upper run fits into the space between two lower runs.
   */
  public static int stringUpperA0 = 2131820702;
  public static int stringUpperB0 = 2131820723;
  public static int stringUpperC0 = 2131820724;
  public static int stringUpperD0 = 2131820725;
  public static int stringUpperE0 = 2131820731;
  public static int stringUpperF0 = 2131820732;
  public static int stringUpperG0 = 2131820733;
  public static int stringUpperH0 = 2131820734;
  public static int stringUpperI0 = 2131820735;
  public static int stringUpperJ0 = 2131820736;
  public static int stringUpperK0 = 2131820739;
  public static int stringUpperL0 = 2131820746;
  public static int stringUpperM0 = 2131820747;
  public static int stringUpperN0 = 2131820748;
  public static int stringUpperO0 = 2131820749;
  public static int stringUpperP0 = 2131820750;
  public static int stringUpperQ0 = 2131820751;
  public static int stringUpperR0 = 2131820752;
  public static int stringUpperS0 = 2131820753;
  public static int stringUpperT0 = 2131820754;
  public static int stringUpperU0 = 2131820755;
  public static int stringUpperV0 = 2131820756;
  public static int stringUpperW0 = 2131820757;
  public static int stringUpperX0 = 2131820758;
  public static int stringUpperY0 = 2131820759;
  public static int stringUpperZ0 = 2131820760;
  /**
   * stringUpperA1 begins at 2131820841, six above stringLowerZ1 at 2131820835, and stringUpperZ0
   * at 2131820760 is three below stringLowerA1 at 2131820763.
   */
  public static int stringUpperA1 = 2131820841;
  public static int stringUpperB1 = 2131820842;
  public static int stringUpperC1 = 2131820843;
  public static int stringUpperD1 = 2131820846;
  public static int stringUpperE1 = 2131820847;
  public static int stringUpperF1 = 2131820848;
  public static int stringUpperG1 = 2131820849;
  public static int stringUpperH1 = 2131820850;
  public static int stringUpperI1 = 2131820851;
  public static int stringUpperJ1 = 2131820852;
  public static int stringUpperK1 = 2131820853;
  public static int stringUpperL1 = 2131820854;
  public static int stringUpperM1 = 2131820855;
  public static int stringUpperN1 = 2131820856;
  public static int stringUpperO1 = 2131820857;
  public static int stringUpperP1 = 2131820858;
  public static int stringUpperQ1 = 2131820859;
  public static int stringUpperR1 = 2131820860;
  public static int stringUpperS1 = 2131820861;
  public static int stringUpperT1 = 2131820863;
  public static int stringUpperU1 = 2131820864;
  public static int stringUpperV1 = 2131820865;
  public static int stringUpperW1 = 2131820866;
  public static int stringUpperX1 = 2131820867;
  public static int stringUpperY1 = 2131820868;
  public static int stringUpperZ1 = 2131820869;
  /**
   * stringUpperA2 at 2131820897 is one above stringLowerZ2, and stringUpperZ1 at 2131820869 is one
   * below stringLowerA2, so these runs meet with no gap.
   */
  public static int stringUpperA2 = 2131820897;
  public static int stringUpperB2 = 2131820898;
  public static int stringUpperC2 = 2131820899;
  public static int stringUpperD2 = 2131820900;
  public static int stringUpperE2 = 2131820901;
  public static int stringUpperF2 = 2131820902;
  public static int stringUpperG2 = 2131820903;
  /**
   * stringUpperH2 jumps from 2131820903 to 2131820978, a step of 75 and the widest inside this
   * run.
   */
  public static int stringUpperH2 = 2131820978;
  public static int stringUpperI2 = 2131821001;
  public static int stringUpperJ2 = 2131821003;
  public static int stringUpperK2 = 2131821004;
  public static int stringUpperL2 = 2131821005;
  public static int stringUpperM2 = 2131821006;
  public static int stringUpperN2 = 2131821007;
  public static int stringUpperO2 = 2131821008;
  public static int stringUpperP2 = 2131821009;
  public static int stringUpperQ2 = 2131821010;
  public static int stringUpperR2 = 2131821011;
  public static int stringUpperS2 = 2131821012;
  public static int stringUpperT2 = 2131821013;
  public static int stringUpperU2 = 2131821014;
  public static int stringUpperV2 = 2131821015;
  public static int stringUpperW2 = 2131821016;
  public static int stringUpperX2 = 2131821017;
  public static int stringUpperY2 = 2131821018;
  public static int stringUpperZ2 = 2131821019;
  /**
   * stringUpperA3 starts at 2131821140, one above stringLowerZ3, and stringUpperZ2 at 2131821019
   * sits one below stringLowerA3.
   */
  public static int stringUpperA3 = 2131821140;
  public static int stringUpperB3 = 2131821141;
  public static int stringUpperC3 = 2131821142;
  public static int stringUpperD3 = 2131821143;
  public static int stringUpperE3 = 2131821144;
  public static int stringUpperF3 = 2131821145;
  public static int stringUpperG3 = 2131821146;
  public static int stringUpperH3 = 2131821147;
  public static int stringUpperI3 = 2131821148;
  public static int stringUpperJ3 = 2131821149;
  /**
   * From stringUpperK3 the steps vary between one and six, for example from 2131821170 for
   * stringUpperV3 to 2131821176 for stringUpperW3.
   */
  public static int stringUpperK3 = 2131821152;
  public static int stringUpperL3 = 2131821153;
  public static int stringUpperM3 = 2131821154;
  public static int stringUpperN3 = 2131821155;
  public static int stringUpperO3 = 2131821156;
  public static int stringUpperP3 = 2131821157;
  public static int stringUpperQ3 = 2131821158;
  public static int stringUpperR3 = 2131821160;
  public static int stringUpperS3 = 2131821162;
  public static int stringUpperT3 = 2131821165;
  public static int stringUpperU3 = 2131821168;
  public static int stringUpperV3 = 2131821170;
  public static int stringUpperW3 = 2131821176;
  public static int stringUpperX3 = 2131821177;
  public static int stringUpperY3 = 2131821178;
  public static int stringUpperZ3 = 2131821179;
  /**
   * stringUpperA4 at 2131821236 is one above stringLowerZ4, and stringUpperZ3 at 2131821179 is one
   * below stringLowerA4.
   */
  public static int stringUpperA4 = 2131821236;
  public static int stringUpperB4 = 2131821237;
  public static int stringUpperC4 = 2131821238;
  public static int stringUpperD4 = 2131821239;
  public static int stringUpperE4 = 2131821240;
  public static int stringUpperF4 = 2131821241;
  public static int stringUpperG4 = 2131821247;
  public static int stringUpperH4 = 2131821248;
  public static int stringUpperI4 = 2131821249;
  public static int stringUpperJ4 = 2131821251;
  public static int stringUpperK4 = 2131821253;
  public static int stringUpperL4 = 2131821254;
  public static int stringUpperM4 = 2131821255;
  public static int stringUpperN4 = 2131821256;
  public static int stringUpperO4 = 2131821262;
  public static int stringUpperP4 = 2131821266;
  public static int stringUpperQ4 = 2131821267;
  public static int stringUpperR4 = 2131821269;
  public static int stringUpperS4 = 2131821270;
  public static int stringUpperT4 = 2131821271;
  public static int stringUpperU4 = 2131821276;
  public static int stringUpperV4 = 2131821277;
  public static int stringUpperW4 = 2131821278;
  public static int stringUpperX4 = 2131821279;
  public static int stringUpperY4 = 2131821280;
  public static int stringUpperZ4 = 2131821281;
  /**
   * The last upper run, stringUpperA5 to stringUpperZ5, spans 2131821316 to 2131821360, between
   * stringLowerZ5 at 2131821315 and stringLowerA6 at 2131821361.
   */
  public static int stringUpperA5 = 2131821316;
  public static int stringUpperB5 = 2131821317;
  public static int stringUpperC5 = 2131821319;
  public static int stringUpperD5 = 2131821320;
  public static int stringUpperE5 = 2131821323;
  public static int stringUpperF5 = 2131821327;
  public static int stringUpperG5 = 2131821328;
  public static int stringUpperH5 = 2131821329;
  public static int stringUpperI5 = 2131821330;
  public static int stringUpperJ5 = 2131821331;
  public static int stringUpperK5 = 2131821332;
  public static int stringUpperL5 = 2131821335;
  public static int stringUpperM5 = 2131821336;
  public static int stringUpperN5 = 2131821337;
  public static int stringUpperO5 = 2131821338;
  public static int stringUpperP5 = 2131821339;
  public static int stringUpperQ5 = 2131821340;
  public static int stringUpperR5 = 2131821342;
  public static int stringUpperS5 = 2131821343;
  public static int stringUpperT5 = 2131821345;
  public static int stringUpperU5 = 2131821347;
  public static int stringUpperV5 = 2131821352;
  public static int stringUpperW5 = 2131821354;
  public static int stringUpperX5 = 2131821357;
  public static int stringUpperY5 = 2131821358;
  public static int stringUpperZ5 = 2131821360;
  /**
   * The lower names restart at smaller values: stringLowerA to stringLowerZ span 2131820572 to
   * 2131820603, all below stringUpperA at 2131820607. The runs alternate in value, so every
   * literal here is distinct. Sorted by value, the order is stringLowerA–Z, stringUpperA–Z,
   * stringLowerA0–Z0, stringUpperA0–Z0, and so on up to stringLowerA6–K6.
   */
  public static int stringLowerA = 2131820572;
  public static int stringLowerB = 2131820573;
  public static int stringLowerC = 2131820578;
  public static int stringLowerD = 2131820579;
  public static int stringLowerE = 2131820580;
  public static int stringLowerF = 2131820581;
  public static int stringLowerG = 2131820582;
  public static int stringLowerH = 2131820584;
  public static int stringLowerI = 2131820585;
  public static int stringLowerJ = 2131820586;
  public static int stringLowerK = 2131820587;
  public static int stringLowerL = 2131820588;
  public static int stringLowerM = 2131820589;
  public static int stringLowerN = 2131820590;
  public static int stringLowerO = 2131820591;
  public static int stringLowerP = 2131820592;
  public static int stringLowerQ = 2131820593;
  public static int stringLowerR = 2131820594;
  public static int stringLowerS = 2131820595;
  public static int stringLowerT = 2131820596;
  public static int stringLowerU = 2131820597;
  public static int stringLowerV = 2131820598;
  public static int stringLowerW = 2131820599;
  public static int stringLowerX = 2131820600;
  public static int stringLowerY = 2131820601;
  /**
   * stringLowerZ skips 2131820602 and holds 2131820603, the top of the first lower run.
   */
  public static int stringLowerZ = 2131820603;
  /**
   * stringLowerA0 at 2131820638 comes right after stringUpperZ at 2131820637.
   */
  public static int stringLowerA0 = 2131820638;
  public static int stringLowerB0 = 2131820639;
  public static int stringLowerC0 = 2131820640;
  public static int stringLowerD0 = 2131820642;
  public static int stringLowerE0 = 2131820643;
  public static int stringLowerF0 = 2131820644;
  public static int stringLowerG0 = 2131820646;
  public static int stringLowerH0 = 2131820648;
  public static int stringLowerI0 = 2131820649;
  public static int stringLowerJ0 = 2131820652;
  public static int stringLowerK0 = 2131820654;
  public static int stringLowerL0 = 2131820658;
  public static int stringLowerM0 = 2131820660;
  public static int stringLowerN0 = 2131820662;
  public static int stringLowerO0 = 2131820663;
  public static int stringLowerP0 = 2131820670;
  /**
   * Steps in this run grow to as much as eight, as between stringLowerP0 at 2131820670 and
   * stringLowerQ0 at 2131820678.
   */
  public static int stringLowerQ0 = 2131820678;
  public static int stringLowerR0 = 2131820680;
  public static int stringLowerS0 = 2131820681;
  public static int stringLowerT0 = 2131820682;
  public static int stringLowerU0 = 2131820688;
  public static int stringLowerV0 = 2131820689;
  public static int stringLowerW0 = 2131820690;
  public static int stringLowerX0 = 2131820692;
  public static int stringLowerY0 = 2131820696;
  public static int stringLowerZ0 = 2131820700;
  /**
   * stringLowerA1 at 2131820763 follows stringUpperZ0 at 2131820760 with a gap of three.
   */
  public static int stringLowerA1 = 2131820763;
  public static int stringLowerB1 = 2131820764;
  public static int stringLowerC1 = 2131820765;
  public static int stringLowerD1 = 2131820766;
  public static int stringLowerE1 = 2131820768;
  public static int stringLowerF1 = 2131820770;
  public static int stringLowerG1 = 2131820773;
  public static int stringLowerH1 = 2131820774;
  public static int stringLowerI1 = 2131820776;
  public static int stringLowerJ1 = 2131820779;
  public static int stringLowerK1 = 2131820783;
  public static int stringLowerL1 = 2131820784;
  public static int stringLowerM1 = 2131820789;
  public static int stringLowerN1 = 2131820790;
  /**
   * stringLowerO1 jumps from 2131820790 to 2131820802, and stringLowerP1 then goes on to
   * 2131820811; these steps of twelve and nine are the largest in this run.
   */
  public static int stringLowerO1 = 2131820802;
  public static int stringLowerP1 = 2131820811;
  public static int stringLowerQ1 = 2131820813;
  public static int stringLowerR1 = 2131820818;
  public static int stringLowerS1 = 2131820820;
  public static int stringLowerT1 = 2131820821;
  public static int stringLowerU1 = 2131820822;
  public static int stringLowerV1 = 2131820823;
  public static int stringLowerW1 = 2131820824;
  public static int stringLowerX1 = 2131820825;
  public static int stringLowerY1 = 2131820828;
  public static int stringLowerZ1 = 2131820835;
  /**
   * stringLowerA2 to stringLowerR2 are consecutive, from 2131820870 to 2131820887, and
   * stringLowerS2 then skips one value to 2131820889.
   */
  public static int stringLowerA2 = 2131820870;
  public static int stringLowerB2 = 2131820871;
  public static int stringLowerC2 = 2131820872;
  public static int stringLowerD2 = 2131820873;
  public static int stringLowerE2 = 2131820874;
  public static int stringLowerF2 = 2131820875;
  public static int stringLowerG2 = 2131820876;
  public static int stringLowerH2 = 2131820877;
  public static int stringLowerI2 = 2131820878;
  public static int stringLowerJ2 = 2131820879;
  public static int stringLowerK2 = 2131820880;
  public static int stringLowerL2 = 2131820881;
  public static int stringLowerM2 = 2131820882;
  public static int stringLowerN2 = 2131820883;
  public static int stringLowerO2 = 2131820884;
  public static int stringLowerP2 = 2131820885;
  public static int stringLowerQ2 = 2131820886;
  public static int stringLowerR2 = 2131820887;
  public static int stringLowerS2 = 2131820889;
  public static int stringLowerT2 = 2131820890;
  public static int stringLowerU2 = 2131820891;
  public static int stringLowerV2 = 2131820892;
  public static int stringLowerW2 = 2131820893;
  public static int stringLowerX2 = 2131820894;
  public static int stringLowerY2 = 2131820895;
  public static int stringLowerZ2 = 2131820896;
  /**
   * stringLowerA3 to stringLowerI3 are consecutive from 2131821020, one above stringUpperZ2, and
   * stringLowerJ3 then jumps to 2131821091.
   */
  public static int stringLowerA3 = 2131821020;
  public static int stringLowerB3 = 2131821021;
  public static int stringLowerC3 = 2131821022;
  public static int stringLowerD3 = 2131821023;
  public static int stringLowerE3 = 2131821024;
  public static int stringLowerF3 = 2131821025;
  public static int stringLowerG3 = 2131821026;
  public static int stringLowerH3 = 2131821027;
  public static int stringLowerI3 = 2131821028;
  public static int stringLowerJ3 = 2131821091;
  public static int stringLowerK3 = 2131821092;
  public static int stringLowerL3 = 2131821093;
  public static int stringLowerM3 = 2131821094;
  public static int stringLowerN3 = 2131821098;
  public static int stringLowerO3 = 2131821100;
  public static int stringLowerP3 = 2131821101;
  public static int stringLowerQ3 = 2131821110;
  public static int stringLowerR3 = 2131821114;
  public static int stringLowerS3 = 2131821123;
  public static int stringLowerT3 = 2131821124;
  public static int stringLowerU3 = 2131821125;
  public static int stringLowerV3 = 2131821126;
  public static int stringLowerW3 = 2131821128;
  public static int stringLowerX3 = 2131821135;
  public static int stringLowerY3 = 2131821138;
  public static int stringLowerZ3 = 2131821139;
  /**
   * stringLowerA4 to stringLowerI4 run consecutively from 2131821180, one above stringUpperZ3.
   */
  public static int stringLowerA4 = 2131821180;
  public static int stringLowerB4 = 2131821181;
  public static int stringLowerC4 = 2131821182;
  public static int stringLowerD4 = 2131821183;
  public static int stringLowerE4 = 2131821184;
  public static int stringLowerF4 = 2131821185;
  public static int stringLowerG4 = 2131821186;
  public static int stringLowerH4 = 2131821187;
  public static int stringLowerI4 = 2131821188;
  /**
   * After stringLowerI4 the values skip to 2131821196, then rise in steps of up to nine, as from
   * stringLowerX4 at 2131821225 to stringLowerY4 at 2131821234.
   */
  public static int stringLowerJ4 = 2131821196;
  public static int stringLowerK4 = 2131821197;
  public static int stringLowerL4 = 2131821198;
  public static int stringLowerM4 = 2131821200;
  public static int stringLowerN4 = 2131821202;
  public static int stringLowerO4 = 2131821207;
  public static int stringLowerP4 = 2131821208;
  public static int stringLowerQ4 = 2131821212;
  public static int stringLowerR4 = 2131821214;
  public static int stringLowerS4 = 2131821216;
  public static int stringLowerT4 = 2131821219;
  public static int stringLowerU4 = 2131821221;
  public static int stringLowerV4 = 2131821222;
  public static int stringLowerW4 = 2131821223;
  public static int stringLowerX4 = 2131821225;
  public static int stringLowerY4 = 2131821234;
  public static int stringLowerZ4 = 2131821235;
  /**
   * stringLowerA5 to stringLowerR5 are consecutive from 2131821282, one above stringUpperZ4,
   * before a skip to 2131821301 for stringLowerS5.
   */
  public static int stringLowerA5 = 2131821282;
  public static int stringLowerB5 = 2131821283;
  public static int stringLowerC5 = 2131821284;
  public static int stringLowerD5 = 2131821285;
  public static int stringLowerE5 = 2131821286;
  public static int stringLowerF5 = 2131821287;
  public static int stringLowerG5 = 2131821288;
  public static int stringLowerH5 = 2131821289;
  public static int stringLowerI5 = 2131821290;
  public static int stringLowerJ5 = 2131821291;
  public static int stringLowerK5 = 2131821292;
  public static int stringLowerL5 = 2131821293;
  public static int stringLowerM5 = 2131821294;
  public static int stringLowerN5 = 2131821295;
  public static int stringLowerO5 = 2131821296;
  public static int stringLowerP5 = 2131821297;
  public static int stringLowerQ5 = 2131821298;
  public static int stringLowerR5 = 2131821299;
  public static int stringLowerS5 = 2131821301;
  public static int stringLowerT5 = 2131821302;
  public static int stringLowerU5 = 2131821303;
  /**
   * stringLowerV5 at 2131821310 follows a gap of seven after stringLowerU5 at 2131821303.
   */
  public static int stringLowerV5 = 2131821310;
  public static int stringLowerW5 = 2131821311;
  public static int stringLowerX5 = 2131821312;
  public static int stringLowerY5 = 2131821313;
  public static int stringLowerZ5 = 2131821315;
  /**
   * The final lower run has eleven fields, stringLowerA6 to stringLowerK6, from 2131821361 to
   * 2131821379.
   */
  public static int stringLowerA6 = 2131821361;
  public static int stringLowerB6 = 2131821362;
  public static int stringLowerC6 = 2131821363;
  public static int stringLowerD6 = 2131821365;
  public static int stringLowerE6 = 2131821366;
  public static int stringLowerF6 = 2131821367;
  public static int stringLowerG6 = 2131821374;
  public static int stringLowerH6 = 2131821375;
  public static int stringLowerI6 = 2131821376;
  public static int stringLowerJ6 = 2131821378;
  /**
   * stringLowerK6 holds 2131821379, the largest literal in the class.
   */
  public static int stringLowerK6 = 2131821379;
  // clang-format on
  // start screen
  public static int syncing = in.synoren.myportfolio.R.string.syncing;
  public static int syncFailed = in.synoren.myportfolio.R.string.sync_failed;
  public static int retry = in.synoren.myportfolio.R.string.retry;
  /**
   * The three financial calculator fields read title, text and confirm entries that share the
   * financial_calculator_ prefix.
   */
  public static int financialCalculatorTitle = in.synoren.myportfolio.R.string.financial_calculator_title;
  public static int financialCalculatorText = in.synoren.myportfolio.R.string.financial_calculator_text;
  public static int financialCalculatorConfirm = in.synoren.myportfolio.R.string.financial_calculator_confirm;
  // profiles screen
  public static int cost = in.synoren.myportfolio.R.string.cost;
  public static int value = in.synoren.myportfolio.R.string.value;
  public static int irr = in.synoren.myportfolio.R.string.irr;
  public static int gain = in.synoren.myportfolio.R.string.gain;
  /**
   * Each profile title, action and dialog title reads its own entry, so changing one string leaves
   * the others as they are.
   */
  public static int addProfileTitle = in.synoren.myportfolio.R.string.add_profile_title;
  public static int editProfileTitle = in.synoren.myportfolio.R.string.edit_profile_title;
  public static int addProfileAction = in.synoren.myportfolio.R.string.add_profile_action;
  public static int editProfileAction = in.synoren.myportfolio.R.string.edit_profile_action;
  public static int addProfileDialogTitle = in.synoren.myportfolio.R.string.add_profile_dialog_title;
  // notifications
  public static int portfolioStatusChannel = in.synoren.myportfolio.R.string.portfolio_status_channel;
  // stocks and SGB
  public static int titleNewPurchase = in.synoren.myportfolio.R.string.title_new_purchase;
  public static int titleNewSale = in.synoren.myportfolio.R.string.title_new_sale;
  public static int titleNewBonusIssue = in.synoren.myportfolio.R.string.title_new_bonus_issue;
  public static int titleNewDividend = in.synoren.myportfolio.R.string.title_new_dividend;
  public static int titleEditPurchase = in.synoren.myportfolio.R.string.title_edit_purchase;
  public static int titleEditSale = in.synoren.myportfolio.R.string.title_edit_sale;
  public static int titleEditBonusIssue = in.synoren.myportfolio.R.string.title_edit_bonus_issue;
  public static int titleEditDividend = in.synoren.myportfolio.R.string.title_edit_dividend;
  /**
   * Added, add failed, updated and update failed read separate entries, while the mutual fund
   * group reads transaction_saved and transaction_save_failed instead.
   */
  public static int transactionAdded = in.synoren.myportfolio.R.string.transaction_added;
  public static int transactionAddFailed = in.synoren.myportfolio.R.string.transaction_add_failed;
  public static int transactionUpdated = in.synoren.myportfolio.R.string.transaction_updated;
  public static int transactionUpdateFailed = in.synoren.myportfolio.R.string.transaction_update_failed;
  /**
   * The sort and grouping fields read sort, group_by, sort_by, sort_by_*, sort_ascending,
   * sort_descending and group_by_* entries, with refresh declared between groupBy and sortBy.
   */
  public static int sort = in.synoren.myportfolio.R.string.sort;
  public static int groupBy = in.synoren.myportfolio.R.string.group_by;
  public static int refresh = in.synoren.myportfolio.R.string.refresh;
  public static int sortBy = in.synoren.myportfolio.R.string.sort_by;
  public static int sortByName = in.synoren.myportfolio.R.string.sort_by_name;
  public static int sortByInvested = in.synoren.myportfolio.R.string.sort_by_invested;
  public static int sortByValue = in.synoren.myportfolio.R.string.sort_by_value;
  public static int sortByGain = in.synoren.myportfolio.R.string.sort_by_gain;
  public static int sortByMaturity = in.synoren.myportfolio.R.string.sort_by_maturity;
  public static int sortAscending = in.synoren.myportfolio.R.string.sort_ascending;
  public static int sortDescending = in.synoren.myportfolio.R.string.sort_descending;
  public static int groupByNone = in.synoren.myportfolio.R.string.group_by_none;
  public static int groupBySeries = in.synoren.myportfolio.R.string.group_by_series;
  public static int units = in.synoren.myportfolio.R.string.units;
  public static int statusTag = in.synoren.myportfolio.R.string.status_tag;
  public static int totalCost = in.synoren.myportfolio.R.string.total_cost;
  public static int totalValue = in.synoren.myportfolio.R.string.total_value;
  public static int totalUnits = in.synoren.myportfolio.R.string.total_units;
  public static int dayChange = in.synoren.myportfolio.R.string.day_change;
  public static int transactionTypeTitle = in.synoren.myportfolio.R.string.transaction_type_title;
  public static int edit = in.synoren.myportfolio.R.string.edit;
  public static int delete = in.synoren.myportfolio.R.string.delete;
  /**
   * Filter fields for all, purchase, sale and dividend sit here, while filterInterest appears
   * further down among the price and rate labels.
   */
  public static int filterAll = in.synoren.myportfolio.R.string.filter_all;
  public static int filterPurchase = in.synoren.myportfolio.R.string.filter_purchase;
  public static int filterSale = in.synoren.myportfolio.R.string.filter_sale;
  public static int filterDividend = in.synoren.myportfolio.R.string.filter_dividend;
  public static int purchase = in.synoren.myportfolio.R.string.purchase;
  public static int quantity = in.synoren.myportfolio.R.string.quantity;
  public static int sale = in.synoren.myportfolio.R.string.sale;
  public static int saleValue = in.synoren.myportfolio.R.string.sale_value;
  public static int bonus = in.synoren.myportfolio.R.string.bonus;
  public static int dividend = in.synoren.myportfolio.R.string.dividend;
  public static int cancel = in.synoren.myportfolio.R.string.cancel;
  public static int percentage = in.synoren.myportfolio.R.string.percentage;
  public static int total = in.synoren.myportfolio.R.string.total;
  /**
   * deleteTransactionConfirmation reads its own entry, distinct from the delete entry above.
   */
  public static int deleteTransactionConfirmation = in.synoren.myportfolio.R.string.delete_transaction_confirmation;
  /**
   * Both Strings and Ids have a field named amount, so which value an unqualified amount gives
   * depends on which class the caller imports or names.
   */
  public static int amount = in.synoren.myportfolio.R.string.amount;
  public static int price = in.synoren.myportfolio.R.string.price;
  public static int filterInterest = in.synoren.myportfolio.R.string.filter_interest;
  public static int interest = in.synoren.myportfolio.R.string.interest;
  public static int rate = in.synoren.myportfolio.R.string.rate;
  public static int balanceUnits = in.synoren.myportfolio.R.string.balance_units;
  public static int amountInvested = in.synoren.myportfolio.R.string.amount_invested;
  public static int averagePrice = in.synoren.myportfolio.R.string.average_price;
  public static int overallSummary = in.synoren.myportfolio.R.string.overall_summary;
  public static int unitsInHand = in.synoren.myportfolio.R.string.units_in_hand;
  public static int unitsRedeemed = in.synoren.myportfolio.R.string.units_redeemed;
  /**
   * valueChangeFormat reads value_change_format, one of several _format entries mixed in among the
   * _label entries nearby.
   */
  public static int valueChangeFormat = in.synoren.myportfolio.R.string.value_change_format;
  /**
   * The fields from averagePriceLabel to unitsRedeemedTitle are in alphabetical order of their
   * R.string entry names, mixing _label, _title and _format entries, so a new entry can be placed
   * by that order.
   */
  public static int averagePriceLabel = in.synoren.myportfolio.R.string.average_price_label;
  public static int bseLabel = in.synoren.myportfolio.R.string.bse_label;
  public static int currentValueLabel = in.synoren.myportfolio.R.string.current_value_label;
  public static int dividendLabel = in.synoren.myportfolio.R.string.dividend_label;
  public static int dividendSummaryTitle = in.synoren.myportfolio.R.string.dividend_summary_title;
  public static int gainLabel = in.synoren.myportfolio.R.string.gain_label;
  public static int investedLabel = in.synoren.myportfolio.R.string.invested_label;
  public static int irrLabel = in.synoren.myportfolio.R.string.irr_label;
  public static int lastUpdatedFormat = in.synoren.myportfolio.R.string.last_updated_format;
  public static int nseLabel = in.synoren.myportfolio.R.string.nse_label;
  public static int overallSummaryTitle = in.synoren.myportfolio.R.string.overall_summary_title;
  public static int priceChangeFormat = in.synoren.myportfolio.R.string.price_change_format;
  public static int unitsInHandTitle = in.synoren.myportfolio.R.string.units_in_hand_title;
  public static int unitsLabel = in.synoren.myportfolio.R.string.units_label;
  public static int unitsOverOneYearLabel = in.synoren.myportfolio.R.string.units_over_one_year_label;
  public static int unitsRedeemedTitle = in.synoren.myportfolio.R.string.units_redeemed_title;
  /**
   * latestNavLabel breaks the alphabetical order above and comes before the return, period and
   * chart fields.
   */
  public static int latestNavLabel = in.synoren.myportfolio.R.string.latest_nav_label;
  public static int absoluteReturn = in.synoren.myportfolio.R.string.absolute_return;
  public static int annualisedReturn = in.synoren.myportfolio.R.string.annualised_return;
  public static int period = in.synoren.myportfolio.R.string.period;
  /**
   * The chart type fields read chart_type_ entries for NAV, price and trailing returns. The add-on
   * fields read chart_add_on_ entries for events, min-max and the 20, 50 and 200 SMA.
   */
  public static int chartTypeNav = in.synoren.myportfolio.R.string.chart_type_nav;
  public static int chartTypePrice = in.synoren.myportfolio.R.string.chart_type_price;
  public static int chartTypeTrailingReturns = in.synoren.myportfolio.R.string.chart_type_trailing_returns;
  public static int chartAddOnEvents = in.synoren.myportfolio.R.string.chart_add_on_events;
  public static int chartAddOnMinMax = in.synoren.myportfolio.R.string.chart_add_on_min_max;
  public static int chartAddOnSma20 = in.synoren.myportfolio.R.string.chart_add_on_sma_20;
  public static int chartAddOnSma50 = in.synoren.myportfolio.R.string.chart_add_on_sma_50;
  public static int chartAddOnSma200 = in.synoren.myportfolio.R.string.chart_add_on_sma_200;
  /**
   * The period fields read nine entries in increasing length: one, three and six months, then one,
   * two, three, five, seven and ten years.
   */
  public static int periodOneMonth = in.synoren.myportfolio.R.string.period_one_month;
  public static int periodThreeMonths = in.synoren.myportfolio.R.string.period_three_months;
  public static int periodSixMonths = in.synoren.myportfolio.R.string.period_six_months;
  public static int periodOneYear = in.synoren.myportfolio.R.string.period_one_year;
  public static int periodTwoYears = in.synoren.myportfolio.R.string.period_two_years;
  public static int periodThreeYears = in.synoren.myportfolio.R.string.period_three_years;
  public static int periodFiveYears = in.synoren.myportfolio.R.string.period_five_years;
  public static int periodSevenYears = in.synoren.myportfolio.R.string.period_seven_years;
  public static int periodTenYears = in.synoren.myportfolio.R.string.period_ten_years;
  public static int noChartData = in.synoren.myportfolio.R.string.no_chart_data;
  /**
   * copy_to and move_to keep snake-case field names, unlike the camel-case fields around them, so
   * callers must use them as spelled.
   */
  public static int copy_to = in.synoren.myportfolio.R.string.copy_to;
  public static int move_to = in.synoren.myportfolio.R.string.move_to;
  /**
   * stockIndicesTitle and stockIndicesLabel read two different entries, stock_indices_title and
   * stock_indices_label.
   */
  public static int stockIndicesTitle = in.synoren.myportfolio.R.string.stock_indices_title;
  public static int stockIndicesLabel = in.synoren.myportfolio.R.string.stock_indices_label;
  public static int navigateUp = in.synoren.myportfolio.R.string.navigate_up;
  // backup and import
  public static int importStarted = in.synoren.myportfolio.R.string.import_started;
  public static int backupRestoreChannelName = in.synoren.myportfolio.R.string.backup_restore_channel_name;
  public static int invalidFile = in.synoren.myportfolio.R.string.invalid_file;
  public static int missingProfile = in.synoren.myportfolio.R.string.missing_profile;
  public static int importFailed = in.synoren.myportfolio.R.string.import_failed;
  public static int casParseFailed = in.synoren.myportfolio.R.string.cas_parse_failed;
  public static int importSuccessful = in.synoren.myportfolio.R.string.import_successful;
  public static int importMutualFundCas = in.synoren.myportfolio.R.string.import_mutual_fund_cas;
  public static int importUnavailable = in.synoren.myportfolio.R.string.import_unavailable;
  public static int selectedFile = in.synoren.myportfolio.R.string.selected_file;
  public static int inProgress = in.synoren.myportfolio.R.string.in_progress;
  // stock trades CSV import
  public static int importStocksCsvTitle = in.synoren.myportfolio.R.string.import_stocks_csv_title;
  public static int importCsvDescription = in.synoren.myportfolio.R.string.import_csv_description;
  public static int parsingCsv = in.synoren.myportfolio.R.string.parsing_csv;
  /**
   * noTransactionsFound and transactionsFound read separate entries rather than one shared text.
   */
  public static int noTransactionsFound = in.synoren.myportfolio.R.string.no_transactions_found;
  public static int transactionsFound = in.synoren.myportfolio.R.string.transactions_found;
  public static int importAction = in.synoren.myportfolio.R.string.import_action;
  // PPF account
  public static int deleteAccount = in.synoren.myportfolio.R.string.ppf_delete_account;
  /**
   * deposits reads ppf_deposits, while main_deposits_label in the drawer group reads the plain
   * deposits entry, so the field name and that entry are not linked.
   */
  public static int deposits = in.synoren.myportfolio.R.string.ppf_deposits;
  /**
   * interestEarned reads ppf_interest_earned, and labelInterestEarned in the deposits group reads
   * deposit_label_interest_earned, a separate entry.
   */
  public static int interestEarned = in.synoren.myportfolio.R.string.ppf_interest_earned;
  public static int withdrawals = in.synoren.myportfolio.R.string.ppf_withdrawals;
  /**
   * currentValue reads ppf_current_value, distinct from labelCurrentValue in the deposits group
   * and currentValueLabel in the stocks group.
   */
  public static int currentValue = in.synoren.myportfolio.R.string.ppf_current_value;
  public static int returns = in.synoren.myportfolio.R.string.ppf_returns;
  /**
   * The three total fields read ppf_total_ entries, separate from totalCost, totalValue and
   * totalUnits in the stocks group.
   */
  public static int totalDeposits = in.synoren.myportfolio.R.string.ppf_total_deposits;
  public static int totalInterest = in.synoren.myportfolio.R.string.ppf_total_interest;
  public static int totalWithdrawals = in.synoren.myportfolio.R.string.ppf_total_withdrawals;
  public static int balance = in.synoren.myportfolio.R.string.ppf_balance;
  public static int startDate = in.synoren.myportfolio.R.string.ppf_start_date;
  public static int maturityDate = in.synoren.myportfolio.R.string.ppf_maturity_date;
  public static int maxLoan = in.synoren.myportfolio.R.string.ppf_max_loan;
  public static int settings = in.synoren.myportfolio.R.string.ppf_settings;
  public static int recentTransactions = in.synoren.myportfolio.R.string.ppf_recent_transactions;
  public static int viewAll = in.synoren.myportfolio.R.string.ppf_view_all;
  /**
   * targets, annualTarget and maturityTarget read ppf_ target entries. comparison, scheme and
   * comparisonIrr follow them with ppf_comparison, ppf_scheme and ppf_comparison_irr.
   */
  public static int targets = in.synoren.myportfolio.R.string.ppf_targets;
  public static int annualTarget = in.synoren.myportfolio.R.string.ppf_annual_target;
  public static int maturityTarget = in.synoren.myportfolio.R.string.ppf_maturity_target;
  public static int comparison = in.synoren.myportfolio.R.string.ppf_comparison;
  /**
   * scheme reads ppf_scheme, while the mutual fund picker fields below read search_scheme and
   * scheme_selection_title.
   */
  public static int scheme = in.synoren.myportfolio.R.string.ppf_scheme;
  public static int comparisonIrr = in.synoren.myportfolio.R.string.ppf_comparison_irr;
  // deposits
  public static int chooseDepositTypeTitle = in.synoren.myportfolio.R.string.choose_deposit_type_title;
  public static int depositDeleted = in.synoren.myportfolio.R.string.deposit_deleted;
  public static int depositDeleteFailed = in.synoren.myportfolio.R.string.deposit_delete_failed;
  public static int depositTypeNsc = in.synoren.myportfolio.R.string.deposit_type_nsc;
  public static int depositTypeFd = in.synoren.myportfolio.R.string.deposit_type_fd;
  public static int depositTypeFrsb2020Taxable = in.synoren.myportfolio.R.string.deposit_type_frsb_2020_taxable;
  public static int depositTypeRd = in.synoren.myportfolio.R.string.deposit_type_rd;
  /**
   * The label fields from labelDateOpen to labelNote drop the deposit_label_ prefix of their
   * entries, so labelBank reads deposit_label_bank.
   */
  public static int labelDateOpen = in.synoren.myportfolio.R.string.deposit_label_date_open;
  public static int labelRateOfInterest = in.synoren.myportfolio.R.string.deposit_label_rate_of_interest;
  public static int labelCumulative = in.synoren.myportfolio.R.string.deposit_label_cumulative;
  public static int labelAmount = in.synoren.myportfolio.R.string.deposit_label_amount;
  public static int labelMaturityInterest = in.synoren.myportfolio.R.string.deposit_label_maturity_interest;
  public static int labelMaturityValue = in.synoren.myportfolio.R.string.deposit_label_maturity_value;
  public static int labelInterestEarned = in.synoren.myportfolio.R.string.deposit_label_interest_earned;
  public static int labelDateClose = in.synoren.myportfolio.R.string.deposit_label_date_close;
  public static int labelCurrentValue = in.synoren.myportfolio.R.string.deposit_label_current_value;
  public static int labelClosingValue = in.synoren.myportfolio.R.string.deposit_label_closing_value;
  public static int labelTaxBenefit = in.synoren.myportfolio.R.string.deposit_label_tax_benefit;
  public static int labelHolderName = in.synoren.myportfolio.R.string.deposit_label_holder_name;
  public static int labelBank = in.synoren.myportfolio.R.string.deposit_label_bank;
  public static int labelAccountNumber = in.synoren.myportfolio.R.string.deposit_label_account_number;
  public static int labelNominee = in.synoren.myportfolio.R.string.deposit_label_nominee;
  public static int labelNote = in.synoren.myportfolio.R.string.deposit_label_note;
  // reports and tools
  public static int toolsTitle = in.synoren.myportfolio.R.string.tools_title;
  public static int linkTool1 = in.synoren.myportfolio.R.string.link_tool_1;
  public static int linkTool4 = in.synoren.myportfolio.R.string.link_tool_4;
  public static int linkTool13 = in.synoren.myportfolio.R.string.link_tool_13;
  /**
   * The Pl fields read overall_pl, unrealised_pl, realised_pl and tax_pl, and plOnSale reads
   * pl_on_sale after interestReceived.
   */
  public static int overallPl = in.synoren.myportfolio.R.string.overall_pl;
  public static int unrealisedPl = in.synoren.myportfolio.R.string.unrealised_pl;
  public static int realisedPl = in.synoren.myportfolio.R.string.realised_pl;
  public static int taxPl = in.synoren.myportfolio.R.string.tax_pl;
  public static int interestReceived = in.synoren.myportfolio.R.string.interest_received;
  public static int plOnSale = in.synoren.myportfolio.R.string.pl_on_sale;
  /**
   * The summary fields read three summary_*_title entries for start, period and end, then five
   * summary_*_label entries from investment to dividend.
   */
  public static int summaryStartTitle = in.synoren.myportfolio.R.string.summary_start_title;
  public static int summaryPeriodTitle = in.synoren.myportfolio.R.string.summary_period_title;
  public static int summaryEndTitle = in.synoren.myportfolio.R.string.summary_end_title;
  public static int summaryInvestmentLabel = in.synoren.myportfolio.R.string.summary_investment_label;
  public static int summaryValueLabel = in.synoren.myportfolio.R.string.summary_value_label;
  public static int summaryWithdrawalLabel = in.synoren.myportfolio.R.string.summary_withdrawal_label;
  public static int summaryGainOnWithdrawalLabel = in.synoren.myportfolio.R.string.summary_gain_on_withdrawal_label;
  public static int summaryDividendLabel = in.synoren.myportfolio.R.string.summary_dividend_label;
  public static int showMore = in.synoren.myportfolio.R.string.show_more;
  public static int showLess = in.synoren.myportfolio.R.string.show_less;
  // contact us
  public static int contact_us = in.synoren.myportfolio.R.string.contact_us;
  public static int please_wait = in.synoren.myportfolio.R.string.please_wait;
  public static int selectAnIssue = in.synoren.myportfolio.R.string.select_an_issue;
  /**
   * The connection error fields each read one entry: could not connect to server, network error,
   * internal server error, network without internet and no network.
   */
  public static int couldNotConnectToServer = in.synoren.myportfolio.R.string.could_not_connect_to_server;
  public static int networkError = in.synoren.myportfolio.R.string.network_error;
  public static int internalServerError = in.synoren.myportfolio.R.string.internal_server_error;
  public static int networkWithoutInternet = in.synoren.myportfolio.R.string.network_without_internet;
  public static int noNetwork = in.synoren.myportfolio.R.string.no_network;
  /**
   * The ten diagnosis fields read diagnosis_ entries whose snake-case names match the field names,
   * from diagnosis_in_progress to diagnosis_nav_up_to_date.
   */
  public static int diagnosisInProgress = in.synoren.myportfolio.R.string.diagnosis_in_progress;
  public static int diagnosisNoSubscription = in.synoren.myportfolio.R.string.diagnosis_no_subscription;
  public static int diagnosisDailyNotificationDisabled = in.synoren.myportfolio.R.string.diagnosis_daily_notification_disabled;
  public static int diagnosisNotificationsDisabled = in.synoren.myportfolio.R.string.diagnosis_notifications_disabled;
  public static int diagnosisNotificationChannelDisabled = in.synoren.myportfolio.R.string.diagnosis_notification_channel_disabled;
  public static int diagnosisBackgroundUpdateNotScheduled = in.synoren.myportfolio.R.string.diagnosis_background_update_not_scheduled;
  public static int diagnosisDailyNotificationOk = in.synoren.myportfolio.R.string.diagnosis_daily_notification_ok;
  public static int diagnosisServerUnreachable = in.synoren.myportfolio.R.string.diagnosis_server_unreachable;
  public static int diagnosisNavOutOfDate = in.synoren.myportfolio.R.string.diagnosis_nav_out_of_date;
  public static int diagnosisNavUpToDate = in.synoren.myportfolio.R.string.diagnosis_nav_up_to_date;
  /**
   * These three fields end in Diagnosis rather than starting with it, matching entries such as
   * mutual_fund_not_found_diagnosis.
   */
  public static int mutualFundNotFoundDiagnosis = in.synoren.myportfolio.R.string.mutual_fund_not_found_diagnosis;
  public static int otherIssueDiagnosis = in.synoren.myportfolio.R.string.other_issue_diagnosis;
  public static int stockNotFoundDiagnosis = in.synoren.myportfolio.R.string.stock_not_found_diagnosis;
  /**
   * The stock price fields read stock_price_check_in_progress, stock_price_update_succeeded and
   * stock_price_update_failed.
   */
  public static int stockPriceCheckInProgress = in.synoren.myportfolio.R.string.stock_price_check_in_progress;
  public static int stockPriceUpdateSucceeded = in.synoren.myportfolio.R.string.stock_price_update_succeeded;
  public static int stockPriceUpdateFailed = in.synoren.myportfolio.R.string.stock_price_update_failed;
  /**
   * subscriptionNotApplyingNoSubscription and widgetNotUpdatingNoSubscription read entries
   * separate from diagnosisNoSubscription.
   */
  public static int subscriptionNotApplyingNoSubscription = in.synoren.myportfolio.R.string.subscription_not_applying_no_subscription;
  public static int widgetNotUpdatingNoSubscription = in.synoren.myportfolio.R.string.widget_not_updating_no_subscription;
  public static int noIssueFound = in.synoren.myportfolio.R.string.no_issue_found;
  /**
   * backgroundUpdateNotScheduled reads background_update_not_scheduled, a different entry from
   * diagnosisBackgroundUpdateNotScheduled above.
   */
  public static int backgroundUpdateNotScheduled = in.synoren.myportfolio.R.string.background_update_not_scheduled;
  /**
   * notificationChannelName reads portfolio_status_channel, the same entry as
   * portfolioStatusChannel in the notifications group, so both fields hold one value.
   */
  public static int notificationChannelName = in.synoren.myportfolio.R.string.portfolio_status_channel;
  // mutual fund entry forms
  public static int titleNewInvestment = in.synoren.myportfolio.R.string.title_new_investment;
  public static int titleEditInvestment = in.synoren.myportfolio.R.string.title_edit_investment;
  public static int titleNewRedemption = in.synoren.myportfolio.R.string.title_new_redemption;
  public static int titleEditRedemption = in.synoren.myportfolio.R.string.title_edit_redemption;
  /**
   * transactionSaved and transactionSaveFailed read saved entries, separate from the added and
   * updated entries the stocks group reads.
   */
  public static int transactionSaved = in.synoren.myportfolio.R.string.transaction_saved;
  public static int transactionSaveFailed = in.synoren.myportfolio.R.string.transaction_save_failed;
  /**
   * navOption reads nav_on_date, an entry whose name differs from the field name.
   */
  public static int navOption = in.synoren.myportfolio.R.string.nav_on_date;
  public static int titleNewSip = in.synoren.myportfolio.R.string.title_new_sip;
  public static int titleNewSwp = in.synoren.myportfolio.R.string.title_new_swp;
  public static int titleEditSip = in.synoren.myportfolio.R.string.title_edit_sip;
  public static int titleEditSwp = in.synoren.myportfolio.R.string.title_edit_swp;
  /**
   * errorInstallments and errorAmountRange read error_ entries, and planAdded to planUpdateFailed
   * read four plan_ entries.
   */
  public static int errorInstallments = in.synoren.myportfolio.R.string.error_installments;
  public static int errorAmountRange = in.synoren.myportfolio.R.string.error_amount_range;
  public static int planAdded = in.synoren.myportfolio.R.string.plan_added;
  public static int planAddFailed = in.synoren.myportfolio.R.string.plan_add_failed;
  public static int planUpdated = in.synoren.myportfolio.R.string.plan_updated;
  public static int planUpdateFailed = in.synoren.myportfolio.R.string.plan_update_failed;
  // mutual funds: adjust for split
  public static int screenTitle = in.synoren.myportfolio.R.string.mf_split_title;
  public static int sectionLabel = in.synoren.myportfolio.R.string.mf_split_section;
  public static int fieldLabel = in.synoren.myportfolio.R.string.mf_split_old_face_value;
  public static int detailLabel = in.synoren.myportfolio.R.string.mf_split_new_face_value;
  public static int actionLabel = in.synoren.myportfolio.R.string.mf_split_action;
  // mutual funds: scheme picker and compare returns
  public static int searchScheme = in.synoren.myportfolio.R.string.search_scheme;
  public static int schemeSelectionTitle = in.synoren.myportfolio.R.string.scheme_selection_title;
  /**
   * textButtonText reads retry, the same entry as the retry field in the start screen group.
   */
  public static int textButtonText = in.synoren.myportfolio.R.string.retry;
  /**
   * The outlined button fields read add_scheme and add_top_5_in_category, so their names do not
   * match their entries.
   */
  public static int firstOutlinedButtonText = in.synoren.myportfolio.R.string.add_scheme;
  public static int secondOutlinedButtonText = in.synoren.myportfolio.R.string.add_top_5_in_category;
  // investments overview
  public static int investmentsOverviewHeading = in.synoren.myportfolio.R.string.investments_overview_heading;
  public static int investmentsOverviewFirstOption = in.synoren.myportfolio.R.string.investments_overview_first_option;
  public static int investmentsOverviewSecondOption = in.synoren.myportfolio.R.string.investments_overview_second_option;
  public static int investmentsOverviewThirdOption = in.synoren.myportfolio.R.string.investments_overview_third_option;
  // main screen: navigation drawer
  public static int main_profiles_label = in.synoren.myportfolio.R.string.profiles;
  public static int main_mutual_funds_label = in.synoren.myportfolio.R.string.mutual_funds;
  public static int main_stocks_label = in.synoren.myportfolio.R.string.stocks;
  public static int main_sgb_label = in.synoren.myportfolio.R.string.sgb;
  public static int main_ppf_label = in.synoren.myportfolio.R.string.ppf;
  public static int main_deposits_label = in.synoren.myportfolio.R.string.deposits;
  public static int shared_main_reports_label = in.synoren.myportfolio.R.string.reports;
  public static int main_tools_label = in.synoren.myportfolio.R.string.tools;
  /**
   * main_settings_label reads settings_title and main_subscriptions_label reads
   * pref_subscriptions_title; these are the two drawer entries named differently from their
   * fields.
   */
  public static int main_settings_label = in.synoren.myportfolio.R.string.settings_title;
  public static int main_subscriptions_label = in.synoren.myportfolio.R.string.pref_subscriptions_title;
  /**
   * main_contact_us_label reads contact_us, the entry also held by the contact_us field in the
   * contact group.
   */
  public static int main_contact_us_label = in.synoren.myportfolio.R.string.contact_us;
  // CSV import wizard
  public static int mapColumnsHelp = in.synoren.myportfolio.R.string.map_columns_help;
  public static int mapColumnsHelpPpf = in.synoren.myportfolio.R.string.map_columns_help_ppf;
  public static int stocksUnitsHint = in.synoren.myportfolio.R.string.stocks_units_hint;
  public static int stocksNavHint = in.synoren.myportfolio.R.string.stocks_nav_hint;
  public static int mutualFundsMappingHelp = in.synoren.myportfolio.R.string.mutual_funds_mapping_help;
  public static int stocksMappingHelp = in.synoren.myportfolio.R.string.stocks_mapping_help;
  /**
   * summaryHelp reads summary_help, an entry separate from the summary_ title and label entries in
   * the reports group.
   */
  public static int summaryHelp = in.synoren.myportfolio.R.string.summary_help;
}
