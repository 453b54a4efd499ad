/*
 * Draws lists of CrossReference paths over an image as an ImageView subclass. Callers fill the
 * list with addCrossReferences, which appends and redraws, and clear it with resetCrossReference,
 * which swaps in a new list but does not trigger a redraw itself. The isMpr flag picks one drawing
 * mode for all paths in onDraw: MPR paths are drawn as given, and other paths are drawn through
 * the stored matrix. setMatrix updates that matrix without redrawing, while setMatrixAndDraw also
 * redraws.
 */
package com.ixrivan.imaiosecaseviewerandroid.crossRef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CrossRefLineView extends AppCompatImageView {
    /**
     * The bitmap-to-view matrix is read on every non-MPR draw, so it must be non-null before the
     * first draw in that mode.
     */
    private Matrix matrix;
    private List<CrossReference> crossReferences = new ArrayList<>();
    /**
     * canvasWidth and canvasHeight bound the clip in both modes; in non-MPR mode the clip is
     * applied after concat, so it is in the path's own coordinates.
     */
    private int canvasWidth;
    private int canvasHeight;
    public boolean isMpr;

    public CrossRefLineView(Context context, Matrix matrix, int canvasWidth, int canvasHeight) {
        super(context);
        this.matrix = matrix;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public void resetCrossReference() {
        crossReferences = new ArrayList<>();
    }

    public void addCrossReferences(List<CrossReference> crossReferences) {
        this.crossReferences.addAll(crossReferences);
        invalidate();
    }

    public void setMatrixAndDraw(Matrix m) {
        this.matrix = m;

        invalidate();
    }
    public void setMatrix(Matrix m){
        this.matrix = m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (CrossReference crossReference : crossReferences) {
            if(isMpr){
                drawMprCrossReference(crossReference, canvas);
            }
            else {
                drawCrossReference(crossReference, canvas);
            }
        }
    }

    private void drawMprCrossReference(CrossReference crossReference, Canvas canvas) {
        // clipRect is applied here without save and restore, so it stays in force for the
        // remaining paths of this draw pass.
        canvas.clipRect(new Rect(0, 0, canvasWidth, canvasHeight));
        Paint paint = new Paint();
        // A color id of -1 means the path is not drawn.
        if (crossReference.getColorId() == -1) {
            return;
        }
        paint.setColor(getResources().getColor(crossReference.getColorId()));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.dp2px(1, getResources()));
        canvas.drawPath(crossReference.getPath(), paint);
    }

    private void drawCrossReference(CrossReference crossReference, Canvas canvas) {
        Paint paint = new Paint();
        if (crossReference.getColorId() == -1) {
            return;
        }
        paint.setColor(getResources().getColor(crossReference.getColorId()));
        paint.setAntiAlias(true);
        float[] mm = new float[9];
        matrix.getValues(mm);
        canvas.save();
        // concat maps the path's bitmap coordinates to the view, and the surrounding save and
        // restore stop this transform and the clip from carrying over to the next path.
        canvas.concat(matrix);
        paint.setStyle(Paint.Style.STROKE);
        canvas.clipRect(new Rect(0, 0, canvasWidth, canvasHeight));
        // The stroke width is divided by the mean of the x and y scale, so after concat the
        // line stays about 1 dp wide. Example: at a scale of 2 the width is half of dp2px(1).
        paint.setStrokeWidth((Utils.dp2px(1, getResources())) / ((mm[0] + mm[4]) / 2));
        canvas.drawPath(crossReference.getPath(), paint);
        canvas.restore();
    }
}
