/*
 * Stand-in for the graph library's LineGraph: draws each line through its points, x over the
 * points' range and y over the range set, the line to fill filled below; a tap near a point tells
 * the listener which line and point it was.
 */
package com.tordatia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LineGraph extends View {
    public interface OnPointClickedListener {
        void onClick(int lineIndex, int pointIndex);
    }

    private static final float FINGER_REACH_DP = 24;
    final List<Line> lines = new ArrayList<Line>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minY;
    private float maxY = 1;
    private int lineToFill = -1;
    private OnPointClickedListener listener;

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addLine(Line line) {
        lines.add(line);
        invalidate();
    }

    public void setRangeY(float min, float max) {
        minY = min;
        maxY = max;
        invalidate();
    }

    public void setLineToFill(int index) {
        lineToFill = index;
        invalidate();
    }

    public void setOnPointClickedListener(OnPointClickedListener listener) {
        this.listener = listener;
    }

    private float padding() {
        return FINGER_REACH_DP / 2 * getResources().getDisplayMetrics().density;
    }

    float[] rangeX() {
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Line line : lines) {
            for (LinePoint point : line.points) {
                range[0] = Math.min(range[0], point.x);
                range[1] = Math.max(range[1], point.x);
            }
        }
        return range;
    }

    float screenX(LinePoint point, float[] rangeX) {
        float width = getWidth() - 2 * padding();
        float span = rangeX[1] - rangeX[0];
        return padding() + (span == 0 ? width / 2 : (point.x - rangeX[0]) / span * width);
    }

    float screenY(LinePoint point) {
        float height = getHeight() - 2 * padding();
        return padding() + (maxY - point.y) / (maxY - minY) * height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] rangeX = rangeX();
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            if (line.points.isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (LinePoint point : line.points) {
                if (path.isEmpty()) {
                    path.moveTo(screenX(point, rangeX), screenY(point));
                } else {
                    path.lineTo(screenX(point, rangeX), screenY(point));
                }
            }
            paint.setColor(line.color);
            if (i == lineToFill) {
                Path fill = new Path(path);
                fill.lineTo(screenX(line.points.get(line.points.size() - 1), rangeX), getHeight());
                fill.lineTo(screenX(line.points.get(0), rangeX), getHeight());
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(60);
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.strokeWidth);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float reach = FINGER_REACH_DP * getResources().getDisplayMetrics().density;
        float[] rangeX = rangeX();
        for (int i = 0; i < lines.size(); i++) {
            List<LinePoint> points = lines.get(i).points;
            for (int j = 0; j < points.size(); j++) {
                float dx = screenX(points.get(j), rangeX) - event.getX();
                float dy = screenY(points.get(j)) - event.getY();
                if (listener != null && dx * dx + dy * dy <= reach * reach) {
                    listener.onClick(i, j);
                    return true;
                }
            }
        }
        return true;
    }
}
