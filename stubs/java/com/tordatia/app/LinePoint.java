/*
 * Stand-in for the graph library's LinePoint: one point of a Line.
 */
package com.tordatia.app;

public class LinePoint {
    float x;
    float y;

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
