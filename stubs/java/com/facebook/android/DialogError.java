package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's DialogError: the sign-in screen could not be shown.
 */
public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
