package fr.bmartel.bboxapi.model;

/**
 * Http status of a router api answer
 */
public enum HttpStatus {
	OK,
	CREATED,
	UNAUTHORIZED,
	FORBIDDEN,
	NOT_FOUND,
	/**
	 * This is 429. The name is singular, unlike the proto's TOO_MANY_REQUESTS.
	 */
	TOO_MANY_REQUEST,
	/**
	 * Any code not listed, e.g. 204 or 500.
	 */
	UNKNOWN
}
