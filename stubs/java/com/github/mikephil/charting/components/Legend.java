// Part of the small stand-in for MPAndroidChart (not served from Maven Central): the legend (one
// colour box and label per data set, drawn under the chart).
package com.github.mikephil.charting.components;

public class Legend {
    private boolean enabled = true;
    private int textColor = 0xFF000000;
    private boolean drawInside;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getTextColor() { return textColor; }

    public void setTextColor(int color) { this.textColor = color; }

    public boolean isDrawInsideEnabled() { return drawInside; }

    public void setDrawInside(boolean value) { this.drawInside = value; }
}
