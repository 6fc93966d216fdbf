/*
 * Runs a live wallpaper whose engine draws a music visualizer from band data read out of an
 * AudioCapture. Each drawFrame call first paints a precomputed edge gradient. Once positive audio
 * bytes have persisted for more than 300 ms, it draws one outline figure for each band that is
 * loud enough; otherwise it draws a waiting animation of coloured crosses or a radially shaded
 * filled figure. Frames reschedule themselves through a shared Handler, with a delay chosen by the
 * current state. Preferences and touch gestures change the colour, figure and waiting settings
 * that drawFrame reads, and rebuild the gradient and scale; capture starts on creation or
 * visibility and is released when hidden or destroyed.
 */
package com.talratec.android.audio;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Hands out a new Equa engine for every wallpaper instance; all engines post their frames through
 * the one Handler below.
 */
public class Live extends WallpaperService {
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * posted frames run on that thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Dim and bright channel levels for the waiting gradient rows in figureColors: 5 at the ends,
	 * 250 at the moving middle stop.
	 */
	private static final int passiveHe = 5;
	private static final int passiveLightHe = 250;
	/**
	 * The table has 80 entries; bands use indices 0 to 31, index 31 (56) is superRadius and index
	 * 32 (57) sizes the waiting radial gradient, so the table must stay longer than bandCount.
	 */
	private static final int[] radii = {0, 10, 14, 17, 20, 22, 24, 26, 28, 30, 32, 33, 35, 36, 37, 39, 40, 41, 42, 44,
			45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 57, 58, 59, 60, 61, 62, 62, 63, 64, 65, 66, 66, 67, 68,
			69, 69, 70, 71, 71, 72, 73, 73, 74, 75, 75, 76, 77, 77, 78, 79, 79, 80, 81, 81, 82, 82, 83, 84, 84, 85, 85,
			86, 87, 87, 88, 88, 89}; //10*sqrt(i) rounded
    /**
     * The row index is colorMode, so the seven rows must match the seven colour cases in drawFrame
     * and colorCount; each row runs dim, bright, dim, so the middle stop shows as a bright ring.
     */
    private static final int[][] figureColors = {
            {Color.rgb(passiveHe,0,0), Color.rgb(passiveLightHe,0,0), Color.rgb(passiveHe,0,0)},
            {Color.rgb(0,passiveHe,0), Color.rgb(0,passiveLightHe,0), Color.rgb(0,passiveHe,0)},
            {Color.rgb(0,0,passiveHe), Color.rgb(0,0,passiveLightHe), Color.rgb(0,0,passiveHe)},
            {Color.rgb(passiveHe,passiveHe,0), Color.rgb(passiveLightHe,passiveLightHe,0), Color.rgb(passiveHe,passiveHe,0)},
            {Color.rgb(passiveHe,passiveHe,passiveHe), Color.rgb(passiveLightHe,passiveLightHe,passiveLightHe), Color.rgb(passiveHe,passiveHe,passiveHe)},
            {Color.rgb(passiveHe,1,3), Color.rgb(passiveLightHe,50,150), Color.rgb(passiveHe,1,3)},
            {Color.rgb(passiveHe,2,0), Color.rgb(passiveLightHe,passiveLightHe/2,0), Color.rgb(passiveHe,2,0)}
    }; //radial gradient colors for each color mode
	private static final int colorCount = 7; //number of color modes
	public static final String SHARED_PREFS_NAME = "geoMusSettings";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine() {
		return new Equa();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Holds all drawing state for one wallpaper surface and registers itself as the preference
	 * listener, so stored settings are reloaded whenever they change.
	 */
	private class Equa extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener{
		private static final int bandCount = 32;
		private static final int sCount = 6;
		/**
		 * With bandCount it fixes how many byte pairs each band averages: buffer length / 32 / 4.
		 */
		private static final int hStep = 4;
		private static final int activeHe = 150;
		private static final int behindHe = 50;
		/**
		 * Period of phase in waiting mode 2, and the denominator of the moving gradient stop.
		 */
		private static final int joHe = 40;
		/**
		 * sqrt(3)/2: a corner at distance r lies r*0.866 to the side and r/2 down, which gives an
		 * equilateral triangle inscribed in a circle of radius r.
		 */
		private static final double halfSqrtThree = 0.866025;
		/**
		 * This is the radius of the outermost band, radii[31] = 56, used for the filled waiting
		 * figures.
		 */
		private final int superRadius = radii[bandCount - 1];
		
		/**
		 * When no capture exists, the previous bytes are reused; the initial 32 zeros count as
		 * silence because only values above 0 mark sound.
		 */
		private byte[] mVizData;
		private int colorMode = 1;
		/**
		 * Animation step for the waiting modes; it wraps at joHe in mode 2 and at plCount in mode
		 * 1, and is reset to 0 when the waiting mode changes.
		 */
		private int phase = 0;
		private int figureMode = 1;
		
		private final Paint mPaint = new Paint();
		private final Paint ePaint = new Paint();
		private final Paint esPaint = new Paint();
		private final Paint ciPaint = new Paint();
		
		private int width;
		private int height;
		
		private Bitmap gradientBitmap;
		/**
		 * 0 means plain black; 1 to 4 pick the edge that the coloured gradient starts from.
		 */
		private int gradientPosition = 4;

		/**
		 * Crosses per row and per column in waiting mode 1, capped at 13; at 0 the grid is skipped
		 * and phase stops advancing there.
		 */
		private int plCount;
		private int plSize = 10;

		private float scale;

		/**
		 * isFirst and firstMusicTime record when positive audio first appeared, so figures show
		 * only after 300 ms of continuous sound; any silent frame sets isFirst back to true.
		 */
		private boolean isFirst = true;
		private long firstMusicTime = 0;

		private long lastClickTime = 0;

		private int startX, startY; //coordinates of the last touch down
		
		/**
		 * Rotation state for figure mode 3: hudoAngle is in degrees and is advanced by hudoSpeed
		 * each frame; hudoTime counts frames up to hudoNeededTime, when a new random hudoAccel is
		 * picked.
		 */
		int hudoAngle = 0;
		int hudoTime = 0;
		int hudoNeededTime = 0;
		
		double hudoSpeed = 0;
		double hudoAccel = 0;
		/**
		 * Silent-screen animation: 0 draws only the background, 1 the cross grid and 2 the shaded
		 * filled figure; it also chooses the frame delay.
		 */
		private int waitingMode = 0;
		private int waitingSize = 1;

		/**
		 * Unit-circle points for the six-pointed star: the Far arrays hold the tips at multiples
		 * of 60 degrees, the Near arrays the inner corners halfway between them.
		 */
		private double[] sinsNear, sinsFar, cossNear, cossFar;

		private SharedPreferences mPrefs;
		private AudioCapture mAudioCapture;
	    
		/**
		 * Prepares the paints and trig tables and starts capture, then loads preferences before
		 * the first frame, so drawFrame sees the stored modes rather than the field defaults.
		 */
		public Equa() {
            this.mVizData = new byte[bandCount];
            // Set up paint objects for later use
            mPaint.setColor(Color.WHITE);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(3);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStyle(Paint.Style.STROKE);
    		mPaint.setAntiAlias(true);

    		ePaint.setColor(Color.rgb(150, 0, 0));
    		ePaint.setAntiAlias(true);
    		ePaint.setStrokeWidth(3);
    		ePaint.setStrokeCap(Paint.Cap.ROUND);
    		ePaint.setStyle(Paint.Style.STROKE);
    		ePaint.setAntiAlias(true);

    		esPaint.setColor(Color.rgb(50, 0, 0));
    		esPaint.setStyle(Paint.Style.FILL);
    		esPaint.setAntiAlias(true);

    		ciPaint.setAntiAlias(true);
    		ciPaint.setStrokeWidth(6);
    		ciPaint.setStrokeCap(Paint.Cap.ROUND);
    		ciPaint.setStyle(Paint.Style.STROKE);
    		ciPaint.setAntiAlias(true);
    		
    		// colorMode still holds its default 1 here; the preference load below calls
    		// changeColor again with the stored mode.
    		changeColor();
    		
    		sinsNear = new double[sCount];
    		sinsFar = new double[sCount];
    		cossNear = new double[sCount];
    		cossFar = new double[sCount];
    		// Example with sCount 6: i = 1 gives Far at 60 degrees (cos 0.5, sin 0.866) and Near
    		// at 90 degrees (cos 0, sin 1).
    		for (int i=0; i<sCount; i++){
    		    sinsFar[i] = Math.sin(2 * i * Math.PI / sCount);
    	        cossFar[i] = Math.cos(2 * i * Math.PI / sCount);
    	        sinsNear[i] = Math.sin(2 * (i+0.5) * Math.PI / sCount);
    	        cossNear[i] = Math.cos(2 * (i+0.5) * Math.PI / sCount);
    		}
		    
		    // onVisibilityChanged releases and nulls the capture when hidden and builds a new one
		    // here the same way when shown.
		    if (mAudioCapture == null){
		    	mAudioCapture = new AudioCapture(1, bandCount);
		    }
	        mAudioCapture.start();
	        
	        mPrefs = Live.this.getSharedPreferences(SHARED_PREFS_NAME, 0);
	        mPrefs.registerOnSharedPreferenceChangeListener(this);
	        // A null key still works because the listener reads every setting on each call.
	        onSharedPreferenceChanged(mPrefs, null);
	
	        drawFrame();
		}

		/**
		 * Maps radii units to pixels so the outer band's radius is roughly two thirds of the
		 * shorter side, adjusted by waitingSize. The first steps are integer divisions: for
		 * 1080x1920, 1080/56 = 19, /3 = 6, *2 = 12, and waitingSize 1 gives 12 * 0.9 = 10.8.
		 * Before onSurfaceChanged, width is 0, so scale is 0.
		 */
		private void changeSize(){
    		scale = Math.min(width,height) / radii[bandCount - 1] / 3 * 2 * (0.8f + (float)waitingSize / 10);
    	}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.width = width;
			this.height = height;
			
			changeSize();
	        // radii[13] - radii[12] = 1, so the stroke is 2*scale wide and lets neighbouring
	        // rings meet.
	        ciPaint.setStrokeWidth((radii[13] * scale - radii[12] * scale) * 2);
			
			// The gradient bitmap depends on the new size, so it is rebuilt before the redraw.
			changeGradient();
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}


		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Stops the self-posting loop so no queued frame tries to lock a destroyed surface.
			mHandler.removeCallbacks(mDrawFrame);
		}
		
