/*
 * Robolectric tests that launch the activity through Start, drive it with lifecycle, touch, key
 * and dialog events, and check what reached the engine by reading log items tagged DE_ENGINE, each
 * a call name followed by its arguments. Every test gets a freshly launched activity whose surface
 * already exists, and close tears it down unless the test did. Private activity methods are
 * reached by reflection through call, which idles the main looper before returning so posted work
 * has finished. Work the engine does on the GL thread is awaited with Start.onGlThread or
 * Start.frame before the log is read.
 */
package com.vellaro.androidframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout.Alignment;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.telretro.battleships.full.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DEAndroidFrameworkActivityTest {
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	@Before
	public void launch() throws Exception {
		// Start.launch has already run the renderer's onSurfaceCreated, so initDE has been called
		// before any test body starts.
		controller = Start.launch();
		activity = controller.get();
	}

	@After
	public void close() {
		// Skipped when the test already destroyed the activity, as
		// pauseDeactivatesAndFocusBackResumes does, so the lifecycle is never driven past destroy.
		if (!activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	/**
	 * Messages of all DE_ENGINE log items, oldest first; tests match whole strings such as
	 * deKeyDown 29 97, so the spacing and order of arguments matter.
	 */
	private static List<String> engine() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DE_ENGINE"))
			calls.add(item.msg);
		return calls;
	}

	private static String lastEngineCall() {
		List<String> calls = engine();
		// Throws IndexOutOfBoundsException when nothing has been logged yet, since get receives
		// -1.
		return calls.get(calls.size() - 1);
	}

	/**
	 * Reflection reaches private methods by name; the result is cast unchecked to whatever type
	 * the caller assigns it to, and the main looper is idled so anything the method posted has run
	 * before the caller asserts.
	 */
	private <T> T call(String method, ClassParameter<?>... args) {
		T result = ReflectionHelpers.callInstanceMethod(activity, method, args);
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void launchShowsTheEngineFullScreen() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// initDE is expected to pass the display's pixel width and height and a depth of 32, e.g.
		// deAndroidInit 480 800 32 on a 480x800 screen.
		assertTrue(engine().contains("deAndroidInit " + dm.widthPixels + " " + dm.heightPixels + " 32"));
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Start.view reads child 0 of android.R.id.content, so the GL view must be the activity's
		// content view itself.
		assertTrue(Start.view(activity) instanceof DEAndroidFrameworkViewGLES2);
		assertTrue(Start.view(activity).getKeepScreenOn());
		assertEquals(activity.getString(R.string.app_name), activity.getTitle());
		assertNotNull(ReflectionHelpers.getField(activity, "mTypeface"));
	}

	@Test
	public void framesFlipUntilTheEngineStopsThenFinishOnce() throws Exception {
		Start.frame(activity);
		assertEquals("deFlip running", lastEngineCall());
		assertFalse(activity.isFinishing());
		// Back is handed to the engine, which is expected to stop; the key itself does not finish
		// the activity, only the next frame does.
		Start.key(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		Start.frame(activity);
		assertTrue(activity.isFinishing());
		// Clears Robolectric's finishing flag so the next frame can show finish is requested once
		// only: deFlip now reports stopped, yet the activity is not finished again.
		shadowOf(activity).resetIsFinishing();
		Start.frame(activity);
		assertEquals("deFlip stopped", lastEngineCall());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pauseDeactivatesAndFocusBackResumes() throws Exception {
		controller.pause();
		// An empty job on the GL thread waits until the queued deSetActive call has run there
		// before the log is read.
		Start.onGlThread(activity, () -> {});
		assertEquals("deSetActive 0", lastEngineCall());
		// Focus regained while still paused must not reactivate the engine; only resume followed
		// by focus gives deSetActive 1.
		controller.windowFocusChanged(true);
		Start.onGlThread(activity, () -> {});
		assertEquals("deSetActive 0", lastEngineCall());
		controller.resume().windowFocusChanged(true);
		Start.onGlThread(activity, () -> {});
		assertEquals("deSetActive 1", lastEngineCall());
		// Fetched before destroy, whose teardown must destroy this WebView and make deShutdown the
		// last engine call.
		WebView webview = ReflectionHelpers.getField(activity, "webview");
		controller.pause().stop().destroy();
		assertTrue(shadowOf(webview).wasDestroyCalled());
		assertEquals("deShutdown", lastEngineCall());
	}

	@Test
	public void touchesReachTheEngine() {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 40, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 60, 0));
		// A single-pointer event uses pointer id 0 and passes the coordinates as integers, e.g.
		// down at 10.0, 20.0 gives deTouchDown 0 10 20.
		assertTrue(engine().containsAll(List.of("deTouchDown 0 10 20", "deTouchDrag 0 30 40", "deTouchUp 0 50 60")));
	}

	/**
	 * Builds one event from parallel arrays: ids[i] is a pointer's id and xs[i] its x, with y
	 * always 0; xs needs at least ids.length values or the loop throws.
	 */
	private void touch(int action, int[] ids, float... xs) {
		PointerProperties[] pointers = new PointerProperties[ids.length];
		PointerCoords[] at = new PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			pointers[i] = new PointerProperties();
			pointers[i].id = ids[i];
			at[i] = new PointerCoords();
			at[i].x = xs[i];
		}
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ids.length, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void aSecondFingerGoesDownAndUpAloneUnderItsId() {
		touch(MotionEvent.ACTION_DOWN, new int[] { 0 }, 10);
		// Index 1 shifted into the action marks the second pointer as the one going down, so only
		// id 1 at x 90 is reported.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] { 0, 1 }, 10, 90);
		// With no index bits the pointer index is 0, so the first finger, id 0, lifts while id 1
		// stays down.
		touch(MotionEvent.ACTION_POINTER_UP, new int[] { 0, 1 }, 10, 90);
		// Only id 1 remains, so the move and the final up carry id 1 even though it is now at
		// index 0.
		touch(MotionEvent.ACTION_MOVE, new int[] { 1 }, 95);
		touch(MotionEvent.ACTION_UP, new int[] { 1 }, 95);
		List<String> touches = new ArrayList<String>();
		for (String call : engine())
			if (call.startsWith("deTouch"))
				touches.add(call);
		// Only deTouch calls are compared, in order, and y is 0 in each because touch never sets
		// it.
		assertEquals(List.of("deTouchDown 0 10 0", "deTouchDown 1 90 0", "deTouchUp 0 10 0", "deTouchDrag 1 95 0",
				"deTouchUp 1 95 0"), touches);
	}

	@Test
	public void keysReachTheEngineAndBackDoesNotFinish() {
		Start.key(activity, KeyEvent.KEYCODE_A);
		Start.key(activity, KeyEvent.KEYCODE_BACK);
		// KEYCODE_A is 29 with character 97, 'a'; Back, code 4, must reach the engine at least as
		// a key up with character 0.
		assertTrue(engine().containsAll(List.of("deKeyDown 29 97", "deKeyUp 29 97", "deKeyUp 4 0")));
		// Back never finishes the activity directly; in the frames test the finish waits for a
		// frame after the engine stops.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rotationReachesTheSameActivity() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The landscape size is the portrait size swapped, e.g. 480 by 800 is expected as
		// deConfigurationChanged 800 480.
		String turned = "deConfigurationChanged " + dm.heightPixels + " " + dm.widthPixels;
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// Robolectric recreates the activity unless it declares the change as handled, so the same
		// instance shows onConfigurationChanged ran instead.
		assertSame(activity, controller.get());
		assertTrue(engine().contains(turned));
	}

	@Test
	public void textIsMeasuredAndDrawn() {
		call("setTextSize", from(int.class, 20));
		// The second argument is the bounding width, here 1000, and the third the flags, here 0,
		// as in widthIsCappedAtTheBoundsOnlyWithFlag8.
		int width = call("getTextWidth", from(String.class, "Battleships"), from(int.class, 1000), from(int.class, 0));
		assertTrue(width > 0);
		int height = call("getTextHeight", from(String.class, "Battleships"), from(int.class, 1000), from(int.class, 0));
		assertTrue(height > 0);
		ShadowCanvas.TextHistoryEvent[] drawn = new ShadowCanvas.TextHistoryEvent[2];
		// Flags 0 and 1 draw the same text into a 64-pixel-wide bitmap; flag 1 centres it (see
		// alignmentFlags), so its x must lie right of the left-aligned draw.
		for (int flags = 0; flags < 2; flags++) {
			Canvas canvas = new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
			call("drawText", from(Canvas.class, canvas), from(String.class, "Hit"), from(int.class, 64),
					from(int.class, flags), from(int.class, 5), from(int.class, 6));
			drawn[flags] = shadowOf(canvas).getDrawnTextEvent(0);
		}
		assertEquals("Hit", drawn[1].text);
		assertTrue(drawn[1].x > drawn[0].x);
	}

	@Test
	public void alignmentFlags() {
		// Bit value 1 gives centre whatever else is set (1, 3, 7); otherwise bit value 2 gives
		// opposite only while bit value 4 is clear (2 opposite, 6 normal); 0 and 4 give normal.
		int[] flags = { 1, 3, 7, 2, 6, 0, 4 };
		Alignment[] aligned = { Alignment.ALIGN_CENTER, Alignment.ALIGN_CENTER, Alignment.ALIGN_CENTER,
				Alignment.ALIGN_OPPOSITE, Alignment.ALIGN_NORMAL, Alignment.ALIGN_NORMAL, Alignment.ALIGN_NORMAL };
		for (int i = 0; i < flags.length; i++)
			assertEquals("flags " + flags[i], aligned[i], call("getTextAlignment", from(int.class, flags[i])));
	}

	@Test
	public void widthIsCappedAtTheBoundsOnlyWithFlag8() {
		String text = "A long line of text for the fleet";
		// Without flag 8 the full measured width is returned even though it exceeds the bound of
		// 10.
		int full = call("getTextWidth", from(String.class, text), from(int.class, 10), from(int.class, 0));
		assertTrue(full > 10);
		assertEquals(10, (int) call("getTextWidth", from(String.class, text), from(int.class, 10), from(int.class, 8)));
		assertEquals(full, (int) call("getTextWidth", from(String.class, text), from(int.class, 10000), from(int.class, 8)));
	}

	private AlertDialog showVKB(String text, boolean pwdMode) {
		// The newest dialog Robolectric recorded is taken to be the one this call just showed.
		call("showVKB", from(String.class, "Name"), from(String.class, text), from(boolean.class, pwdMode));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void textEntryOkSendsTheText() {
		AlertDialog dialog = showVKB("Admiral", false);
		// The dialog's field must start out holding the text passed to showVKB.
		EditText field = ReflectionHelpers.getField(activity, "mTextInputWidget");
		assertEquals("Admiral", field.getText().toString());
		field.setText("Nelson");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK reports the edited field text, not the initial text, with status 0.
		assertTrue(engine().contains("deTextInputComplete 'Nelson' 0"));
	}

	@Test
	public void textEntryCancelSendsNothingAndPasswordsAreHidden() {
		AlertDialog dialog = showVKB("secret", true);
		EditText field = ReflectionHelpers.getField(activity, "mTextInputWidget");
		// Password mode must hide the input through PasswordTransformationMethod.
		assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel reports empty text with status 1 whatever the field held, and dismisses the
		// dialog.
		assertTrue(engine().contains("deTextInputComplete '' 1"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void webPageOpensOverTheGame() {
		call("openWebViewWithURL", from(int.class, 0), from(int.class, 0), from(int.class, 100),
				from(int.class, 100), from(String.class, "https://localhost/scores"));
		WebView webview = ReflectionHelpers.getField(activity, "webview");
		assertEquals("https://localhost/scores", shadowOf(webview).getLastLoadedUrl());
		// The WebView's root is the window's decor view, so it is attached to this activity's
		// window.
		assertSame(activity.getWindow().getDecorView(), webview.getRootView());
		// A second open reuses the same WebView instance, loading the new URL into it while it
		// stays attached.
		call("openWebViewWithURL", from(int.class, 0), from(int.class, 0), from(int.class, 100),
				from(int.class, 100), from(String.class, "https://localhost/fleet"));
		assertEquals("https://localhost/fleet", shadowOf(webview).getLastLoadedUrl());
		assertSame(activity.getWindow().getDecorView(), webview.getRootView());
		// getUserAgent must return the WebView's own user agent string.
		assertEquals(webview.getSettings().getUserAgentString(), call("getUserAgent"));
	}

	/**
	 * The 42 passed here comes back as the last argument of fbLoggedIn; the sign-in Intent is
	 * returned so the test can answer it with a result.
	 */
	private Intent facebookLogin() {
		call("showFacebookLogin", from(long.class, 42L));
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Facebook.SIGN_IN, signIn.getAction());
		return signIn;
	}

	@Test
	public void facebookLoginHandsTheUserToTheEngine() {
		Intent user = new Intent().putExtra("access_token", "t0k").putExtra("id", "1001").putExtra("email", "a@b.c");
		shadowOf(activity).receiveResult(facebookLogin(), Activity.RESULT_OK, user);
		// A result carrying access_token is a success: fbLoggedIn 1 0, then the id and email from
		// that result, then 42.
		assertTrue(engine().contains("fbLoggedIn 1 0 '1001' 'a@b.c' 42"));
	}

	@Test
	public void facebookLoginCancelledOrFailed() {
		shadowOf(activity).receiveResult(facebookLogin(), Activity.RESULT_CANCELED, null);
		// A cancelled result gives 0 1 with empty id and email.
		assertTrue(engine().contains("fbLoggedIn 0 1 '' '' 42"));
		shadowOf(activity).receiveResult(facebookLogin(), Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		// An OK result without access_token counts as a failure but not a cancel, giving 0 0.
		assertTrue(engine().contains("fbLoggedIn 0 0 '' '' 42"));
	}

	@Test
	public void deviceFacts() {
		assertEquals(Build.VERSION.SDK_INT, (int) call("getAPILevel"));
		ScreenInfo info = call("getScreenInfo");
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		assertEquals(dm.widthPixels, info.screen_width);
		assertEquals(dm.heightPixels, info.screen_height);
		assertEquals(32, info.bpp);
		assertEquals(Bitmap.Config.ARGB_8888, info.config);
	}

	@Test
	public void engineStartsAnActivity() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		call("deStartActivity", from(Intent.class, intent));
		// assertSame shows the Intent reaches startActivity as the same object.
		assertSame(intent, shadowOf(activity).getNextStartedActivity());
	}
}
