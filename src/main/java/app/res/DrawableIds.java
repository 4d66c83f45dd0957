/*
 * Holds three mutable static int ids, each value distinct and ascending.
 */
package app.res;

/**
 * Resource ids.
 */
public final class DrawableIds {

    public static int drawableOne = 2131230891;
    public static int drawableTwo = 2131230892;
    public static int drawableThree = 2131230903;
}
