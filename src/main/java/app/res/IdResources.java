/*
 * Holds four groups of public static int ids (upper, upper Alt, lower and lower Alt), which other
 * code reads through the class name. None is final, so each is a plain field that any code may
 * reassign. Readers see the current value rather than one inlined at compile time, and for the
 * same reason none can serve as a switch case label.
 */
package app.res;

/**
 * Resource ids.
 */
public final class IdResources {
    /**
     * Upper ids run from 2131296421 to 2131296450 but skip some values, such as 2131296422 between
     * idUpperA and idUpperB, so neighbours differ by one or two.
     */
    public static int idUpperA = 2131296421;
    public static int idUpperB = 2131296423;
    public static int idUpperC = 2131296424;
    public static int idUpperD = 2131296425;
    public static int idUpperE = 2131296426;
    public static int idUpperF = 2131296427;
    public static int idUpperG = 2131296428;
    public static int idUpperH = 2131296429;
    public static int idUpperI = 2131296430;
    public static int idUpperJ = 2131296432;
    public static int idUpperK = 2131296433;
    public static int idUpperL = 2131296434;
    public static int idUpperM = 2131296435;
    public static int idUpperN = 2131296436;
    public static int idUpperO = 2131296437;
    public static int idUpperP = 2131296438;
    public static int idUpperQ = 2131296439;
    public static int idUpperR = 2131296441;
    public static int idUpperS = 2131296442;
    public static int idUpperT = 2131296443;
    public static int idUpperU = 2131296444;
    public static int idUpperV = 2131296445;
    public static int idUpperW = 2131296446;
    public static int idUpperX = 2131296447;
    public static int idUpperY = 2131296448;
    public static int idUpperZ = 2131296450;
    
    /**
     * The first five Alt ids are consecutive from 2131296480; from idUpperFAlt on the gaps widen,
     * reaching 2131296847 at idUpperOAlt, and this group covers A to O only.
     */
    public static int idUpperAAlt = 2131296480;
    public static int idUpperBAlt = 2131296481;
    public static int idUpperCAlt = 2131296482;
    public static int idUpperDAlt = 2131296483;
    public static int idUpperEAlt = 2131296484;
    public static int idUpperFAlt = 2131296514;
    public static int idUpperGAlt = 2131296605;
    public static int idUpperHAlt = 2131296767;
    public static int idUpperIAlt = 2131296768;
    public static int idUpperJAlt = 2131296779;
    public static int idUpperKAlt = 2131296780;
    public static int idUpperLAlt = 2131296815;
    public static int idUpperMAlt = 2131296845;
    public static int idUpperNAlt = 2131296846;
    public static int idUpperOAlt = 2131296847;
    
    /**
     * Lower ids lie below every upper id, from 2131296390 to 2131296420, so the two groups do not
     * overlap; idLowerC to idLowerD jumps by four.
     */
    public static int idLowerA = 2131296390;
    public static int idLowerB = 2131296391;
    public static int idLowerC = 2131296392;
    public static int idLowerD = 2131296396;
    public static int idLowerE = 2131296397;
    public static int idLowerF = 2131296398;
    public static int idLowerG = 2131296399;
    public static int idLowerH = 2131296400;
    public static int idLowerI = 2131296401;
    public static int idLowerJ = 2131296402;
    public static int idLowerK = 2131296403;
    public static int idLowerL = 2131296405;
    public static int idLowerM = 2131296406;
    public static int idLowerN = 2131296407;
    public static int idLowerO = 2131296408;
    public static int idLowerP = 2131296409;
    public static int idLowerQ = 2131296410;
    public static int idLowerR = 2131296411;
    public static int idLowerS = 2131296412;
    public static int idLowerT = 2131296414;
    public static int idLowerU = 2131296415;
    public static int idLowerV = 2131296416;
    public static int idLowerW = 2131296417;
    public static int idLowerX = 2131296418;
    public static int idLowerY = 2131296419;
    public static int idLowerZ = 2131296420;

    /**
     * Lower Alt ids fill 2131296451 to 2131296479, just above idUpperZ and just below idUpperAAlt,
     * with single skipped values after G, O and W.
     */
    public static int idLowerAAlt = 2131296451;
    public static int idLowerBAlt = 2131296452;
    public static int idLowerCAlt = 2131296453;
    public static int idLowerDAlt = 2131296454;
    public static int idLowerEAlt = 2131296455;
    public static int idLowerFAlt = 2131296456;
    public static int idLowerGAlt = 2131296457;
    public static int idLowerHAlt = 2131296459;
    public static int idLowerIAlt = 2131296460;
    public static int idLowerJAlt = 2131296461;
    public static int idLowerKAlt = 2131296462;
    public static int idLowerLAlt = 2131296463;
    public static int idLowerMAlt = 2131296464;
    public static int idLowerNAlt = 2131296465;
    public static int idLowerOAlt = 2131296466;
    public static int idLowerPAlt = 2131296468;
    public static int idLowerQAlt = 2131296469;
    public static int idLowerRAlt = 2131296470;
    public static int idLowerSAlt = 2131296471;
    public static int idLowerTAlt = 2131296472;
    public static int idLowerUAlt = 2131296473;
    public static int idLowerVAlt = 2131296474;
    public static int idLowerWAlt = 2131296475;
    public static int idLowerXAlt = 2131296477;
    public static int idLowerYAlt = 2131296478;
    /**
     * Every value in this class is distinct, so a new id must be checked against all four groups,
     * not only its own, to keep it unique.
     */
    public static int idLowerZAlt = 2131296479;
}
