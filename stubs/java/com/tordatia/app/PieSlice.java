/*
 * Stand-in for the graph library's PieSlice: one part of a PieGraph.
 */
package com.tordatia.app;

public class PieSlice {
    int color;
    float value;

    public void setColor(int color) {
        this.color = color;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
