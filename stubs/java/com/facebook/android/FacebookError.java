package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's FacebookError: the sign-in answered with an error.
 */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