		@Override
		public void onDestroy() {

		    // Cancels pending frames, detaches from preferences and releases capture, so the
		    // engine keeps no audio resources after it ends.
		    mHandler.removeCallbacks(mDrawFrame);
		    mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		    if (mAudioCapture != null){
		        mAudioCapture.stop();
		        mAudioCapture.release();
		        mAudioCapture = null;
		    }
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
		    // Removing any pending frame before drawing keeps a single chain of posted frames
		    // running.
		    if (visible) {
		    	if (mAudioCapture == null){
			    	mAudioCapture = new AudioCapture(1, bandCount);
		    	}
		        mAudioCapture.start();
		        mHandler.removeCallbacks(mDrawFrame);
	            drawFrame();
		    } else {
		        // While hidden the capture is released and nulled; drawFrame then reuses the last
		        // bytes, and the next visible call builds a fresh AudioCapture.
		        mHandler.removeCallbacks(mDrawFrame);
		        if (mAudioCapture != null){
			        mAudioCapture.stop();
			        mAudioCapture.release();
			        mAudioCapture = null;
		        }
		    }
		}
		
		private final Runnable mDrawFrame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		/**
		 * Locks the canvas, chooses between music and waiting output, draws, then posts itself
		 * again; any Exception is printed, and the canvas is still posted in finally.
		 */
		private void drawFrame() {
	        final SurfaceHolder holder = getSurfaceHolder();
	        Canvas c = holder.lockCanvas();
	        
	        try {
				if (mAudioCapture != null)
					mVizData = mAudioCapture.getRawData();
	            boolean isLoud = false;
	            boolean isPlay = false;
	            // Only the first positive byte matters, because the loop stops there. The first
	            // such frame stamps the time and is not loud; later frames become loud once more
	            // than 300 ms have passed.
	            for (int i = 0; i < mVizData.length; i++){
					if (mVizData[i] > 0) {
						isPlay = true;
						if (isFirst){
							firstMusicTime = System.currentTimeMillis();
							isFirst = false;
						} else if (System.currentTimeMillis() - firstMusicTime > 300) {
							isLoud = true;
						}
						break;
					}
				}
	            if (!isPlay)
	            	isFirst = true;
				
			    // The background comes from the bitmap built by changeGradient, and it covers the
			    // previous frame entirely.
			    c.drawBitmap(gradientBitmap, 0, 0, new Paint());
			    if (mVizData.length > 5 && isLoud){
			    	// eStep is the number of byte pairs per band. Example: a 1024-byte buffer
			    	// gives 1024/32/4 = 8, so band e reads indices 16e to 16e+15.
			    	int eStep = mVizData.length / bandCount / hStep;

					for (int e = 0; e < bandCount; e++) {
						int sum = 0;
						// Adds the squares of both bytes in each pair. Example: a total of 2000
						// over 8 pairs becomes 2000/8/4 = 62, which is then clamped to 0..255 and
						// used as the channel level.
						for (int i = e * eStep * 2; i < (e + 1) * eStep * 2; i += 2)
							sum += mVizData[i] * mVizData[i] + mVizData[i + 1] * mVizData[i + 1];
						sum = sum / eStep / hStep;
						sum = Math.min(Math.max(sum, 0), 255);

						// Bands below 40 are not drawn at all, so a quiet band leaves a gap rather
						// than a dark ring.
						if (sum >= 40){
							switch (colorMode) {
							case 0:
								ciPaint.setColor(Color.rgb(sum, 0, 0));
								break;
							case 1:
								ciPaint.setColor(Color.rgb(0, sum, 0));
								break;
							case 2:
								// Blue doubles the level modulo 256: level 100 gives 200, and
								// level 200 gives 400 % 256 = 144.
								ciPaint.setColor(Color.rgb(0, 0, (sum * 2)%256));
								break;
							case 3:
								ciPaint.setColor(Color.rgb(sum, sum, 0));
								break;
							case 4:
								ciPaint.setColor(Color.rgb(sum, sum, sum));
								break;
							case 5:
								ciPaint.setColor(Color.rgb(sum, sum / 2, sum));
								break;
							case 6:
								// Orange adds 30 before clamping: level 40 gives red 70 and green
								// 35.
								ciPaint.setColor(Color.rgb(Math.min(sum + 30, 255), (Math.min(sum + 30, 255)) / 2, 0));
								break;
							}
							// Every figure uses radius radii[e]*scale around the centre; the
							// stroke width set in onSurfaceChanged makes neighbouring bands touch.
							switch (figureMode) {
							case 0:
								c.drawCircle(width / 2, height / 2, radii[e] * scale, ciPaint);
								break;
							case 1:
								// The triangle's top is at (cx, cy - r) and its lower corners are
								// at (cx ± r*0.866, cy + r/2); the horizontal offset is truncated
								// to int.
								c.drawLine(width / 2, height / 2 - radii[e] * scale, width / 2 + (int) (radii[e] * scale * halfSqrtThree), height / 2 + radii[e] * scale / 2, ciPaint);
								c.drawLine(width / 2, height / 2 - radii[e] * scale, width / 2 - (int) (radii[e] * scale * halfSqrtThree), height / 2 + radii[e] * scale / 2, ciPaint);
								c.drawLine(width / 2 + (int) (radii[e] * scale * halfSqrtThree), height / 2 + radii[e] * scale / 2, width / 2 - (int) (radii[e] * scale * halfSqrtThree), height / 2 + radii[e] * scale / 2, ciPaint);
								break;
							case 2:
								for (int i=0; i<sCount; i++){
									// For each tip, one line runs from tip i and one from tip i+1
									// to inner corner i at radius r*4/6, tracing a six-pointed
									// star; the modulo wraps tip 6 back to tip 0.
									c.drawLine((float)(width / 2 + radii[e] * scale * cossFar[i]), (float)(height / 2 + radii[e] * scale * sinsFar[i]), (float)(width / 2 + radii[e] * scale * cossNear[i] / sCount * (sCount - 2)), (float)(height / 2 + radii[e] * scale * sinsNear[i] / sCount * (sCount - 2)), ciPaint);
									c.drawLine((float)(width / 2 + radii[e] * scale * cossFar[(i+1)%sCount]), (float)(height / 2 + radii[e] * scale * sinsFar[(i+1)%sCount]), (float)(width / 2 + radii[e] * scale * cossNear[i] / sCount * (sCount - 2)), (float)(height / 2 + radii[e] * scale * sinsNear[i] / sCount * (sCount - 2)), ciPaint);
								}
								break;
							case 3:
								// The six innermost bands form a hub of circles at two thirds of
								// their radius; outer bands become three 60-degree arcs spaced 120
								// degrees apart, turned by hudoAngle.
								if (e < sCount) {
						            c.drawCircle(width / 2, height / 2, (int) (radii[e] / 1.5 * scale), ciPaint);
								} else {
									// The arc box is the band circle widened by scale/3 on each
									// side.
									RectF hudoRect = new RectF(width / 2 - radii[e] * scale - scale/3, height / 2 - radii[e] * scale - scale/3, width / 2 + radii[e] * scale + scale/3, height / 2 + radii[e] * scale+ scale/3);
									c.drawArc(hudoRect, hudoAngle-60, 60f, false, ciPaint);
									c.drawArc(hudoRect, hudoAngle+60, 60, false, ciPaint);
									c.drawArc(hudoRect, hudoAngle+180, 60, false, ciPaint);
								}
								break;
							}
						}
					}
					// Rotation advances once per loud frame, not once per band, and speed only
					// grows while it is under 10.
					if (figureMode == 3) {
						hudoAngle = ((int)(hudoAngle + hudoSpeed))%360;
						if (hudoSpeed < 10) hudoSpeed += hudoAccel;
						if (hudoTime >= hudoNeededTime) {
							// If speed is positive, the new acceleration lies between -1/6 and
							// 1/10; otherwise it lies between -1/10 and 1/6. It holds for 30 to 70
							// frames.
							hudoAccel = (hudoSpeed > 0 ? -1 : 1) * Math.random() / 6 + (hudoSpeed > 0 ? 1 : -1) * Math.random() / 10;
							hudoNeededTime = Math.round(40 * (float) Math.random()) + 30;
							hudoTime = 0;
						} else hudoTime++;
					}
				} else { //music off
	            	switch (waitingMode) {
	                case 0: break;
	            	case 1:
	            		if (plCount > 0) {
			                // Crosses sit at the centre of each cell of a plCount-by-plCount grid;
			                // example: width 1080 with plCount 8 gives 135-pixel cells and a first
			                // x of 67.
			                final int inX = width / plCount / 2;
			                final int inY = height / plCount / 2;
							int i = phase;
							for (int x = inX; x < width; x += width / plCount) {
								int j = phase;
								for (int y = inY; y < height; y += height / plCount) {
									// Each channel steps by 240/plCount per index: with plCount 8
									// the channels take 35, 65, up to 245. Starting i and j at
									// phase shifts the colours across the grid every frame.
									mPaint.setColor(Color.rgb(240 / plCount * ((i + 5) % plCount) + 35,
											240 / plCount * ((j + 5) % plCount) + 35, 240 / plCount * ((i + j) % plCount) + 35));
									c.drawLine(x - plSize, y, x + plSize, y, mPaint);
									c.drawLine(x, y - plSize, x, y + plSize, mPaint);
									j += 1;
								}
								i += 1;
							}
						}
	            		break;
					case 2:
						// Colours run dim, bright, dim from the centre out to radius 57*3*scale.
						// The bright stop sits at phase/40 (0 to 0.975), so the ring moves outward
						// as phase grows; the last stop is min(40.5, 1) = 1.
						RadialGradient radialGradient = new RadialGradient(width / 2, height / 2, radii[bandCount] * scale * 3, figureColors[colorMode], new float[]{0, (float)phase / joHe, (float)Math.min(joHe*1.0125,1)}, Shader.TileMode.CLAMP);
						Paint nPaint = new Paint();
						nPaint.setDither(true);
						nPaint.setShader(radialGradient);
						nPaint.setStyle(Paint.Style.FILL);
						nPaint.setAntiAlias(true);
						switch (figureMode) {
							case 0:
								// All filled waiting figures are sized by superRadius.
								c.drawCircle(width / 2, height / 2, superRadius * scale, nPaint);
								break;
							case 1:
								// The triangle is filled as one contour through the top,
								// lower-left and lower-right corners; filling closes it back to
								// the top.
								Path nPath = new Path();
								nPath.moveTo(width/2, height/2 - superRadius * scale);
								nPath.lineTo(width/2 - (int)(superRadius * scale * halfSqrtThree), height/2 + superRadius * scale / 2f);
								nPath.lineTo(width/2 + (int)(superRadius * scale * halfSqrtThree), height/2 + superRadius * scale / 2);
								nPath.moveTo(width/2, height/2 - superRadius);
								c.drawPath(nPath, nPaint);
								break;
							case 2:
								Path qPath = new Path();
								// Starts at tip 0 and alternates inner corner i and tip i+1; the
								// sixth step returns to tip 0, closing the star.
								qPath.moveTo((float)(width/2 + superRadius * scale * cossFar[0]), (float)(height/2 + superRadius * scale * sinsFar[0]));
								for (int i=0; i<sCount; i++){
									qPath.lineTo((float)(width/2 + superRadius * scale * cossNear[i] / sCount * (sCount - 2)), (float)(height/2 + superRadius * scale * sinsNear[i] / sCount * (sCount - 2)));
									qPath.lineTo((float)(width/2 + superRadius * scale * cossFar[(i+1)%sCount]), (float)(height/2 + superRadius * scale * sinsFar[(i+1)%sCount]));
								}
								c.drawPath(qPath, nPaint);
								break;
							case 3:
					            Path mPath = new Path();

			            		// The blades span from radii[sCount] (24) to superRadius (56),
			            		// with both boxes widened by scale/3.
			            		RectF hudoInRect = new RectF(width / 2 - radii[sCount] * scale - scale/3, height / 2 - radii[sCount] * scale - scale/3, width / 2 + radii[sCount] * scale + scale/3, height / 2 + radii[sCount] * scale+ scale/3);
			            		RectF hudoOutRect = new RectF(width / 2 - superRadius * scale - scale/3, height / 2 - superRadius * scale - scale/3, width / 2 + superRadius * scale + scale/3, height / 2 + superRadius * scale+ scale/3);

		            		    // Each pair of arcTo calls forms one blade: an inner 60-degree
		            		    // arc, then the outer arc swept back, joined by straight lines.
		            		    // The true flag starts a new contour for the next blade, which
		            		    // gives three blades 120 degrees apart.
		            		    mPath.arcTo(hudoInRect, hudoAngle - 60, 60, false);
		            		    mPath.arcTo(hudoOutRect, hudoAngle, -60, false);
		            		    mPath.arcTo(hudoInRect, hudoAngle + 60, 60, true);
		            		    mPath.arcTo(hudoOutRect, hudoAngle + 120, -60, false);
		            		    mPath.arcTo(hudoInRect, hudoAngle + 180, 60, true);
		            		    mPath.arcTo(hudoOutRect, hudoAngle + 240, -60, false);
		            		    c.drawPath(mPath, nPaint);
	            		    
		            		    // The hub radius is radii[5]/1.5 = 22/1.5, about 14.7 times
		            		    // scale, truncated to int.
		            		    c.drawCircle(width / 2, height / 2, (int) (radii[sCount-1] / 1.5 * scale), nPaint);
	            		    
		            		    // Speed has no cap here. Every 20 to 60 frames a new acceleration
		            		    // is drawn: in [-1, 0) if speed is positive, otherwise in [-0.3,
		            		    // 0.7).
		            		    hudoAngle = ((int)(hudoAngle + hudoSpeed))%360;
								hudoSpeed += hudoAccel;
								if (hudoTime >= hudoNeededTime) {
									hudoAccel = Math.random() - (hudoSpeed > 0 ? 1 : 0.3);
									hudoNeededTime = Math.round(40 * (float) Math.random()) + 20;
									hudoTime = 0;
								} else hudoTime++;
								break;
						}
					}
				}

				// Clearing before posting keeps a single pending frame, even when drawFrame was
				// called directly.
				mHandler.removeCallbacks(mDrawFrame);
				// Loud music redraws every 25 ms; phase only advances in the waiting branch, so
				// waiting animations resume where they stopped.
				if (isLoud && mVizData.length > 5) {
					mHandler.postDelayed(mDrawFrame, 25);
				}
				else {
					if (waitingMode == 2) {
						// Figure 3 steps phase by 1, giving 40 frames per cycle at 35 ms; the
						// other figures step by 2, giving 20 frames at 60 ms.
						phase = (phase + (figureMode == 3 ? 1 : 2)) % joHe;
					} else {
						if (plCount > 0) phase = (phase + 1) % plCount;
					}
					
					// Delays are 35 or 60 ms for mode 2, 100 ms for the grid and 1000 ms when only
					// the background is shown.
					if (waitingMode == 2) {
						mHandler.postDelayed(mDrawFrame, (figureMode == 3 ? 35 : 60));
					} else if (waitingMode == 1) {
						mHandler.postDelayed(mDrawFrame, 100);
					} else if (waitingMode == 0) {
						mHandler.postDelayed(mDrawFrame, 1000);
					}
				}
		    } catch (Exception e)
			{
				System.out.print(e.toString());
			} finally {
					// lockCanvas returns null when there is no valid surface, so only a locked
					// canvas is posted back, even after a failed draw.
					if (c != null) {
						try {
					        holder.unlockCanvasAndPost(c);
						} catch (Exception e) { /* do nothing*/}
			        }
		    }
		}
		
