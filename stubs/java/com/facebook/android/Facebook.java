package com.facebook.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's session: no network. authorize starts the sign-in screen, and
 * the result that screen hands back (extras access_token, id and email, or error) is the session.
 */
public class Facebook {
	public static final String SIGN_IN = "com.facebook.android.SIGN_IN";
	public static final int REQUEST_CODE = 32665;

	private final String mAppId;
	private DialogListener mListener;
	private Bundle mSession = new Bundle();

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mListener = listener;
		Intent intent = new Intent(SIGN_IN).putExtra("app_id", mAppId).putExtra("permissions", permissions);
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			listener.onError(new DialogError(e.getMessage()));
		}
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || mListener == null)
			return;
		if (resultCode == Activity.RESULT_CANCELED) {
			mListener.onCancel();
		} else if (data != null && data.hasExtra("access_token")) {
			mSession = data.getExtras();
			mListener.onComplete(mSession);
		} else {
			mListener.onFacebookError(new FacebookError(data == null ? null : data.getStringExtra("error")));
		}
	}

	public String getAccessToken() {
		return mSession.getString("access_token");
	}

	/**
	 * Answers the Graph JSON text of the signed-in user; "me" is the only path served.
	 */
	public String request(String graphPath) throws MalformedURLException {
		// Unlike the Facebook SDK, whose request sends an HTTP request to the Graph API, this stub
		// builds the answer from the stored session and throws for any other path.
		if (!"me".equals(graphPath))
			throw new MalformedURLException("not served: " + graphPath);
		Map<String, String> me = new HashMap<String, String>();
		me.put("id", mSession.getString("id"));
		me.put("email", mSession.getString("email"));
		return new JSONObject(me).toString();
	}
}
