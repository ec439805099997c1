/*
 * Hosts the screen where a head and glasses overlay are placed over the photo in
 * AppSettings.original, then shuffled and exported. Before Done, touches on a transparent panel
 * are forwarded to the guide and both overlay layers so they move together; onDone freezes them,
 * shows the overlays and queues the first RandomTask. Shuffle clicks and phone shakes also queue
 * RandomTask on one shared worker thread; it decodes random asset bitmaps and passes them to a
 * Handler that updates the views. Save, email and share first build finalImage on the UI thread
 * with generateFinalImage, then queue a task that writes it as JPEG, and every task ends by hiding
 * the loading spinner.
 */
package com.torviria.happyfaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torviria.utils.TouchImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Editor extends Activity implements SensorEventListener {
	
	// single worker thread, so image tasks run one after another
	private static ExecutorService threadPoolUpdate = Executors.newFixedThreadPool(1);

	/**
	 * Asset paths filled once by fillElementsLists at the end of onCreate; RandomTask draws one
	 * index from each, so both lists must be non-empty before any shuffle runs.
	 */
	private ArrayList<String> listHeads = new ArrayList<String>();
	private ArrayList<String> listGlasses = new ArrayList<String>();
	
	// controls
	private FrameLayout printScreen;
	private LinearLayout panelShare;
	private ImageView touchPanel, btDone, btShuffle, btEmail, btFB, btSave;
	private TextView txtTitle;
	private ProgressBar loading;
	
	/**
	 * layerBase shows the photo at its own size and never drags, while guide, layerHead and
	 * layerGlasses share one 1536x2048 design frame and are zoomed and panned together.
	 */
	private TouchImage guide, layerBase, layerHead, layerGlasses;
	
	private Canvas finalCanvas;
	/**
	 * Written on the UI thread by generateFinalImage and read later by the worker tasks, which
	 * only encode it.
	 */
	private Bitmap finalImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		
		printScreen = (FrameLayout) findViewById(R.id.printScreen);
		
		loading = (ProgressBar) findViewById(R.id.loading);
		btDone = (ImageView)findViewById(R.id.btDone);
		btShuffle = (ImageView)findViewById(R.id.btShuffle);
		btEmail = (ImageView)findViewById(R.id.btMail);
		btFB = (ImageView)findViewById(R.id.btFB);
		btSave = (ImageView)findViewById(R.id.btSave);
		
		panelShare = (LinearLayout) findViewById(R.id.panelShare);
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setTypeface(AppSettings.helvetica);
		
		touchPanel = (ImageView)findViewById(R.id.touchPanel);
		// One gesture is replayed onto both overlays and the guide, so all three keep the same
		// offset and zoom while the user aligns them; onDone hides this panel to stop the
		// forwarding.
		touchPanel.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				layerGlasses.dispatchTouchEvent(event);
				layerHead.dispatchTouchEvent(event);
				guide.dispatchTouchEvent(event);
				// Consuming the down event keeps the rest of the gesture coming to this listener.
				return true;
			}
		});
		
		((TextView)findViewById(R.id.printTitle)).setTypeface(AppSettings.helvetica);
		((TextView)findViewById(R.id.printCEWETitle)).setTypeface(AppSettings.helvetica);
		
		layerBase = (TouchImage) findViewById(R.id.base);
		layerBase.setImageBitmap(AppSettings.original);
		// The photo stays fixed; only the overlays are positioned over it.
		layerBase.canDrag = false;
		layerHead = (TouchImage) findViewById(R.id.head);
		layerHead.setVisibility(View.GONE);
		layerGlasses = (TouchImage) findViewById(R.id.glasses);
		layerGlasses.setVisibility(View.GONE);
		
		if (getResources().getString(R.string.STR_PRINT_INFO).equals("")) {
			findViewById(R.id.printinfo).setVisibility(View.GONE);
		}
		
		// This row leaves for the external app and closes the print overlay in the same tap.
		findViewById(R.id.rowCewe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openCEWE();
				printScreen.setVisibility(View.GONE);
			}
		});
		
		// A tap anywhere on the print overlay dismisses it.
		printScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				printScreen.setVisibility(View.GONE);
			}
		});
		
		guide = (TouchImage) findViewById(R.id.guide);
		// guide.png also fills the head and glasses layers until the first RandomTask replaces
		// them.
		guide.setImageBitmap(getBitmapFromAsset(this, "guide.png"));
		layerHead.setImageBitmap(getBitmapFromAsset(this, "guide.png"));
		layerGlasses.setImageBitmap(getBitmapFromAsset(this, "guide.png"));
		
		findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		btShuffle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner stays up until RandomTask's handler hides it after the new bitmaps
				// are set.
				loading.setVisibility(View.VISIBLE);
				RandomTask rt = new RandomTask();
				threadPoolUpdate.execute(rt);
				printScreen.setVisibility(View.GONE);
			}
		});
		
		// Fits the photo to the screen width and centers it vertically in the area left after 95dp
		// of controls. Example: a 1440-wide photo on a 720-wide screen gives scale 0.5;
		// panelHeight is screenHeight minus 95dp in pixels, and diff is half the gap between that
		// and the scaled photo height.
		float scale = (float)AppSettings.screenWidth / AppSettings.original.getWidth();
		int panelHeight = AppSettings.screenHeight - (int) (95 * getResources().getDisplayMetrics().density);
		float diff = (panelHeight - AppSettings.original.getHeight() * scale) / 2.0f;
				
		layerBase.zoomlefttop(scale);
		layerBase.pan(0, -diff);
		
		// The overlay frame is 1536x2048. Example: 720x1280 screen at density 2 gives panelHeight
		// 1280 − 190 = 1090, scale 0.46875, scaled height 960, so diff = (1090 − 960) / 2 = 65 and
		// each layer pans by −65.
		scale = AppSettings.screenWidth / 1536.0f;
		guide.zoomlefttop(scale);
		layerHead.zoomlefttop(scale);
		layerGlasses.zoomlefttop(scale);
		diff = (panelHeight - 2048.0f * scale) / 2.0f;
		
		guide.pan(0, -diff);
		layerHead.pan(0, -diff);
		layerGlasses.pan(0, -diff);
		
		btDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onDone();
			}
		});
		
		btEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null directory means external storage is not mounted, so nothing is queued and
				// only the alert appears.
				if (getExternalFile() == null) {
					doAlert(getResources().getString(R.string.STR_NO_DISK));
				} else {
					loading.setVisibility(View.VISIBLE);
					// The composite is built here, before queueing, so the task encodes the layout
					// as it stands at the click.
					generateFinalImage();
					EmailTask et = new EmailTask();
					threadPoolUpdate.execute(et);
				}
				printScreen.setVisibility(View.GONE);
			}
		});
		
		btFB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getExternalFile() == null) {
					doAlert(getResources().getString(R.string.STR_NO_DISK));
				} else {
					loading.setVisibility(View.VISIBLE);
					generateFinalImage();
					FBTask ft = new FBTask();
					threadPoolUpdate.execute(ft);
				}
				printScreen.setVisibility(View.GONE);
			}
		});
		
		btSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getExternalFile() == null) {
					doAlert(getResources().getString(R.string.STR_NO_DISK));
				} else {
					loading.setVisibility(View.VISIBLE);
					generateFinalImage();
					SaveTask st = new SaveTask();
					threadPoolUpdate.execute(st);
				}
				printScreen.setVisibility(View.GONE);
			}
		});
		
		findViewById(R.id.btPrint).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				printScreen.setVisibility(View.VISIBLE);
			}
		});
		
		fillElementsLists();
	}
	
	private void openCEWE() {
		// Opens the app with this hard-coded package if installed; otherwise its store page
		// through the market scheme, and if no app handles that scheme, the same page in a
		// browser.
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage("de.worldiety.photiety.cewe.mc.de");
		if (launchIntent != null) {
			// A launch intent for another package is started in its own task.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(launchIntent);
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.worldiety.photiety.cewe.mc.de")));
			}
			catch(android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=de.worldiety.photiety.cewe.mc.de")));
			}
		}
	}
	
	private void openCEWEDE() {
		Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cewe.de/?cref=cew_redir_app_happyfaces_24441_x"));
		startActivity(launchIntent);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	
	private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
	private long mLastTime;
	private long mLastForce;
	private long mLastShake;
	private SensorManager mSensorMgr;
	private Sensor mAccelerometer;
	private static final int FORCE_THRESHOLD = 650;
	private static final int TIME_THRESHOLD = 100;
	private static final int SHAKE_TIMEOUT = 500; // 500 ms between shakes
	private static final int SHAKE_DURATION = 2500;	// 2.5 sec between 2 events
	private static final int SHAKE_COUNT = 1; // shakes needed to trigger a shuffle
	private int mShakeCount = 0;
	private boolean canShake = false;
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Shaking does nothing until onDone has turned it on, so the overlays cannot be shuffled
		// while they are still being aligned.
		if (!canShake) {
			return;
		}
		long now = System.currentTimeMillis();
		// More than 500 ms since the last strong reading restarts the count.
		if ((now - mLastForce) > SHAKE_TIMEOUT) {
			mShakeCount = 0;
		}
        // Readings closer than 100 ms to the last accepted one are ignored, which also keeps diff
        // above zero. The first reading compares against a zero mLastTime, so its diff is huge and
        // its speed near zero.
        if ((now - mLastTime) > TIME_THRESHOLD) {
	        long diff = now - mLastTime;
	        // Change in the summed axes per millisecond, scaled by 10000. Example: a sum change of
	        // 8 over 120 ms gives 8 / 120 × 10000 ≈ 667, above the 650 threshold.
	        float speed = Math.abs(event.values[0] + event.values[1] + event.values[2]
	                        - mLastX - mLastY - mLastZ) / diff * 10000;
	        
	        if (speed > FORCE_THRESHOLD) { 
	        	// With SHAKE_COUNT at 1, one strong reading is enough, but shuffles are spaced at
	        	// least 2500 ms apart.
	        	if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
	        		mLastShake = now;
	        		mShakeCount = 0;
	        		
	        		loading.setVisibility(View.VISIBLE);
	        		RandomTask rt = new RandomTask();
	        		threadPoolUpdate.execute(rt);
	        	}
	        	// Every strong reading, shuffled or not, keeps the count window open.
	        	mLastForce = now;
	        }
	        
	        mLastTime = now;
	        mLastX = event.values[0];
	        mLastY = event.values[1];
	        mLastZ = event.values[2];
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this, mAccelerometer);
			// Nulling it marks the listener as gone; onResume fetches the service again.
			mSensorMgr=null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mSensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		if (mSensorMgr != null) {
			mAccelerometer = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			boolean res = mSensorMgr.registerListener(this, mAccelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
			// A failed registration is undone so no half-registered listener is left.
			if (!res) {
				mSensorMgr.unregisterListener(this, mAccelerometer);
			}
		}
	}
	
	/**
	 * Renders the overlays at the base image's own pixel scale. Each layer is zoomed by 1/baseZoom
	 * and shifted by the base pan so the head and glasses line up with the unscaled original. They
	 * are drawn onto a mutable ARGB_8888 copy of it, and then the zoom and pan are undone in
	 * reverse order. This runs on the UI thread before a task is queued, so the task reads the new
	 * finalImage, which is set only once the overlays are drawn.
	 */
	private void generateFinalImage() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		Bitmap image = AppSettings.original.copy(Bitmap.Config.ARGB_8888, true); // create final bitmap
		finalCanvas = new Canvas(image);
		
		// saveZoom is the relative factor that brings layerBase back to scale 1; baseZoom keeps
		// its current scale for the restore.
		float saveZoom = 1.0f / layerBase.getZoom();
		float baseZoom = layerBase.getZoom();
		layerBase.zoom(saveZoom);
		
		// Read after the base is unzoomed, so the offset is the photo's position at scale 1 and
		// both overlays shift by it.
		PointF basePan = layerBase.getPan();
		float headZoom = layerHead.getZoom();
		layerHead.zoom(saveZoom);
		layerHead.pan(basePan.x, basePan.y);
		
		float glassZoom = layerGlasses.getZoom();
		layerGlasses.zoom(saveZoom);
		layerGlasses.pan(basePan.x, basePan.y);
		
		// Only the overlays are drawn; the canvas already holds the photo pixels from the copy.
		layerHead.draw(finalCanvas);
		layerGlasses.draw(finalCanvas);
		
		// Dividing the saved zoom by the current one gives the factor that returns the base to its
		// on-screen scale.
		layerBase.zoom(baseZoom / layerBase.getZoom());
		
		// Each overlay is restored in reverse: pan back first, then zoom back to its saved scale.
		layerHead.pan(-basePan.x, -basePan.y);
		layerHead.zoom(headZoom / layerHead.getZoom());
		
		layerGlasses.pan(-basePan.x, -basePan.y);
		layerGlasses.zoom(glassZoom / layerGlasses.getZoom());
		finalImage = image;
	}
	
	private void onDone() {
		// Switches from aligning to result mode: overlays are locked, shaking is turned on and the
		// share panel replaces Done.
		canShake = true;
		touchPanel.setVisibility(View.GONE);
		layerGlasses.canDrag = false;
		layerHead.canDrag = false;
		
		// randomize
		loading.setVisibility(View.VISIBLE);
		RandomTask rt = new RandomTask();
		threadPoolUpdate.execute(rt);
		
		btDone.setVisibility(View.GONE);
		btShuffle.setVisibility(View.VISIBLE);
		panelShare.setVisibility(View.VISIBLE);
		
		guide.setVisibility(View.GONE);
		layerHead.setVisibility(View.VISIBLE);
		layerGlasses.setVisibility(View.VISIBLE);
		
		txtTitle.setText(getResources().getString(R.string.STR_SAVE));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Runs on threadPoolUpdate; decoding happens off the UI thread and only the finished bitmaps
	 * are handed to the views.
	 */
	private class RandomTask implements Runnable {
		private Bitmap nowHead, nowGlasses;
		
		@Override
		public void run() {
			Random r = new Random();
            // nextInt gives 0 to size−1, e.g. 0–36 for the 37 head paths.
            int idxHead = r.nextInt(listHeads.size());
            int idxGlass = r.nextInt(listGlasses.size());
            
            nowHead = getBitmapFromAsset(Editor.this, listHeads.get(idxHead));
            nowGlasses = getBitmapFromAsset(Editor.this, listGlasses.get(idxGlass));
            
            // The message carries no data; the handler reads nowHead and nowGlasses from this
            // task.
            handler.sendMessage(handler.obtainMessage(0));
		}
		/**
		 * Created when the task is constructed, so it binds to that thread's looper; the callers
		 * here run on the main thread, which lets handleMessage touch views.
		 */
		private OnCompleteHandler handler = new OnCompleteHandler();
        private class OnCompleteHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				// A failed decode leaves both layers unchanged rather than setting one of them.
				if (nowHead != null && nowGlasses != null) {
				   layerHead.setImageBitmap(nowHead);
	               layerGlasses.setImageBitmap(nowGlasses);
				}
				
				loading.setVisibility(View.GONE);
			}
        };
	};
	
	private class SaveTask implements Runnable {
		@Override
		public void run() {

			// The app's internal files folder is the default; it is replaced only when external
			// storage is mounted.
			File sdCard = getFilesDir();
			String status = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(status)) {
				// mkdir creates just this one folder under the storage root.
				sdCard = new File(Environment.getExternalStorageDirectory() + "/CEWE");
				if (!sdCard.exists()) {
					sdCard.mkdir();
				}
			}
			
			try {
				File file = new File(sdCard, "fih" + System.currentTimeMillis() + ".jpg");
				OutputStream fOut = null;
				// Without mounted storage the file goes to internal storage, made readable by
				// other apps so the media scanner and other apps can open it.
				if (!Environment.MEDIA_MOUNTED.equals(status)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						file.createNewFile();
						// setReadable(true, false) grants read access to everyone, not only the
						// owner.
						file.setReadable(true, false);
						fOut = new FileOutputStream(file);
						finalImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
						fOut.close();
					} else {
						// Before Gingerbread, world-readable access comes from the file mode given
						// to openFileOutput.
						fOut = openFileOutput("fih" + System.currentTimeMillis() + ".jpg", Context.MODE_WORLD_READABLE);
						finalImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut); 
						fOut.close();
					}
				} else {
					fOut = new FileOutputStream(file);
					finalImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut); 
					fOut.close();
				}
				
				// Older systems rescan via the mount broadcast; newer ones scan just this file so
				// it shows up in media apps.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {		// before SDK level 2.2
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(file.getAbsolutePath())));
				} else {								// SDK level 2.2 and up
					String [] sScanFiles = new String[1];
					sScanFiles[0] = file.getAbsolutePath();
					MediaScannerConnection.scanFile(getApplicationContext(), sScanFiles, null, new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
							// do nothing					
						}
						
					});
				}
				
				// doAlert posts to the UI thread, so it can be called from this worker.
				doAlert(getResources().getString(R.string.STR_SAVE_SUCCESS));
				
			} catch (Exception e) {
				doAlert(getResources().getString(R.string.STR_SAVE_FAIL));
				e.printStackTrace();
			}
			
			// Sent on success and failure alike, so the spinner never stays up.
			handler.sendMessage(handler.obtainMessage());
		}
		private OnCompleteHandler handler = new OnCompleteHandler();
        private class OnCompleteHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				loading.setVisibility(View.GONE);
			}

        };
	};
	
	private class EmailTask implements Runnable {
		@Override
		public void run() {
			File path = getExternalFile();
			// A fixed name, so each email export overwrites the previous one.
			File file = new File(path, "cewe_email.jpg");
			try {
				OutputStream fOut = new FileOutputStream(file);
				finalImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.close();
				
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
				emailIntent.setType("image/jpeg");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.STR_EMAIL_SUBJECT));
				// The extra stream is a file URI to the JPEG just written.
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				try {
					startActivity(emailIntent);
				} catch (android.content.ActivityNotFoundException ex) {
					doAlert(getResources().getString(R.string.STR_EMAIL_FAIL));
				}
				
			} catch (IOException e) {
				doAlert(getResources().getString(R.string.STR_EMAIL_FAIL));
			}
			handler.sendMessage(handler.obtainMessage());
		}
		private OnCompleteHandler handler = new OnCompleteHandler();
		private class OnCompleteHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				loading.setVisibility(View.GONE);
			}
		};
	};
	
	private class FBTask implements Runnable {
		@Override
		public void run() {
			File path = getExternalFile();
			// A fixed name, so each share export overwrites the previous one.
			File file = new File(path, "cewe_fb.jpg");
			try {
				OutputStream fOut = new FileOutputStream(file);
				finalImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.close();
				
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/jpeg");
				// Lists every activity that accepts an image/jpeg ACTION_SEND.
				List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
				if (!resInfo.isEmpty()){
				    for (ResolveInfo resolveInfo : resInfo) {
				        Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
				        targetedShare.setType("image/jpeg");
				        // Keeps only targets whose package or activity name contains facebook,
				        // each bound to its package with the image and post text.
				        if (resolveInfo.activityInfo.packageName.toLowerCase().contains("facebook") || 
				                resolveInfo.activityInfo.name.toLowerCase().contains("facebook")) {
				        	targetedShare.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.STR_FB_POST_MESSAGE));
				            targetedShare.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.STR_FB_POST_MESSAGE));
				            targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				            targetedShare.setPackage(resolveInfo.activityInfo.packageName);
				            targetedShareIntents.add(targetedShare);
				        }
				    }
				    // The first match becomes the chooser's main intent and the rest become extra
				    // choices; with no match, remove(0) throws, which the catch below turns into
				    // the failure alert.
				    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getResources().getString(R.string.STR_CHOOSE_APP));
				    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				    startActivity(chooserIntent);
				}
				
			} catch (Exception e) {
				doAlert(getResources().getString(R.string.STR_FB_FAIL));
			}
			handler.sendMessage(handler.obtainMessage());
		}
		private OnCompleteHandler handler = new OnCompleteHandler();
		private class OnCompleteHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				loading.setVisibility(View.GONE);
			}
		};
	};
	
	public File getExternalFile(){
		File sdcard = null;
		
		String status = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(status)){
			// mkdir makes one level at a time, so each folder down the path is created in turn.
			File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"+getPackageName());
			
			if(!dir.exists())
				dir.mkdir();
			
			dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"+getPackageName()+"/files");
			
			if(!dir.exists())
				dir.mkdir();
			
			dir = new File(Environment.getExternalStorageDirectory(), "Android/data/"+getPackageName()+"/files/.faceinhole");
			
			if(!dir.exists())
				dir.mkdir();
			
			// Returns the innermost folder; the click handlers treat a null here as no storage.
			sdcard = new File(Environment.getExternalStorageDirectory(), "Android/data/"+getPackageName()+"/files/.faceinhole/");
		}
		return sdcard;
	}
	
	private void doAlert(final String msg) {
		// Worker tasks call this, and dialogs must be built on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(Editor.this);
				alertbox.setMessage(msg).setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.STR_OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				// Skips the dialog if the activity is closing, since it would have no window to
				// show in.
				if (!isFinishing()) {
					alertbox.create().show();
				}
			}
		});
	}
	
	private void fillElementsLists() {
        // Heads are numbered 1 to 37 and glasses 1 to 21, since both loops stop before their upper
        // bound.
        for (int i = 1; i < 38; i++)
        {
            listHeads.add("elements/head_" + i + ".png");
        }
        for (int i = 1; i < 22; i++)
        {
        	listGlasses.add("elements/glasses_" + i + ".png");
        }
    }
	
	/**
	 * Returns null when the asset cannot be opened or read; decodeStream can also yield null for
	 * undecodable data.
	 */
	private static Bitmap getBitmapFromAsset(Context context, String strName) {
		AssetManager assetManager = context.getAssets();
		
		Bitmap bitmap = null;
		try {
			InputStream istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
			return null;
		}

		return bitmap;
	}
}
