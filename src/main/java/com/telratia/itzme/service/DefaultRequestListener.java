/*
 * Gives AsyncFacebookRunner's five request callbacks empty bodies. Each one receives the state
 * object that was passed with the request.
 */
package com.telratia.itzme.service;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Ignores every outcome of a Facebook request; listeners override only what they handle.
 */
public class DefaultRequestListener implements AsyncFacebookRunner.RequestListener {

	@Override
	public void onComplete(String response, Object state) {
	}

	@Override
	public void onIOException(IOException e, Object state) {
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
	}

	/**
	 * A subclass that overrides only onComplete gets no call when a request fails, so a caller
	 * that waits for an answer must override these too.
	 */
	@Override
	public void onFacebookError(FacebookError e, Object state) {
	}
}
