/*
 * Keeps annotations keyed by annotation id in insertion order and sets each one's type as it is
 * added. Adding another annotation with an existing id replaces the entry but keeps its original
 * position in the order.
 */
package d.b.a.a.a.a.annotation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class AnnotationManager {

    public final String name = "annotations";
    private Map<String, Annotatable> annotationMap;

    public AnnotationManager() {
        annotationMap = new LinkedHashMap<>();
    }

    public void add(Annotatable annotatable) throws Exception {
        if (annotatable == null) {
            throw new Exception("Annotatable cannot be null.");
        }

        annotationMap.put(annotatable.getAnnotationId(), annotatable);

        // Point is checked before path and text; since each constructor fills only one payload,
        // only one branch applies.
        if (annotatable.getPoint() != null) {
            annotatable.setType(Annotatable.AnnotationType.POINT);
        } else if (annotatable.getPath() != null) {
            annotatable.setType(Annotatable.AnnotationType.PATH);
        } else if (annotatable.getText() != null) {
            annotatable.setType(Annotatable.AnnotationType.TEXT);
        }
    }

    public Annotatable get(final String id) {
        return annotationMap.get(id);
    }

    public Map<String, Annotatable> getAll() {
        // Returns the live map, so changes made through it alter the manager's contents.
        return annotationMap;
    }

    public Annotatable remove(final String id) {
        return annotationMap.remove(id);
    }

    public boolean isNotEmpty() {
        return !MapUtils.isEmpty(annotationMap);
    }
}
