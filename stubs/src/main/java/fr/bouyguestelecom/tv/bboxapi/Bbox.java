/*
 * Replacement of the TV box library (outside code that can't be had here): the STB found on the
 * network. The system property bboxapi.stb.url, the STB REST API's base URL, stands for the
 * discovery.
 */
package fr.bouyguestelecom.tv.bboxapi;

import fr.bouyguestelecom.tv.bboxapi.callback.IBboxGetCurrentChannel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Bbox {

	public static final String STB_URL_PROPERTY = "bboxapi.stb.url";

	private final String url;

	private Bbox(String url) {
		this.url = url;
	}

	/**
	 * The STB found on the network, or null when there is none. The setting is read at once, so
	 * there is nothing to wait for.
	 */
	public static Bbox getInstance(boolean wait) {
		String url = System.getProperty(STB_URL_PROPERTY);
		return url == null ? null : new Bbox(url);
	}

	/** Asks the STB for its current channel off the calling thread. */
	public void getCurrentChannel(IBboxGetCurrentChannel listener) {
		new Thread(() -> {
			int code = -1;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url + "/media").openConnection();
				code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					try (InputStream in = connection.getInputStream()) {
						listener.onResponse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					}
					return;
				}
			} catch (IOException e) {
				// the STB could not be reached: code stays -1
			}
			listener.onFailure(code);
		}).start();
	}
}
