/*
 * Draws a text label along each edge of a list of screen points, each at the edge's midpoint,
 * turned to the edge's direction and sized to fit 80% of its length. setPointsAndLabels supplies
 * the points and labels, setShow and setAreaMode choose whether and how many edges are labelled,
 * and setTextTheme swaps the colours. onDraw turns labels that would read upside down through
 * another 180 degrees and moves each label to one side of its edge depending on the winding order
 * isClockwise reports. textPaint and textBounds are shared buffers that each label overwrites.
 */
package nu.welnovel.measurement.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import nu.welnovel.measurement.R;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;

public class CustomTextView extends View {
    private List<Point> points;
    private List<String> labels;
    private TextPaint textPaint;
    /**
     * False by default, so nothing is drawn until setShow(true); the setters only store their
     * values, which take effect at the next onDraw.
     */
    boolean show;
    /**
     * True labels the closing edge from the last point back to the first; false labels only the
     * open path.
     */
    boolean areaMode = true;

    public CustomTextView(Context context) {
        super(context);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!show) return;
        // Needs at least two points; label i belongs to the edge from point i to point i+1.
        if (points != null && points.size() > 1 && labels != null) {
            boolean clockwise = isClockwise(points);
            int len;
            if (areaMode) {
                len = points.size();
            } else {
                len = points.size() - 1;
            }
            for (int i = 0; i < len; i++) {
                Point current = points.get(i);
                // Wraps to point 0 so that, in area mode, the last edge closes the shape.
                int nextIndex = i == points.size() - 1 ? 0 : i + 1;
                Point next = points.get(nextIndex);
                int midX = (current.x + next.x) / 2;
                int midY = (current.y + next.y) / 2;
                // Extra points without a label draw nothing.
                if (i < labels.size()) {
                    String label = labels.get(i);
                    double dist = sqrt(pow(current.x - next.x, 2) + pow(current.y - next.y, 2));
                    double distOffset = dist * 0.8d;
                    fitTextSize(textPaint, (float) distOffset, label);
                    textPaint.getTextBounds(label, 0, label.length(), textBounds);
                    canvas.save();
                    float angle = (float) bearingDegrees(current, next);
                    int height = textBounds.height();
                    int offset = (int) (height * 0.4f);
                    // For angles strictly between 90 and 270 the text is turned a further 180
                    // degrees. The baseline offsets put the label above or below the edge
                    // depending on winding and flip.
                    if (angle > 90 && angle < 270) { // flipped by 180 degrees so the label is not upside down
                        if (!clockwise) {
                            canvas.rotate(angle + 180, midX, midY);
                            canvas.drawText(label, midX - textBounds.width() / 2, midY - offset, textPaint);
                        } else {
                            canvas.rotate(angle + 180, midX, midY);
                            canvas.drawText(label, midX - textBounds.width() / 2, midY + height + offset, textPaint);
                        }
                    } else { // normal
                        if (!clockwise) {
                            canvas.rotate(angle, midX, midY);
                            canvas.drawText(label, midX - textBounds.width() / 2, midY + height + offset, textPaint);
                        } else {
                            canvas.rotate(angle, midX, midY);
                            canvas.drawText(label, midX - textBounds.width() / 2, midY - height + offset, textPaint);
                        }
                    }
                    canvas.restore();
                }
            }
        }
    }

    public void setAreaMode(boolean areaMode) {
        this.areaMode = areaMode;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setTextTheme(boolean dark) {
        if (textPaint == null) return;
        if (dark) {
            textPaint.setColor(Color.GRAY);
            textPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.WHITE);
        } else {
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.BLACK);
        }
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }

    private void initPaint() {
        // textBounds is created here because onDraw reuses it for every label.
        textBounds = new Rect();
        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(70f);
        textPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Returns the same list instance given to setPointsAndLabels.
     */
    public List<Point> getPointList() {
        return points;
    }

    public void setPointsAndLabels(List<Point> points, List<String> labels) {
        this.points = points;
        this.labels = labels;
    }

    /**
     * Shoelace-style sum over all edges, including last to first. For (0,0), (10,0), (0,10) the
     * terms are 0, -100 and 0, so the sum is -100 and the result is false; a sum of zero returns
     * true.
     */
    private boolean isClockwise(List<Point> points) {
        int sum = 0;
        for (int i = 0; i < points.size(); i++) {
            Point p1 = points.get(i);
            Point p2;
            if (i == points.size() - 1) {
                p2 = points.get(0);
            } else {
                p2 = points.get(i + 1);
            }
            sum += (p2.x - p1.x) * (p2.y + p1.y);
        }
        return sum >= 0;
    }

    Rect textBounds;

    /**
     * Measures the text at 12 px and scales linearly, so that 40 px measured against a width of
     * 200 gives 200 × 12 / 40 = 60 px. The size is capped at the max_distance_size dimension.
     */
    private void fitTextSize(Paint paint, float width, String text) {
        final float desiredTextSize = 12f;
        paint.setTextSize(desiredTextSize);
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        float desiredWidth = width * desiredTextSize / rect.width();
        float finalSize = getContext().getResources().getDimensionPixelSize(R.dimen.max_distance_size);
        if (desiredWidth > finalSize) {
            paint.setTextSize(finalSize);
        } else {
            paint.setTextSize(desiredWidth);
        }
    }

    /**
     * Converts atan2 of the flipped y and the x difference into degrees: negative angles give (0,
     * 180] and the rest give 2π minus the angle, [180, 360]. For start (0,0) and end (10,10),
     * atan2(10, -10) = 3π/4, which becomes 5π/4, or 225 degrees.
     */
    public double bearingDegrees(Point startPoint, Point endPoint) {
        double deltaX = startPoint.x - endPoint.x;
        double deltaY = startPoint.y - endPoint.y;

        double degreeMath = atan2(-deltaY, deltaX);
        if (degreeMath < 0) {
            degreeMath = abs(degreeMath);
        } else {
            degreeMath = 2 * PI - degreeMath;
        }
        degreeMath = toDegrees(degreeMath);

        return degreeMath;
    }

}
