package com.vellaro.androidframework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's launcher and for the GL thread's drawing, which Robolectric has not: it
 * launches the manifest's launcher activity, gives the view's renderer its surface once, then
 * draws one frame after each line of standard input: down X Y, move X Y, up X Y, key CODE,
 * rotate, pause, resume.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
	}

	/** Launches the activity as Android does from the manifest's launcher entry. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controller.windowFocusChanged(true);
		Activity activity = controller.get();
		GLSurfaceView.Renderer renderer = renderer(activity);
		onGlThread(activity, () -> {
			// The renderer gets null GL10 and EGLConfig here, where Android's GL thread passes
			// real ones, and the surface is created only this once.
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, activity.getWindow().getDecorView().getWidth(),
					activity.getWindow().getDecorView().getHeight());
		});
		return controller;
	}

	public static GLSurfaceView view(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (GLSurfaceView) content.getChildAt(0);
	}

	public static GLSurfaceView.Renderer renderer(Activity activity) {
		return ReflectionHelpers.getField(view(activity), "mRenderer");
	}

	/** Runs work on the view's GL thread after what is queued there, then the main thread's. */
	public static void onGlThread(Activity activity, Runnable work) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		view(activity).queueEvent(() -> {
			try {
				work.run();
			} finally {
				done.countDown();
			}
		});
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A key pressed and released. */
	public static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	public static void frame(Activity activity) throws Exception {
		GLSurfaceView.Renderer renderer = renderer(activity);
		// A frame is drawn only when this is called, with a null GL10, whereas a GLSurfaceView in
		// its default continuous mode keeps drawing on its own.
		onGlThread(activity, () -> renderer.onDrawFrame(null));
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<? extends Activity> controller = launch();
		Activity activity = controller.get();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		boolean paused = false;
		long downTime = SystemClock.uptimeMillis();
		for (String line; !activity.isFinishing() && (line = input.readLine()) != null;) {
			String[] word = line.trim().split("\\s+");
			try {
				switch (word[0] + word.length) {
				case "down3":
					downTime = SystemClock.uptimeMillis(); // a new gesture, then on as move and up
				case "move3":
				case "up3":
					int action = word[0].equals("down") ? MotionEvent.ACTION_DOWN
							: word[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
					activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
							Float.parseFloat(word[1]), Float.parseFloat(word[2]), 0));
					break;
				case "key2":
					key(activity, Integer.parseInt(word[1]));
					break;
				case "rotate1":
					boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
					RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
					controller.configurationChange();
					break;
				case "pause1":
					controller.pause().windowFocusChanged(false).stop();
					paused = true;
					break;
				case "resume1":
					controller.restart().resume().windowFocusChanged(true);
					paused = false;
					break;
				default:
					throw new IllegalArgumentException("unknown");
				}
			} catch (IllegalArgumentException e) {
				System.out.println("Cannot read line, skipped: " + line);
				continue;
			}
			shadowOf(Looper.getMainLooper()).idle();
			frame(activity);
		}
		System.out.println(activity.isFinishing() ? "The activity finished." : "Input ended.");
		(paused ? controller : controller.pause()).stop().destroy();
	}
}
