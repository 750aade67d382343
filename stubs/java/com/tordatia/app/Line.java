/*
 * Stand-in for the graph library's Line: the points a LineGraph joins, in one colour.
 */
package com.tordatia.app;

import java.util.ArrayList;
import java.util.List;

public class Line {
    final List<LinePoint> points = new ArrayList<LinePoint>();
    int color;
    float strokeWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void addPoint(LinePoint point) {
        points.add(point);
    }
}
