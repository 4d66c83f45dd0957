// Part of the small stand-in for MPAndroidChart (not served from Maven Central): the chart's
// description text, drawn at its bottom right.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
