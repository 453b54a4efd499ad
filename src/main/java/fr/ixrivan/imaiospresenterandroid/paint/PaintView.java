/*
 * Drawing surface that records pencil and eraser strokes in an offscreen bitmap and overlays a
 * target, a circle with four inward ticks, that can be dragged and pinched. Touch events are
 * routed by the current PaintTool. A down event starts a new stroke or, for the target, stores the
 * anchor point. A move event extends the stroke and paints it on the bitmap, or translates the
 * target, while a ScaleGestureDetector rescales the target. The tool, color and thickness setters
 * must all have been called with non-null values before touches are handled. While a target
 * exists, its paint follows setColorPaintTool.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import fr.ixrivan.imaiospresenterandroid.Utils;

import java.util.HashMap;
import java.util.Map;

public class PaintView extends View {

    /**
     * All three must be non-null for touches to be handled and for the stroke bitmap to be shown.
     */
    private PaintTool paintTool;
    private ColorPaintTool colorPaintTool;
    private ThicknessPaintTool thicknessPaintTool;

    /**
     * Offscreen layer that holds every pencil and eraser stroke. It is created on the first move,
     * by which time the view has been laid out.
     */
    private Bitmap drawBitmap;

    private Paint paintBitmap = new Paint();

    /**
     * Set once a multi-pointer gesture on the target starts, and cleared only on ACTION_UP. This
     * keeps the one finger left after a pinch from dragging the target.
     */
    private boolean isScaling = false;

    private ScaleGestureDetector scaleDetector;

    /**
     * Holds only the stroke in progress. Each touch-down clears the map and stores one new paint
     * with its path, which movePath finds through currentPaint.
     */
    Map<Paint, Path> paintPathMap = new HashMap<>();

    private Paint currentPaint;

    /**
     * Last touch point. It serves as the control point for stroke smoothing, the origin for target
     * drag deltas and the pivot for target scaling.
     */
    private float mX, mY;

    /**
     * Target outline in view coordinates, with its paint; both are null when no target is shown.
     */
    private Path targetPath;
    private Paint currentTargetPaint;


    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);
        paintBitmap.setDither(true);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public void setPaintTool(PaintTool pt){
        this.paintTool = pt;
        invalidate();
    }

    public void setColorPaintTool(ColorPaintTool cpt){
        this.colorPaintTool = cpt;

        if (cpt != null && currentTargetPaint != null) {
            currentTargetPaint.setColor(getResources().getColor(cpt.getColorResourceId()));
        }

        invalidate();
    }

    public void setThicknessPaintTool(ThicknessPaintTool tpt){
        this.thicknessPaintTool = tpt;
        invalidate();
    }

    /**
     * Redraws the whole accumulated path onto the bitmap on every call. The view needs a non-zero
     * size here, because Bitmap.createBitmap rejects zero dimensions.
     */
    private void drawOnBitmap(Path path, Paint paint){
        if(drawBitmap == null){
            drawBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        //Draw on bitmap
        Canvas canvasBitmap = new Canvas(drawBitmap);
        canvasBitmap.drawPath(path, paint);
    }

    private void downPencil(float x, float y){
        Path path = new Path();
        path.moveTo(x, y);

        Paint paint = new Paint();
        // Relies on onTouchEvent having checked that a color and a thickness are set.
        paint.setColor(getResources().getColor(colorPaintTool.getColorResourceId()));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Utils.dp2px(thicknessPaintTool.getThickness(), getResources()));

        this.currentPaint = paint;

        paintPathMap.clear();
        paintPathMap.put(paint, path);

        mX = x;
        mY = y;

        invalidate();
    }

    private void downEraser(float x, float y){
        Path eraserPath = new Path();
        eraserPath.moveTo(x, y);

        Paint eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        // The eraser width is three times the largest thickness, 30.375 dp, whatever thickness is
        // selected.
        eraserPaint.setStrokeWidth(Utils.dp2px(ThicknessPaintTool.T5.getThickness() * 3, getResources()));
        // CLEAR makes covered bitmap pixels fully transparent, so erasing removes strokes instead
        // of painting over them.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        paintPathMap.clear();
        paintPathMap.put(eraserPaint, eraserPath);

        currentPaint = eraserPaint;

        paintPathMap.put(eraserPaint, eraserPath);

        mX = x;
        mY = y;

        invalidate();
    }

    private void movePath(float x, float y){
        //on récupère le dernier path créé et on continue de le tracer
        Path path = paintPathMap.get(this.currentPaint);
        // Smooths the line by using the previous point as the control point and the midpoint as
        // the end. For example, from (10, 10) to a touch at (20, 30), the curve ends at (15, 20).
        path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);

        mX = x;
        mY = y;

        drawOnBitmap(path, this.currentPaint);

        invalidate();
    }

    /**
     * Builds a circle of 100 dp radius around the given center, plus four 40 dp ticks running
     * inward from its leftmost, rightmost, top and bottom points. A color must already be
     * selected.
     */
    public void drawTarget(float centerX, float centerY){
        targetPath = new Path();

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(colorPaintTool.getColorResourceId()));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        //choose second stroke whatvever
        paint.setStrokeWidth(Utils.dp2px(ThicknessPaintTool.T2.getThickness(), getResources()));
        currentTargetPaint = paint;

        int radius = Utils.dp2px(100.0d, getResources());
        int arrow = Utils.dp2px(40.0d, getResources());

        targetPath.addCircle(centerX, centerY, radius, Path.Direction.CW);

        targetPath.moveTo(centerX - radius, centerY);
        targetPath.lineTo(centerX - radius + arrow, centerY);

        targetPath.moveTo(centerX + radius - arrow, centerY);
        targetPath.lineTo(centerX + radius, centerY);

        targetPath.moveTo(centerX, centerY - radius);
        targetPath.lineTo(centerX, centerY - radius + arrow);

        targetPath.moveTo(centerX, centerY + radius - arrow);
        targetPath.lineTo(centerX, centerY + radius);

        invalidate();
    }

    public void removeTarget(){
        this.targetPath = null;
        this.currentTargetPaint = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed until all three tools are chosen.
        if(paintTool == null ||  colorPaintTool == null || thicknessPaintTool == null){
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // Only the target can be pinched; extra pointers with other tools are not passed to the
        // detector.
        if(paintTool == PaintTool.TARGET && event.getPointerCount() > 1 ) {
            isScaling = true;
            scaleDetector.onTouchEvent(event);
        }

        // getAction is compared unmasked, so secondary-pointer down and up events match no case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(paintTool == PaintTool.PENCIL) downPencil(x, y);
                if(paintTool == PaintTool.ERASER) downEraser(x, y);
                if(paintTool == PaintTool.TARGET){
                    mX = x;
                    mY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(paintTool == PaintTool.PENCIL || paintTool == PaintTool.ERASER) movePath(x, y);
                if(paintTool == PaintTool.TARGET){
                    float dx = x - mX;
                    float dy = y - mY;

                    // Moves with several pointers still down translate as well as scale.
                    // Single-pointer moves are skipped while isScaling remains set.
                    if(!isScaling || event.getPointerCount() > 1){
                        Matrix m = new Matrix();
                        m.setTranslate(dx, dy);

                        // The first drag with no target creates one centered at the view origin,
                        // which this translation then shifts by the drag delta.
                        if (targetPath == null) {
                            drawTarget(0.0f, 0.0f);
                        }

                        targetPath.transform(m);
                    }
                    // Moving the anchor on every event makes each translation incremental.
                    mX = x;
                    mY = y;

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if(isScaling){
                    isScaling = false;
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Strokes stay hidden until all three tools are set, while the target is drawn on its own
        // condition.
        if(paintTool != null && colorPaintTool != null && thicknessPaintTool != null) {
            if (drawBitmap != null) {
                canvas.drawBitmap(drawBitmap, 0, 0, paintBitmap);
            }
        }

        if (this.targetPath != null) {
            canvas.drawPath(this.targetPath, this.currentTargetPaint);
        }
    }

    /**
     * Every scale gesture is accepted, and only onScale changes the target.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            scaleTargetPath(scaleGestureDetector);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

        }
    }

    /**
     * Scales about the last touch point by the detector's per-event factor, so the factors
     * compound across events. For example, a factor of 1.1 about (200, 300) moves a point at (300,
     * 300) to (310, 300).
     */
    private void scaleTargetPath(ScaleGestureDetector detector){
        if (this.targetPath == null) {
            return;
        }
        float sizeFactor = detector.getScaleFactor();
        Matrix m = new Matrix();
        m.setScale(sizeFactor, sizeFactor, mX, mY);
        this.targetPath.transform(m);
    }

}