		/**
		 * Sets ePaint and esPaint to the current mode's tones; a mode outside 0..6 keeps the
		 * previous colours.
		 */
		private void changeColor(){
			switch (colorMode) {
	    	case 0:
	    		ePaint.setColor(Color.rgb(150, 0, 0));
	    		esPaint.setColor(Color.rgb(50, 0, 0));
	    		break;
	    	case 1:
	    		ePaint.setColor(Color.rgb(0, 150, 0));
	    		esPaint.setColor(Color.rgb(0, 50, 0));
	    		break;
	    	case 2:
	    		ePaint.setColor(Color.rgb(0, 0, 150));
	    		esPaint.setColor(Color.rgb(0, 0, 100));
	    		break;
	    	case 3:
	    		ePaint.setColor(Color.rgb(150, 150, 0));
	    		esPaint.setColor(Color.rgb(50, 50, 0));
	    		break;
	    	case 4:
	    		ePaint.setColor(Color.rgb(150, 150, 150));
	    		esPaint.setColor(Color.rgb(50, 50, 50));
	    		break;
	    	case 5:
	    		ePaint.setColor(Color.rgb(150, 30, 90));
	    		esPaint.setColor(Color.rgb(50, 25, 50));
	    		break;
	    	case 6:
	    		ePaint.setColor(Color.rgb(150, 75, 0));
	    		esPaint.setColor(Color.rgb(50, 25, 0));
	    		break;
	    	}
		}
		
