/*
 * Makes blocking HTTP fetches, one returning the response body as text and one decoding an image.
 * Neither method throws: each logs the failure and returns a fallback, an empty string or null, so
 * callers must check the result.
 */
package com.tordatia.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebServiceManager
{
	public String sendGetRequest(String address)
	{
		// Stays an empty string when any step below fails, such as an invalid URI or a network
		// error.
		String result = "";

		//  Create a new HttpClient and GET Header
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet();

			URI uri = new URI(address);
			get.setURI(uri);

			HttpResponse httpResponse = Instrumentation.execute(client, get);
			// The body is read without checking the status code, so an error page is returned as
			// text like any other response.
			result = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			Log.e(address, "Unable to etablish connection: " + e.getMessage(), e);
		}

		return result;
	}

	public Bitmap getBitmap(String url)
	{
		try {
			URL imageUrl = new URL(url);
			InputStream stream = imageUrl.openStream();
			// BitmapFactory.decodeStream returns null when the data is not a decodable image, so
			// null can also come back without an exception.
			try {
				return BitmapFactory.decodeStream(stream);
			} finally {
				// Runs even when decoding throws, so the connection's stream is always closed.
				stream.close();
			}
		} catch (MalformedURLException e) {
			Log.e(url, "MalformedURLException: " + e.getMessage(), e);
		} catch (IOException e) {
			Log.e(url, "IOException: " + e.getMessage(), e);
		}

		// Reached only after one of the logged exceptions above.
		return null;
	}
}
