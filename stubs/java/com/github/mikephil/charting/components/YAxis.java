// Part of the small stand-in for MPAndroidChart (not served from Maven Central): a y axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
