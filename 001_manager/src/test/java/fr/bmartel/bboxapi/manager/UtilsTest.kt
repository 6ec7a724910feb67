/*
 * Checks that Utils builds error responses for action and resource results, and that writeToOs
 * writes a message as JSON that the protobuf JSON parser reads back into an equal message.
 */
package fr.bmartel.bboxapi.manager

import com.google.protobuf.util.JsonFormat
import fr.bmartel.bboxapi.BboxApiProto.BboxApiResponse
import fr.bmartel.bboxapi.BboxApiProto.ErrorType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.io.ByteArrayOutputStream

class UtilsTest {

    @Test
    fun buildsErrorResponses() {
        val action = Utils.buildActionResponseError(ErrorType.ACTION_FAILED, "failed", "trace").action.error
        assertEquals(listOf<Any>(ErrorType.ACTION_FAILED, "failed", "trace"), listOf(action.type, action.message, action.stacktrace))
        val resource = Utils.buildResourceResponseError(ErrorType.HTTP_ERROR, "not found").resource.error
        assertEquals(ErrorType.HTTP_ERROR, resource.type)
        assertEquals("not found", resource.message)
        // Passing no stacktrace leaves the field unset, not just empty.
        assertFalse(resource.hasStacktrace())
    }

    @Test
    fun writeToOsWritesTheMessageJson() {
        val message = Utils.buildResourceResponseError(ErrorType.BAD_FORMAT, "bad")
        val os = ByteArrayOutputStream()
        Utils.writeToOs(os, message)
        val parsed = BboxApiResponse.newBuilder()
        // Parsing with JsonFormat and comparing whole messages checks that every field survives
        // the round trip.
        JsonFormat.parser().merge(os.toString("UTF-8"), parsed)
        assertEquals(message, parsed.build())
    }
}
