/*
 * Turns an annotation JSON array into Annotation objects and finds where one annotation sits at a
 * given position. getAnnotationCoord walks the positions in order. On an exact match it returns
 * the stored start and end points; otherwise it interpolates linearly between two neighbouring
 * keys that bracket the position. It returns null when the lists are missing, differ in length or
 * hold a null, or when no key matches or brackets the position.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnnotationHelper {

    public static List<Annotation> getAnnotations(String annotationString) throws JSONException, IllegalArgumentException {

        List<Annotation> annotations = new ArrayList<>();

        // Any malformed element makes the whole call throw, so no partial list is returned.
        JSONArray annotationsJSON = new JSONArray(annotationString);
        for (int i = 0; i < annotationsJSON.length(); i++) {
            JSONObject annotationJSON = annotationsJSON.getJSONObject(i);
            Annotation annotation = new Annotation(annotationJSON);
            annotations.add(annotation);
        }

        return annotations;
    }

    public static AnnotationCoord getAnnotationCoord (Annotation generalAnnotation, int position) {

        AnnotationCoord annotation = null;

        List<Integer> positions = generalAnnotation.getPositions();
        List<AnnotationPoint> starts = generalAnnotation.getStart();
        List<AnnotationPoint> ends = generalAnnotation.getEnd();
        int index = 0;

        // The three lists must have the same length because index i of each describes the same
        // key.
        if (null == positions || null == starts || null == ends || positions.size() != starts.size() || positions.size() != ends.size()) {
            return null;
        }

        for (Integer currentPosition : positions) {

            if (null == currentPosition) {
                return null;
            }

            // An exact match on the current key wins before any bracketing is tried.
            if (position == currentPosition) {

                AnnotationPoint startPoint = starts.get(index);
                AnnotationPoint endPoint = ends.get(index);

                annotation = new AnnotationCoord(startPoint, endPoint);

                break;
            }

            int tmpIndex = index + 1;

            // The last key has no next key, so a position past every key ends the loop with null.
            if (tmpIndex >= positions.size()) {
                break;
            }

            Integer nextElementPosition = positions.get(tmpIndex);

            if (null == nextElementPosition) {
                return null;
            }

            // Only a pair with current ≤ position ≤ next is used; a pair whose next position is
            // below the current one can never bracket and is skipped.
            if (position < currentPosition || position > nextElementPosition) {
                index ++;
                continue;
            }

            if (position == nextElementPosition) {

                AnnotationPoint startPoint = starts.get(tmpIndex);
                AnnotationPoint endPoint = ends.get(tmpIndex);

                annotation = new AnnotationCoord(startPoint, endPoint);

                break;
            }

            // Interpolation linéaire entre les deux positions encadrantes
            AnnotationPoint startPoint0 = starts.get(index);
            AnnotationPoint endPoint0 = ends.get(index);

            AnnotationPoint startPoint1 = starts.get(tmpIndex);
            AnnotationPoint endPoint1 = ends.get(tmpIndex);

            // delta is never 0 here: with equal neighbouring positions, the only bracketed value
            // equals current, and that value already matched above.
            float delta = nextElementPosition - currentPosition;

            float x0 = Math.abs(nextElementPosition - position);
            float x1 = Math.abs(currentPosition - position);

            // Each weight is the distance to the other key. Example: keys 10 and 20 with start x 0
            // and 10, position 12: x0 = 8 and x1 = 2, so x = (8·0 + 2·10)/10 = 2.
            float calculStartX = (x0 * startPoint0.getX() + x1 * startPoint1.getX()) / delta;
            float calculStartY = (x0 * startPoint0.getY() + x1 * startPoint1.getY()) / delta;

            AnnotationPoint startPoint = new AnnotationPoint(calculStartX, calculStartY);

            float calculEndX = (x0 * endPoint0.getX() + x1 * endPoint1.getX()) / delta;
            float calculEndY = (x0 * endPoint0.getY() + x1 * endPoint1.getY()) / delta;

            AnnotationPoint endPoint = new AnnotationPoint(calculEndX, calculEndY);

            annotation = new AnnotationCoord(startPoint, endPoint);

            break;

        }

        return annotation;
    }

}