		/**
		 * Renders the background once into an RGB_565 bitmap so each frame only copies it. Bitmap
		 * creation needs width and height above zero, which is why the preference listener waits
		 * for a known size.
		 */
		private void changeGradient(){
			gradientBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			int color = 0;
			switch (colorMode) {
    		case 0: color = Color.rgb(100, 0, 0); break;
	    	case 1: color = Color.rgb(0, 100, 0); break;
	    	case 2: color = Color.rgb(0, 0, 100); break;
	    	case 3: color = Color.rgb(100, 100, 0); break;
	    	case 4: color = Color.rgb(100, 100, 100); break;
	    	case 5: color = Color.rgb(100, 20, 60); break;
	    	case 6: color = Color.rgb(100, 50, 0); break;
	    	}
			Canvas gCanvas = new Canvas(gradientBitmap);
			gCanvas.drawColor(Color.BLACK);
			// The gradient runs from the mode colour at the chosen edge to black at the centre
			// line, and CLAMP keeps the far half black. Example: bottom runs from y = height up to
			// height/2.
			if (gradientPosition != 0){
				LinearGradient linearGradient = null;
				switch (gradientPosition){
				case 1: linearGradient = new LinearGradient(0, 0, width/2, 0, color, Color.BLACK, Shader.TileMode.CLAMP); break; //left
				case 2: linearGradient = new LinearGradient(0, 0, 0, height/2, color, Color.BLACK, Shader.TileMode.CLAMP); break; //top
				case 3: linearGradient = new LinearGradient(width, 0, width/2, 0, color, Color.BLACK, Shader.TileMode.CLAMP); break; //right
				case 4: linearGradient = new LinearGradient(0, height, 0, height/2, color, Color.BLACK, Shader.TileMode.CLAMP); break; //bottom
				}
				Paint rPaint = new Paint();
				rPaint.setDither(true);
				rPaint.setShader(linearGradient);
				gCanvas.drawRect(0, 0, width, height, rPaint);
			}
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// A second press within 200 ms of the recorded tap advances figureMode. The recorded
			// time is not refreshed then, so a third quick press within the same 200 ms advances
			// it again.
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				startX = (int) event.getX();
				startY = (int) event.getY();
				if (System.currentTimeMillis() - lastClickTime < 200){
					figureMode = (figureMode + 1)%4; //double tap cycles through the 4 figures
				} else {
					lastClickTime = System.currentTimeMillis();
				}
			}
			// A release at least 140 px above the press, with at most 100 px of sideways drift,
			// steps the colour back and wraps 0 to 6; the mirror swipe below steps it forward
			// modulo colorCount.
			if (event.getAction() == MotionEvent.ACTION_UP && startY - event.getY() >= 140 && Math.abs(startX - event.getX()) <= 100){
				colorMode--;
				if (colorMode < 0) colorMode = 6;
			}
			if (event.getAction() == MotionEvent.ACTION_UP && startY - event.getY() <= -140 && Math.abs(startX - event.getX()) <= 100){
				colorMode = (colorMode + 1)%colorCount;
			}
			// Every release, even a plain tap, rebuilds the paints and background; touch changes
			// are not written to preferences.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				changeColor();
				changeGradient();
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// All settings are read on every call, whatever key changed; they are stored as
			// strings and parsed here.
			gradientPosition = Integer.parseInt(sharedPreferences.getString("gradient", "4"));
			String s = sharedPreferences.getString("count", "8");
			// An empty count falls back to 8, and anything above 13 is capped.
			if (s.isEmpty()) s = "8";
			plCount = Math.min(Integer.parseInt(s), 13);
			plSize = Integer.parseInt(sharedPreferences.getString("plSize", "10"));
			waitingSize = Integer.parseInt(sharedPreferences.getString("waitingsize", "1"));
			int wm = Integer.parseInt(sharedPreferences.getString("waitingmode", "2"));
			// Phase resets only when the waiting mode actually changes, since its range differs
			// per mode.
			if (wm != waitingMode) phase = 0;
			waitingMode = wm;
			// The current modes serve as defaults, so a colour or figure chosen by touch survives
			// a reload when no value is stored.
			colorMode = Integer.parseInt(sharedPreferences.getString("color", Integer.toString(colorMode)));
			figureMode = Integer.parseInt(sharedPreferences.getString("figure", Integer.toString(figureMode)));
			// width stays 0 until onSurfaceChanged, and changeGradient cannot build a bitmap
			// before then.
			if (width != 0){
				changeGradient();
			}
			changeColor();
			changeSize();
		}
		
	}

}
