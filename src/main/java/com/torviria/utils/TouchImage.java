/*
 * An ImageView that lets the user pan with one finger and pinch-zoom and rotate with two, all by
 * editing a Matrix that is applied as the image matrix. At each gesture start, onTouch copies the
 * matrix into savedMatrix, and every drag or zoom move rebuilds the transform from that copy plus
 * the change since the gesture began, so changes do not build up across events. Public helpers
 * pan, zoom and reset the same matrix from code and push it to the view. When a finger lifts, a
 * registered TouchImageListener is told the gesture ended.
 */
package com.torviria.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class TouchImage extends ImageView implements View.OnTouchListener {
    /**
     * Values held in mode: NONE between gestures, DRAG while one finger is down, ZOOM once a
     * second finger lands.
     */
    static final int NONE = 0;  
    static final int DRAG = 1;
    static final int ZOOM = 2;
    public RectF clipArea;
    public TouchImageListener listener;
	
    /**
     * Live transform shown by the view; savedMatrix holds its value at the start of the current
     * gesture.
     */
    public Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    
    int mode = NONE;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Finger coordinates taken when the second pointer lands; it is non-null only during a
     * two-finger gesture, and rotation is applied only while it is set.
     */
    float []lastEvent = null;
    float startRot = 0f;
    float newRot = 0f;
    
    public boolean canDrag = true;
    public float currentRotate = 0.0f;
    
    public int actualH;
    
    float dist = 0.0f;
    
	public boolean useRotate = true;
	
    public TouchImage(Context context) {
            super(context);
            this.setOnTouchListener(this);
            this.setScaleType(ImageView.ScaleType.MATRIX);
            matrix.setTranslate(0f,0f);
            this.setImageMatrix(matrix);    
    }

    public TouchImage(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.setOnTouchListener(this);
            this.setScaleType(ImageView.ScaleType.MATRIX);
            matrix.setTranslate(0f,0f);
            this.setImageMatrix(matrix);
    }

    public TouchImage(Context context, AttributeSet attrs, int defStyle)
    {
            super(context, attrs, defStyle);
            this.setOnTouchListener(this);
            this.setScaleType(ImageView.ScaleType.MATRIX);
            matrix.setTranslate(0f,0f);
            this.setImageMatrix(matrix);
    }


    /**
     * The view keeps the given object as its live matrix, so later gestures and helpers change the
     * caller's Matrix in place.
     */
    public void setMatrix(Matrix m)
    {
            this.matrix = m;
            this.setImageMatrix(matrix);
            
    }
    
    
    /**
     * Clamps given into [-limit, limit]; with limit 5, given 7 yields 5 and given -9 yields -5.
     */
    public static float cleanValue(float given,float limit)
    {
    	return Math.min(limit, Math.max(-limit, given));
    }

    public boolean onTouch(View v, MotionEvent rawEvent) {
    	// Returning false leaves the event unhandled and the matrix untouched while dragging is
    	// disabled.
    	if (!canDrag)
    		return false;
            
            WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                    // Copy the matrix and finger position so each MOVE is computed from the
                    // gesture start rather than from the previous event.
                    savedMatrix.set(matrix);
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    lastEvent = null;
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to ZOOM; its starting spacing and angle become the
                    // baselines for scale and rotation.
                    oldDist = spacing(event);
                    savedMatrix.set(matrix);
                    midPoint(mid, event);                    
                    mode = ZOOM;
                    lastEvent = new float[4];
                    lastEvent[0] = event.getX(0);
                    lastEvent[1] = event.getX(1);
                    lastEvent[2] = event.getY(0);
                    lastEvent[3] = event.getY(1);
                    startRot = rotation(event);
            break;
            case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {

                            // Restore the copy, then apply the total offset: a finger moving from
                            // (100,100) to (130,90) gives a translate of (30,-10).
                            matrix.set(savedMatrix);
                            matrix.postTranslate(event.getX() - start.x, event.getY() - start.y); // create the transformation in the matrix of points	
                    }
                    else if (mode == ZOOM && event.getPointerCount() == 2 && getDrawable() != null) {
                            float newDist = spacing(event);
                            {
                            	matrix.set(savedMatrix);
                                    
                                    float[] f = new float[9];
                                    matrix.getValues(f);
                                    // The drawable must be a BitmapDrawable for this cast.
                                    Bitmap bmp = ((BitmapDrawable)getDrawable()).getBitmap();
                                    // Ratio to the starting spacing: fingers 200px apart that
                                    // spread to 300px give 1.5.
                                    float scale =  newDist / oldDist;
                                    // Scaling is skipped while the fingers are 10px apart or
                                    // closer.
                                    if (newDist > 10f)
                                    {
                                    // With rotation on, the pivot is the bitmap centre worked out
                                    // from the copy's scale and translation entries; otherwise it
                                    // is the view centre.
                                    if (useRotate)
                                    	matrix.postScale(scale, scale, f[Matrix.MTRANS_X] + (f[Matrix.MSCALE_X] * bmp.getWidth()/2), f[Matrix.MTRANS_Y] + (f[Matrix.MSCALE_Y] * bmp.getHeight()/2));
                                    else
                                    	matrix.postScale(scale, scale, this.getWidth()/2, this.getHeight()/2);
                                    }
                            }

                            if (useRotate)
                            {
                            	if (lastEvent != null)
                            {
                            // Rotation is the change in the angle of the finger line since the
                            // second finger landed, applied about the image's centre after
                            // scaling.
                            newRot = rotation(event);
                            float r = newRot - startRot;
                            rotateCenterImage (r);
                            }
                            }
                    }
            break;
            case MotionEvent.ACTION_UP:            	
            case MotionEvent.ACTION_POINTER_UP:
                    // Any lifted finger ends the gesture, so a remaining finger moves nothing
                    // until a new DOWN takes a fresh copy.
                    mode = NONE;
                    lastEvent = null;
                    if (listener != null)
                    	listener.didStopTouching();
            break;
            }
            // Runs after every handled event, including DOWN and UP, so the view shows the current
            // matrix.
            this.setImageMatrix(matrix);
            return true; // indicate event was handled
    }

    
    public void reset()
    {
    	// Starts from identity and syncs the copy, so a gesture still in progress continues from
    	// identity; a matrix passed to setMatrix is no longer used.
    	this.matrix = new Matrix();
    	savedMatrix.set(matrix);
        this.setImageMatrix(matrix);
    }
    
    public void resetPan()
    {
    	// Translating by the negated offset sets MTRANS_X and MTRANS_Y to zero and leaves the
    	// other entries as they were.
    	PointF p = getPan();
    	pan(p.x, p.y);
    }
    
    public void pan(float x, float y)
    {
    	// The offset is negated: pan(10, 0) moves the image 10px left.
    	this.matrix.postTranslate(-x, -y);
    	this.setImageMatrix(matrix);
    }
    
    public PointF getPan() {
        PointF pan = new PointF();
    	float[] f = new float[9];
        this.matrix.getValues(f);
        
        pan.x = f[Matrix.MTRANS_X];
        pan.y = f[Matrix.MTRANS_Y];
        
        return pan; 
    }

    public void zoom(float factor)
    {
    	// Pivots on the view centre; integer division drops half a pixel on odd sizes.
    	matrix.postScale(factor, factor,this.getWidth()/2, this.getHeight()/2);
    	this.setImageMatrix(matrix);
    }
    
    public void zoomanchor(float factor, float x, float y)
    {
    	matrix.postScale(factor, factor,x, y);
    	this.setImageMatrix(matrix);
    }
    
    public void zoomlefttop(float scale)
    {
            float[] f = new float[9];
            matrix.getValues(f);
            // Pivots on the translation point, so the pixel there stays fixed while the image
            // scales.
            matrix.postScale(scale, scale, f[Matrix.MTRANS_X], f[Matrix.MTRANS_Y]);
            this.setImageMatrix(matrix);
    }
    
    private void rotateCenterImage(float r)
    {
            // Maps the bitmap bounds through the current matrix and pivots on the centre of the
            // resulting bounding box.
            Bitmap bmp = ((BitmapDrawable)getDrawable()).getBitmap();
            RectF src = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
            this.matrix.mapRect(src);
            matrix.postRotate(r, src.left + src.width()/2,src.top + src.height()/2);
    }
    
    public void zoomcenter(float factor)
    {
    	// Same centre as rotateCenterImage, so the image scales in place around its visible
    	// middle.
    	Bitmap bmp = ((BitmapDrawable)getDrawable()).getBitmap();
    	RectF src = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
		this.matrix.mapRect(src);
    	
    	matrix.postScale(factor, factor,  src.left+src.width()/2, src.top+src.height()/2);
    	this.setImageMatrix(matrix);
    }
    
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the latest laid-out height for outside callers.
		actualH = h;
	}
    
    public float getZoom()
    {
    	float[] f = new float[9];
        this.matrix.getValues(f);
        // Returns the raw MSCALE_X entry, which equals the zoom only while the image is unrotated;
        // at 90 degrees it is close to 0.
        return f[Matrix.MSCALE_X];
    }

    private float spacing(WrapMotionEvent event) {
            // Euclidean distance between pointers 0 and 1; e.g. a gap of (3,4) gives 5.
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x*x + y*y);
    }

    private void midPoint(PointF point, WrapMotionEvent event) {            
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
             
    }


    private float rotation(WrapMotionEvent event) {
            // Angle in degrees of the line from pointer 1 to pointer 0, within (-180, 180].
            double delta_x = (event.getX(0) - event.getX(1));
            double delta_y = (event.getY(0) - event.getY(1));
            double radians = Math.atan2(delta_y, delta_x);
            return (float) Math.toDegrees(radians);

    }
}
