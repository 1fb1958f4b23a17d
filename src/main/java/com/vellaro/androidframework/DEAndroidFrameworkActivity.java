/*
 * Runs a native engine inside a full-screen Android activity. onCreate sets up the GLES2 view,
 * audio, text paint, WebView and Facebook client, and initDE then passes the screen size, bpp and
 * asset manager to native code. Lifecycle, focus, key and touch events are forwarded to static
 * native methods; pause and focus work is queued through mView. Other methods draw and measure
 * text, show a text-input dialog, open a web page and run a Facebook login, and the dialog and
 * login report back through deTextInputComplete and fbLoggedIn. The flags mbPaused and
 * finishCalled stop a focus change from reactivating a paused engine and stop finish from being
 * requested twice.
 */
package com.vellaro.androidframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class DEAndroidFrameworkActivity extends Activity {

	/**
	 * Static, so every instance of the activity shares the view and the asset manager; each
	 * onCreate replaces both.
	 */
	private static DEAndroidFrameworkViewGLES2 mView;
	private static AssetManager assetManager = null;

	private DEAndroidFrameworkAudio mAudio = null;

	private Paint mTextPaint = null;
	private Typeface mTypeface = null;

	private EditText mTextInputWidget;
	private AlertDialog mTextInputDialog;

	private boolean mbPaused = false;
	/**
	 * Static and reset in onCreate; doFlip sets it so finish() is requested at most once per
	 * creation.
	 */
	private static boolean finishCalled = false;

	private Facebook facebook;

	static {
		// Runs when the class loads, so the library is in place before any native method below is
		// called.
		System.loadLibrary(DEAndroidFrameworkGlobal.module_name);
	}

	private WebView webview;

	/**
	 * Reads from the WebView built in onCreate, so it cannot be used before onCreate has run.
	 */
	private String getUserAgent() {
		return webview.getSettings().getUserAgentString();
	}

	private int getAPILevel()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * x, y, w and h are not used. The layout wraps width and fills height. A view can have only
	 * one parent, so webview is first removed from the layout of an earlier call.
	 */
	private void openWebViewWithURL(int x, int y, int w, int h, final String url) {
		final DEAndroidFrameworkActivity activity = this;
		// Views may only be changed on the UI thread, so the work is posted there and this method
		// returns before the page loads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("DE_FRAME", "Opening webview with url=" + url);
				LinearLayout layout = new LinearLayout(activity);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				if (webview.getParent() != null)
					((ViewGroup) webview.getParent()).removeView(webview);
				layout.addView(webview);
				addContentView(layout, lp);
				webview.loadUrl(url);
			}
		});
	}

	private ScreenInfo getScreenInfo() {
		ScreenInfo ret = new ScreenInfo();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int format = getWindowManager().getDefaultDisplay().getPixelFormat();
		PixelFormat f = new PixelFormat();
		PixelFormat.getPixelFormatInfo(format, f);

		ret.bpp = f.bitsPerPixel;

		ret.screen_width = dm.widthPixels;
		ret.screen_height = dm.heightPixels;
		ret.bpp = 32;

		// RGB_565 is the default and any bpp above 16 switches to ARGB_8888; with bpp set to 32
		// just above, ARGB_8888 is the result.
		ret.config = Bitmap.Config.RGB_565;
		if (ret.bpp > 16)
			ret.config = Bitmap.Config.ARGB_8888;

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("DE_FRAME", String.format("OnCreate -- Thread id = %d", Thread
				.currentThread().getId()));
		// Reset because the field is static and may still be true from an earlier instance that
		// finished.
		finishCalled = false;

		// Get assets
		assetManager = getAssets();

		// Window features must be requested before setContentView, so this comes before the view
		// is created and set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mView = new DEAndroidFrameworkViewGLES2(getApplication(), this);
		setContentView(mView);

		mAudio = new DEAndroidFrameworkAudio();

		initText();

		mView.setKeepScreenOn(true);

		webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
	    
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the Facebook SDK so it can finish an authorize flow started by
		// showFacebookLogin.
		facebook.authorizeCallback(requestCode, resultCode, data);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen size is read again so native code gets the new dimensions; for example, width and
		// height swap after a rotation.
		ScreenInfo info = getScreenInfo();
		deConfigurationChanged(info.screen_width, info.screen_height);

	}

	public Bitmap doFlip() {
		// A false result from deFlip ends the activity, and finishCalled keeps later frames from
		// calling finish() again; the method always returns null.
		if (!deFlip(null)) {
			if (!finishCalled) {
				finish();
				finishCalled = true;
			}
		}
		return null;
	}

	/**
	 * Uses the static assetManager, so onCreate must have run first; this activity is also passed
	 * to native code.
	 */
	public void initDE() {
		ScreenInfo info = getScreenInfo();

		// Initialize DE
		deAndroidInit(assetManager, info.screen_width, info.screen_height,
				info.bpp, this);
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed and native code shut down before super.onDestroy runs last.
		webview.destroy();
		deShutdown();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		Log.d("DE_FRAME", "onWindowFocusChanged=" + hasFocus);
		// mbPaused is read now, on the calling thread, so the queued task uses the paused state
		// from when focus changed, not from when the task runs.
		final boolean paused = mbPaused;
		mView.queueEvent(new Runnable() {
			public void run() {
				if (mAudio != null) {
					// Only gaining focus while not paused reactivates the engine and audio; losing
					// focus does nothing here, and deactivation is left to onPause.
					if (hasFocus && !paused) {
						deSetActive(1);
						mAudio.resume();
					}
				}
			}
		});
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPause() {
		// Set before the task is queued so that a focus event arriving after the pause will not
		// reactivate the engine.
		mbPaused = true;
		Log.d("DE_FRAME", "onPause");
		// Queued before mView.onPause is called, so the deactivation is in the view's queue by the
		// time the view pauses.
		mView.queueEvent(new Runnable() {
			public void run() {
				activateVKB(false);
				deSetActive(0);
				if (mAudio != null)
					mAudio.pause();
			}
		});
		super.onPause();
		mView.onPause();
	}

	@Override
	public void onResume() {
		// Clearing the flag does not reactivate the engine; deSetActive(1) and the audio resume
		// come from the next onWindowFocusChanged that gains focus.
		mbPaused = false;
		Log.d("DE_FRAME", "onResume");
		super.onResume();
		mView.onResume();
	}

	/**
	 * Left empty so the back key does not close the activity; the key still reaches native code
	 * through onKeyDown and onKeyUp.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("DE_FRAME", String.format("OnKeyDown -- Thread id = %d", Thread
				.currentThread().getId()));
		// Native code gets both the key code and the character from getUnicodeChar, which is 0 for
		// keys that produce no character.
		deKeyDown(keyCode, event.getUnicodeChar());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("DE_FRAME", String.format("OnKeyUp -- Thread id = %d", Thread
				.currentThread().getId()));
		deKeyUp(keyCode, event.getUnicodeChar());
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int count = event.getPointerCount();

		int action = event.getAction();
		// Native code receives the stable pointer id. A pointer down or up is the action index's
		// pointer alone; a move reports every pointer.
		for (int i = 0; i < count; i++) {
			int id = event.getPointerId(i);

			// index equals i here, because the id was read from position i.
			int index = event.findPointerIndex(id);
			int x = (int) event.getX(index);
			int y = (int) event.getY(index);

			// ACTION_MASK strips the pointer index bits, so that ACTION_POINTER_DOWN and
			// ACTION_POINTER_UP match. For example, if one finger is held and a second lands,
			// count is 2 and the action index is 1, so only pointer 1 goes to deTouchDown.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				if (index == event.getActionIndex())
					deTouchDown(id, x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				deTouchDrag(id, x, y);
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				if (index == event.getActionIndex())
					deTouchUp(id, x, y);
				break;

			default:
				break;
			}
		}

		return super.onTouchEvent(event);
	}

	public void deStartActivity(Intent intent) {
		startActivity(intent);
	}

	public void showVKB(final String title, final String text,
			final boolean pwdMode) {
		final DEAndroidFrameworkActivity activity = this;
		// Ok sends the typed text with cancel false, and Cancel sends an empty string with cancel
		// true; both then hide the keyboard.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
				mTextInputWidget = new EditText(activity);

				mTextInputWidget.setHint(title);
				if (pwdMode) {
					mTextInputWidget
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					mTextInputWidget.setRawInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}

				alert.setTitle(title);
				alert.setMessage(title);
				alert.setPositiveButton("done", null);
				alert.setNegativeButton("cancel", null);
				alert.setView(mTextInputWidget);
				// Overrides the listener-less positive button set above, so the dialog shows Ok
				// with this listener; Cancel below replaces the negative button in the same way.
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deTextInputComplete(mTextInputWidget.getText().toString(), false);
						activateVKB(false);
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deTextInputComplete("", true);
						activateVKB(false);
						
			            dialog.cancel();
					}
				});
				// mTextInputWidget and mTextInputDialog are replaced on each call, so activateVKB
				// always works on the newest widget.
				mTextInputDialog = alert.create();
				mTextInputWidget.setText(text);
				activateVKB(true);
				mTextInputDialog.show();
				mTextInputWidget.requestFocus();

			}
		});
	}

	private void activateVKB(final boolean activate) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				try {
					// The hide runs first in both cases. If showVKB has not yet created
					// mTextInputWidget, as when onPause comes first, the null dereference is
					// caught and only logged.
					imm.hideSoftInputFromWindow(
							mTextInputWidget.getWindowToken(), 0);
					if (activate)
						imm.showSoftInput(
								mTextInputWidget,
								InputMethodManager.SHOW_FORCED);
					else
						imm.hideSoftInputFromWindow(
								mTextInputWidget.getWindowToken(),
								0);
				} catch (Exception e) {
					Log.e("DE_FRAME", "Exception in activateVKB: "
							+ e.toString());
				}
			}
		});

	}

	/*
	 * Text rendering
	 */

	private void initText() {
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);

		try {
			// If the font asset is missing or unreadable, the paint keeps its default typeface.
			mTypeface = Typeface.createFromAsset(this.getAssets(),
					"fonts/star.ttf");
		} catch (Exception e) {
			Log.i("DE_FRAME",
					"Failed to create typeface for 'star.ttf'. Arabic text rendering most likely will not work correctly");
			mTypeface = null;
		}

		if (mTypeface != null)
			mTextPaint.setTypeface(mTypeface);

	}

	/**
	 * Bit 1 takes priority, so flags 3 gives ALIGN_CENTER. Bit 2 alone gives ALIGN_OPPOSITE, bits
	 * 2 and 4 (flags 6) give ALIGN_NORMAL, and anything else, including 0, gives ALIGN_NORMAL.
	 */
	private Alignment getTextAlignment(int flags) {
		Alignment align = Alignment.ALIGN_NORMAL;
		if ((flags & 1) == 1) {
			align = Alignment.ALIGN_CENTER;
		} else if ((flags & 2) == 2) {
			if ((flags & 4) == 4) {
				align = Alignment.ALIGN_NORMAL;

			} else {
				align = Alignment.ALIGN_OPPOSITE;
			}

		} else {
			align = Alignment.ALIGN_NORMAL;
		}
		return align;
	}

	public void setTextSize(int fontsize) {
		// Changes the shared mTextPaint, which every later draw and measurement copies.
		mTextPaint.setTextSize(fontsize);
	}

	public void drawText(Canvas canvas, String str, int boundswidth,
			int flags, int x, int y) {
		TextPaint tp = new TextPaint(mTextPaint);
		// Text wraps at boundswidth with a line spacing multiplier of 1 and no extra spacing.
		StaticLayout layout = new StaticLayout(str, tp, boundswidth,
				getTextAlignment(flags), 1.f, 0.f, false);
		// The translation is not undone, so it stays on the canvas after the call.
		canvas.translate(x, y);
		layout.draw(canvas);
	}

	public int getTextWidth(String str, int boundswidth, int flags) {
		// Bit 8 caps the width at the layout's ellipsized width, which is boundswidth when no
		// ellipsizing is set. For example, boundswidth 100 and a measured width of 140 return 100.
		// Without bit 8, the single-line measured width is returned with no wrapping.
		if ((flags & 8) == 8) {
			TextPaint tp = new TextPaint(mTextPaint);
			StaticLayout layout = new StaticLayout(str, tp, boundswidth,
					getTextAlignment(flags), 1.f, 0.f, false);
			int w = layout.getEllipsizedWidth();
			int w2 = (int) mTextPaint.measureText(str);
			if (w > w2)
				w = w2;
			return w;

		} else {
			return (int) mTextPaint.measureText(str);

		}
	}

	public int getTextHeight(String str, int boundswidth, int flags) {
		TextPaint tp = new TextPaint(mTextPaint);
		StaticLayout layout = new StaticLayout(str, tp, boundswidth,
				getTextAlignment(flags), 1.f, 0.f, false);
		// The height covers all lines wrapped at boundswidth, so a narrower bound gives a taller
		// result for long text.
		return layout.getHeight();
	}

	/**
	 * data is handed back unchanged to every fbLoggedIn call below.
	 */
	private void showFacebookLogin(final long data) {
		final DEAndroidFrameworkActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] PERMISSIONS =
		          new String[] {"email", "user_birthday"};

				facebook.authorize(activity, PERMISSIONS, new Facebook.DialogListener() {
		            @Override
		            public void onComplete(Bundle values) {
		            	Log.d("FACEBOOK: ", "onComplete");
		            	try {
		            		// Grab user info
		            		JSONObject me = new JSONObject(facebook.request("me"));
		            		String id = me.getString("id");
		            		String email = me.getString("email");
		            		String token = facebook.getAccessToken();
		            		Log.d("FACEBOOK: ", "Logged in successfully: " + id + " " + email);
		                    fbLoggedIn(true, false, id, email, token, data);
		            	} catch (JSONException e) {
		            		Log.d("FACEBOOK: ", "JSON exception: " + e.toString());
		            	} catch (MalformedURLException e) {
		            		Log.d("FACEBOOK: ", "malformed URL: " + e.toString());
		            	} catch (Exception e) {
		            		Log.d("FACEBOOK: ", "exception in graph request: " + e.toString());
		            	}
		            }
		 
		            @Override
		            public void onFacebookError(FacebookError e) {
		            	Log.d("FACEBOOK: ", "Facebook login error");
		            	// Errors report success false with cancel false; only onCancel sets cancel
		            	// true.
		            	fbLoggedIn(false, false, "", "", "", data);
		            }
		 
		            @Override
		            public void onError(DialogError e) {
		            	Log.d("FACEBOOK: ", "Dialog error");
		            	fbLoggedIn(false, false, "", "", "", data);
		            }
		 
		            @Override
		            public void onCancel() {
		            	Log.d("FACEBOOK: ", "OnCancel");
		            	fbLoggedIn(false, true, "", "", "", data);
		            }
		        });
			}
		});
	}
	
	/*
	 * Native method definitions
	 */
	private static native void deAndroidInit(AssetManager assetManager,
			int screen_width, int screen_height, int bpp, DEAndroidFrameworkActivity activity);
	public static native void deConfigurationChanged(int screen_width,
			int screen_height);
	/**
	 * Returning false makes doFlip finish the activity.
	 */
	private static native boolean deFlip(Bitmap bm);
	private static native void deShutdown();
	private static native void deSetActive(int active);
	private static native boolean deTouchDown(int ptrid, int x, int y);
	private static native boolean deTouchUp(int ptrid, int x, int y);
	private static native boolean deTouchDrag(int ptrid, int x, int y);
	private static native boolean deKeyDown(int keyCode, int key);
	private static native boolean deKeyUp(int keyCode, int key);
	/**
	 * Receives the result of the showVKB dialog: the typed text with cancel false, or an empty
	 * string with cancel true.
	 */
	private static native void deTextInputComplete(String text, boolean cancel);
	private static native void fbLoggedIn(boolean success, boolean cancel, String id, String email, String token, long data);
}
