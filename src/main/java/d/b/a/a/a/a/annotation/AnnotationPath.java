/*
 * Extends Android Path with its own list of screen points added through addPoint, together with
 * closed and filled flags and first, last and pivot points. Annotatable reads this list to build
 * vertices; addPoint does not change the Path geometry itself.
 */
package d.b.a.a.a.a.annotation;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;

public class AnnotationPath extends Path {

    private ArrayList<PointF> points;

    private boolean closed;
    private boolean filled;

    private PointF pivot;
    private PointF firstPoint;
    private PointF lastPoint;

    public AnnotationPath() {
        this(false, false);
    }

    public AnnotationPath(boolean closed, boolean filled) {
        this.closed = closed;
        this.filled = filled;
        this.points = new ArrayList<>();
    }

    public void addPoint(PointF p) {
        // points with negative coordinates are ignored
        if (!(p.x < 0 || p.y < 0)) {
            // The first accepted point becomes firstPoint; a rejected point such as (-1, 5) does
            // not count.
            if (points.size() == 0) {
                this.firstPoint = p;
            }

            points.add(p);
            this.lastPoint = p;
        }
    }

    public PointF getPivot() {
        return pivot;
    }

    public PointF getLastPoint() {
        return this.lastPoint;
    }

    /**
     * Returns the live list, which Annotatable hands straight to point picking.
     */
    public ArrayList<PointF> getPoints() {
        return points;
    }

    public PointF getFirstPoint() {
        return firstPoint;
    }

    public boolean hasPoints() {
        return !CollectionUtils.isEmpty(points);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setPivot(PointF pivot) {
        this.pivot = pivot;
    }

    public void setLastPoint(PointF lastPoint) {
        this.lastPoint = lastPoint;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setFirstPoint(PointF firstPoint) {
        this.firstPoint = firstPoint;
    }

    @Override
    public void reset() {
        // Clears the point list together with the Path geometry; firstPoint, lastPoint and pivot
        // keep their old values.
        points.clear();
        super.reset();
    }
}
