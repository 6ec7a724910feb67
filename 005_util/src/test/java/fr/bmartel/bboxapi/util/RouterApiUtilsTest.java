/*
 * Checks that gethttpStatus maps the six listed codes to their HttpStatus values and other codes,
 * success or error, to UNKNOWN.
 */
package fr.bmartel.bboxapi.util;

import static org.junit.Assert.assertEquals;

import fr.bmartel.bboxapi.model.HttpStatus;
import org.junit.Test;

public class RouterApiUtilsTest {

	@Test
	public void mapsListedCodesAndOthersToUnknown() {
		assertEquals(HttpStatus.OK, RouterApiUtils.gethttpStatus(200));
		assertEquals(HttpStatus.CREATED, RouterApiUtils.gethttpStatus(201));
		assertEquals(HttpStatus.UNAUTHORIZED, RouterApiUtils.gethttpStatus(401));
		assertEquals(HttpStatus.FORBIDDEN, RouterApiUtils.gethttpStatus(403));
		assertEquals(HttpStatus.NOT_FOUND, RouterApiUtils.gethttpStatus(404));
		assertEquals(HttpStatus.TOO_MANY_REQUEST, RouterApiUtils.gethttpStatus(429));
		// 204 is a success code but has no value of its own, so it maps to UNKNOWN like 500 and
		// 503.
		assertEquals(HttpStatus.UNKNOWN, RouterApiUtils.gethttpStatus(204));
		assertEquals(HttpStatus.UNKNOWN, RouterApiUtils.gethttpStatus(500));
		assertEquals(HttpStatus.UNKNOWN, RouterApiUtils.gethttpStatus(503));
	}
}
