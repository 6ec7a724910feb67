/*
 * Replacement of the TV box library's callback (outside code that can't be had here): what the
 * STB answers when asked for its current channel.
 */
package fr.bouyguestelecom.tv.bboxapi.callback;

public interface IBboxGetCurrentChannel {

	/** The current channel, as the STB's JSON (its name and number). */
	void onResponse(String channel);

	/** The STB's HTTP status code, or -1 when it could not be reached. */
	void onFailure(int code);
}
