package fr.bmartel.bboxapi.util;

import fr.bmartel.bboxapi.model.HttpStatus;

/**
 * Bbox api utils class
 * 
 * 
 */
public class RouterApiUtils {
	
	/**
	 * get httpstatus according integer http status
	 * 
	 * @param status
	 * 			http status integer value
	 * @return
	 * 			{@link HttpStatus} enum
	 */
	public static HttpStatus gethttpStatus (final int status) {
		
		switch (status) {
		
		case 200:
			return HttpStatus.OK;
			
		case 201:
			return HttpStatus.CREATED;
		
		case 401:
			return HttpStatus.UNAUTHORIZED;
			
		case 403:
			return HttpStatus.FORBIDDEN;
			
		case 404:
			return HttpStatus.NOT_FOUND;
			
		case 429:
			return HttpStatus.TOO_MANY_REQUEST;
			
		// Every other code, including other 2xx such as 204 and all 5xx, maps to UNKNOWN instead
		// of throwing.
		default:
			return HttpStatus.UNKNOWN;
		}
	}
}
