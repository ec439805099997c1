/*
 * Runs the app's start screen: a header bar, a slide-in side menu, a built-in WebView page, an
 * info panel and a three-step tutorial overlay, all from one layout. The library and camera
 * buttons start a system picker or capture activity, and onActivityResult copies the returned
 * image into a shared work file. processPic then decodes that file into AppSettings.original and
 * starts Editor. onCreate also works out screen metrics, writes them into static AppSettings
 * fields and scales several views from them. animCloseMenu and the back button share the
 * openurl/openTitle fields, so a menu choice shows its page only once the menu has slid shut.
 */
package com.torviria.happyfaces;

import android.annotation.SuppressLint;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torviria.utils.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class Happy extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a library pick.
	 */
	private final static int PHOTO_CAM = 1;
	private final static int PHOTO_LIB = 2;

	private FrameLayout content;
	private FrameLayout tutorial;
	private FrameLayout info;

	private WebView webView;
	private LinearLayout menu;
	private LinearLayout mnuAbout;
	private LinearLayout mnuMore;
	private LinearLayout mnuTutorial;

	private TextView txtTitle;
	private ImageView btLib;
	private ImageView btCam;

	/**
	 * Page waiting to be shown; openAbout sets it and animCloseMenu loads and clears it.
	 */
	private String openurl;
	private String openTitle;
	private FrameLayout btInfo;
	private FrameLayout btBack;
	private FrameLayout btMenu;
	private ScrollView step1;
	private ScrollView step2;
	private ScrollView step3;
	private ImageView btNext1;
	private ImageView btNext2;
	private ImageView btNext3;

	private TextView txtTutorial;
	private Button btSkip;

	private Button btFeed;
	private Button btReview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.happy);
		
		// Every setTypeface call in this activity reads this static font, so it is loaded before
		// any of them.
		AppSettings.helvetica = Typeface.createFromAsset(getAssets(), "helvetica.ttf");
		txtTitle = (TextView) findViewById(R.id.txtSource);
		txtTitle.setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtmnu1)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtmnu2)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtmnu3)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut1Title)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut1Step)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut1Line1)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut1Line2)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut2Title)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut2Step)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut2Line1)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut2Line2)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut3Title)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut3Step)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtTut3Line1)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtBack)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.other)).setTypeface(AppSettings.helvetica);

		btBack = (FrameLayout) findViewById(R.id.btBack);

		txtTutorial = (TextView) findViewById(R.id.txtTutorial);
		txtTutorial.setTypeface(AppSettings.helvetica);
		btSkip = (Button) findViewById(R.id.bt_skip);
		btSkip.setTypeface(AppSettings.helvetica);

		// Undoes what animCloseMenu's end listener does: hides the page, swaps in a blank page so
		// the old one stops, restores the title and brings back the menu, info and picture
		// buttons.
		btBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				webView.setVisibility(View.GONE);
				webView.loadUrl("file:///android_asset/blank.htm");
				txtTitle.setText(getResources().getString(R.string.STR_IMAGE_SOURCE));
				btBack.setVisibility(View.GONE);
				btMenu.setVisibility(View.VISIBLE);
				btInfo.setVisibility(View.VISIBLE);
				btLib.setVisibility(View.VISIBLE);
				btCam.setVisibility(View.VISIBLE);
			}
		});

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setSupportZoom(true);
		// Links are loaded inside this WebView instead of opening a browser, and the loading
		// indicator that animCloseMenu shows is hidden once a page finishes.
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				findViewById(R.id.loading).setVisibility(View.GONE);
			}
		});
		
		// An empty handler makes the bar take clicks so they do not fall through to views beneath
		// it.
		findViewById(R.id.infoBar).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// dummy to consume
			}
		});

		menu = (LinearLayout) findViewById(R.id.menu);
		mnuAbout = (LinearLayout) findViewById(R.id.mnuAbout);
		mnuAbout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openAbout();
			}
		});

		mnuMore = (LinearLayout) findViewById(R.id.mnuMore);
		mnuMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openMore();
			}
		});

		mnuTutorial = (LinearLayout) findViewById(R.id.mnuTutorial);
		mnuTutorial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the overlay is shown here; the step views keep whatever state the next or
				// skip buttons left.
				tutorial.setVisibility(View.VISIBLE);
				animCloseMenu();
			}
		});

		content = (FrameLayout) findViewById(R.id.content);
		tutorial = (FrameLayout) findViewById(R.id.tutorial);

		info = (FrameLayout) findViewById(R.id.info);
		btInfo = (FrameLayout) findViewById(R.id.btInfo);
		btInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				info.setVisibility(View.VISIBLE);
			}
		});

		ImageView btBackInfo = (ImageView) findViewById(R.id.btBackInfo);
		btBackInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				info.setVisibility(View.GONE);
			}
		});

		btMenu = (FrameLayout) findViewById(R.id.btMenu);
		btMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The menu's x is negative only while it is parked off screen, so this toggles
				// between open and closed.
				if (menu.getX() < 0) {
					animOpenMenu();
				} else {
					animCloseMenu();
				}
			}
		});

		step1 = (ScrollView) findViewById(R.id.step1);
		step2 = (ScrollView) findViewById(R.id.step2);
		step3 = (ScrollView) findViewById(R.id.step3);

		// The tutorial moves forward one ScrollView at a time: step1, then step2, then step3.
		btNext1 = (ImageView) findViewById(R.id.btNext1);
		btNext1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				step1.setVisibility(View.GONE);
				step2.setVisibility(View.VISIBLE);
			}
		});

		btNext2 = (ImageView) findViewById(R.id.btNext2);
		btNext2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				step2.setVisibility(View.GONE);
				step3.setVisibility(View.VISIBLE);
			}
		});

		btNext3 = (ImageView) findViewById(R.id.btNext3);
		// Closing resets to step1 so the tutorial starts from its beginning the next time it
		// opens; the skip button below does the same.
		btNext3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tutorial.setVisibility(View.GONE);
				step1.setVisibility(View.VISIBLE);
				step2.setVisibility(View.GONE);
				step3.setVisibility(View.GONE);
			}
		});
		
		btSkip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tutorial.setVisibility(View.GONE);
				step1.setVisibility(View.VISIBLE);
				step2.setVisibility(View.GONE);
				step3.setVisibility(View.GONE);
			}
		});
		
		btFeed = (Button) findViewById(R.id.btFeedback);
		btFeed.setTypeface(AppSettings.helvetica);
		btFeed.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openFeedback();				
			}
		});

		btReview = (Button) findViewById(R.id.btReview);
		btReview.setTypeface(AppSettings.helvetica);
		btReview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				openReview();
			}
		});

		// CALC SCREEN SIZE
		Point psize = getScreenSize();
		// The height excludes the bar heights, which are only non-zero when hasOnScreenSystemBar
		// is false.
		AppSettings.screenWidth = psize.x;
		AppSettings.screenHeight = psize.y - getStatusBarHeight() - getNavBarHeight();
		// sizeRatio compares the diagonal in inches with 4.8; appScale and layoutScale compare
		// height with 2048 and width with 640 pixels.
		AppSettings.sizeRatio = (float)MiscUtils.getScreenInches(this) / 4.8f;
		AppSettings.appScale = AppSettings.screenHeight / 2048f;
		AppSettings.layoutScale = AppSettings.screenWidth / 640f;
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)findViewById(R.id.splash).getLayoutParams();
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// Only the bounds are decoded, so outWidth and outHeight get filled without loading the
		// splash bitmap itself.
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(),R.drawable.splash,bitmapOptions);
		// The splash first fits the screen height and keeps its aspect ratio; if it then comes out
		// narrower than the screen it fits the width instead. E.g. a 1000x2000 image on a
		// 1080-wide, 1800-high area gives 900 wide, so it becomes 1080 by 2160.
		params.width = AppSettings.screenHeight * bitmapOptions.outWidth / bitmapOptions.outHeight;
		params.height = AppSettings.screenHeight;
		if (params.width <= AppSettings.screenWidth) {
			params.width = AppSettings.screenWidth;
			params.height = AppSettings.screenWidth * bitmapOptions.outHeight / bitmapOptions.outWidth;
		}
		
		// Like the info bar, the splash takes all clicks while it covers the screen.
		findViewById(R.id.splash).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// dummy to consume
			}
		});
		
		((TextView) findViewById(R.id.txtmnu1)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtmnu2)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtHow1)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtHow2)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtHow3)).setTypeface(AppSettings.helvetica);
		((TextView) findViewById(R.id.txtHow4)).setTypeface(AppSettings.helvetica);
		
		LayoutParams par = (LayoutParams)findViewById(R.id.how_to).getLayoutParams();
		// Sizes are given in a 640-wide design and scaled: on a 1080-pixel screen layoutScale is
		// 1.6875, giving 938 by 675. The same params object is shared by all four tutorial images.
		par.width = (int) (556 * AppSettings.layoutScale);
		par.height = (int) (400 * AppSettings.layoutScale);
		findViewById(R.id.how_to).setLayoutParams(par);
		findViewById(R.id.how_to_tut).setLayoutParams(par);
		findViewById(R.id.how_to_tut2).setLayoutParams(par);
		findViewById(R.id.how_to_tut3).setLayoutParams(par);
		LayoutParams par1 = (LayoutParams)findViewById(R.id.settingsLogo).getLayoutParams();
		par1.width = (int) (544 * AppSettings.layoutScale);
		par1.height = (int) (154 * AppSettings.layoutScale);
		findViewById(R.id.settingsLogo).setLayoutParams(par1);
		
		btLib = (ImageView) findViewById(R.id.btLib);
		btCam = (ImageView) findViewById(R.id.btCam);

		btLib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLib();
			}
		});

		btCam.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openCam();
			}
		});

		SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The default true means a fresh install shows the tutorial once; the flag is then saved
		// as false.
		if (prefs.getBoolean("isfirst", true)) {
			tutorial.setVisibility(View.VISIBLE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("isfirst", false);
			edit.commit();
		}
		
		findViewById(R.id.otherIcon).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				 // Opens the named app if it is installed, else its store page, and falls back to
				 // the web store address when no app handles the market link.
				 Intent intent = getPackageManager().getLaunchIntentForPackage("de.worldiety.photiety.cewe.mc.de");
				 if (intent != null) {
					 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					 startActivity(intent);
				 }
				 else {
				      try {
				          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "de.worldiety.photiety.cewe.mc.de")));
				      } catch (ActivityNotFoundException anfe) {
				          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "de.worldiety.photiety.cewe.mc.de")));
				      }
				 }
			}
		});
		
		// Runs after a short delay, by which time the menu has been laid out and has a width, so
		// it can be pushed fully off screen before the splash is hidden.
		new Handler().postDelayed(new Runnable(){
		    @Override
		    public void run() {
		    	menu.setX(-menu.getWidth());
		    	findViewById(R.id.splash).setVisibility(View.GONE);
		    }
		}, 50);
	}
	
	private void openFeedback() {
		// The message/rfc822 type narrows the chooser to mail apps. If no app can take it, the
		// exception is caught and nothing happens.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.STR_MAIL_SUBJECT));
		try {
		    startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {}
	}

	private void openReview() {
	      String appPackageName = getPackageName();
	      try {
	          // A market link opens the store app; when no app handles it, the same page is opened
	          // as a web address.
	          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
	      } catch (ActivityNotFoundException anfe) {
	          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
	      }
	}
	
	private void openAbout() {
		// Only stores the page; it loads once the menu has closed, in animCloseMenu's end
		// listener.
		openurl = "file:///android_asset/about.htm";
		openTitle = getResources().getString(R.string.STR_MENU_ABOUT);
		animCloseMenu();
	}

	private void openMore() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.apps.example/more-apps.html")));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the editor opens only after a successful
		// pick or capture.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_CAM:
				try {
					// The camera wrote to the temp file that openCam passed as EXTRA_OUTPUT; it is
					// copied into the work file that processPic reads.
					String filePath = AppSettings.getTempFile().getAbsolutePath();
					AppSettings.copy(new File(filePath), new File(AppSettings.getPath(this, AppSettings.getWorkUri())));
					processPic(true);
				} catch (IOException e1) {
				}
				break;
			case PHOTO_LIB:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Uri picked = data.getData();
				    try {
	    				// Only the read and write grant bits from the result are kept, since these
	    				// are the flags takePersistableUriPermission accepts.
	    				final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    				getContentResolver().takePersistableUriPermission(picked, takeFlags);
	    				// An IOException from the copy is swallowed, so processPic is skipped and
	    				// the editor does not open.
	    				AppSettings.copy(new File(AppSettings.getPath(this, picked)), new File(AppSettings.getPath(this, AppSettings.getWorkUri())));
						processPic(false);
					} catch (IOException e) {
					}
				} else {
					try {
						String filePath = "";
						// Uses the picked item's path when the result carries a URI, else the temp
						// file passed as EXTRA_OUTPUT.
						if (data != null && data.getData() != null) filePath = AppSettings.getPath(this, data.getData());
						else filePath = AppSettings.getTempFile().getAbsolutePath();
						AppSettings.copy(new File(filePath), new File(AppSettings.getPath(this, AppSettings.getWorkUri())));
						processPic(false);
					} catch (IOException e1) {
					}
				}
				break;
			}
		}
	}
	
	private void processPic(boolean isCam) {
		// Frees the bitmap from an earlier pick before replacing it, since only the newest one is
		// kept in AppSettings.original.
		if (AppSettings.original != null && !AppSettings.original.isRecycled()) AppSettings.original.recycle();
		AppSettings.original = null;
		String filePath = AppSettings.getPath(this, AppSettings.getWorkUri());
		// If decoding fails this stays null and no editor is started.
		AppSettings.original = AppSettings.checkAndFixRotatedPic(filePath);
		if (AppSettings.original != null) {
			if (isCam) {
				Matrix m = new Matrix();
				// Camera shots are flipped left to right by a scale of -1 on x before the editor
				// opens; library images are not.
				m.preScale(-1, 1);
				AppSettings.original = Bitmap.createBitmap(AppSettings.original, 0, 0, AppSettings.original.getWidth(), AppSettings.original.getHeight(), m, false);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, Editor.class);
			startActivity(intent);
		}	
	}
	
	private void openLib() {
		// Removing the old temp file means the pre-KitKat fallback in onActivityResult will not
		// pick up an image from an earlier capture.
		AppSettings.deleteTempFile();
		Intent intent;
		// Older releases use ACTION_GET_CONTENT; KitKat and later use the document picker, whose
		// URI onActivityResult then keeps permission for.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
		}
		intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, AppSettings.getTempUri());
		try {
			// With no app to handle the intent, the exception is caught and the tap does nothing.
			startActivityForResult(intent, PHOTO_LIB);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	private void openCam() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, AppSettings.getTempUri());
		// The image goes to the temp URI, which onActivityResult reads from the file rather than
		// from the returned data.
		intent.putExtra("return-data", true);
		try {
			startActivityForResult(intent, PHOTO_CAM);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void animOpenMenu() {
		menu.setVisibility(View.VISIBLE);
		// The "x" name is replaced by translationX, so the menu slides from where it is to 0 while
		// the content moves right by the menu's width, both over 200 ms.
		ObjectAnimator animator = ObjectAnimator.ofFloat(menu, "x", menu.getX(), 0);
		animator.setDuration(200);
		animator.setPropertyName("translationX");

		ObjectAnimator animator2 = ObjectAnimator.ofFloat(content, "x", 0, menu.getWidth());
		animator2.setDuration(200);
		animator2.setPropertyName("translationX");

		animator.start();
		animator2.start();
	}

	private void animCloseMenu() {
		// The reverse of animOpenMenu: the menu goes back to minus its width and the content goes
		// back to 0.
		ObjectAnimator animator = ObjectAnimator.ofFloat(menu, "x", 0, -menu.getWidth());
		animator.setDuration(200);
		animator.setPropertyName("translationX");

		ObjectAnimator animator2 = ObjectAnimator.ofFloat(content, "x", content.getX(), 0);
		animator2.setDuration(200);
		animator2.setPropertyName("translationX");

		// The listener is only attached when openAbout set a page, so a plain close just slides
		// the panels.
		if (openurl != null) {
			animator2.addListener(new AnimatorListener() {
				public void onAnimationStart(Animator animation) {
				}

				public void onAnimationRepeat(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
					findViewById(R.id.loading).setVisibility(View.VISIBLE);
					webView.loadUrl(openurl);
					// Cleared at once so a later close of the menu does not load the page again.
					openurl = null;
					webView.setVisibility(View.VISIBLE);
					txtTitle.setText(openTitle);
					btBack.setVisibility(View.VISIBLE);
					btInfo.setVisibility(View.GONE);
					btMenu.setVisibility(View.GONE);
					btLib.setVisibility(View.GONE);
					btCam.setVisibility(View.GONE);
				}

				public void onAnimationCancel(Animator animation) {
				}
			});
		}
		animator.start();
		animator2.start();
	}	
	
	@SuppressLint("NewApi")
	public Point getScreenSize() {
		Point psize;
		// From JELLY_BEAN_MR1, getRealMetrics gives the full display including system bars;
		// earlier releases only have getMetrics, which leaves out decor areas.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			psize  = new Point(metrics.widthPixels, metrics.heightPixels);	
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			psize  = new Point(metrics.widthPixels, metrics.heightPixels);	
		}
		return psize;
	}
	
	public int getStatusBarHeight() {
		int result = 0;
		if (!hasOnScreenSystemBar()){
			// The system's own dimen resource is looked up by name; an id of 0 means it was not
			// found, and the height stays 0.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	public int getNavBarHeight() {
		int result = 0;
		if (!hasOnScreenSystemBar()) {
			int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * Compares the raw panel height with the height the app is given; e.g. 1920 raw and 1776 given
	 * differ by 144, so it returns true.
	 */
	private boolean hasOnScreenSystemBar() {
		Display display = getWindowManager().getDefaultDisplay();
		int rawDisplayHeight = 0;
		try {
			// getRawHeight is called by reflection; if that fails, the raw height stays 0, the
			// difference is negative and the result is false.
			Method getRawHeight = Display.class.getMethod("getRawHeight");
			rawDisplayHeight = (Integer) getRawHeight.invoke(display);
		} catch (Exception ex) {
		}
		int UIRequestedHeight = display.getHeight();
		return rawDisplayHeight - UIRequestedHeight > 0;
	}
	
}
