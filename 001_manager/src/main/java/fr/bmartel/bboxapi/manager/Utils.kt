/*
 * Builds protobuf BboxApiResponse error replies, turns multi-valued header maps into HeaderItem
 * messages, renders exceptions as text and writes messages as JSON. Both response builders share
 * buildError, so text from exceptionToString can go straight into either.
 */
package fr.bmartel.bboxapi.manager

import com.google.protobuf.Message
import com.google.protobuf.util.JsonFormat

import fr.bmartel.bboxapi.BboxApiProto.ActionResponse
import fr.bmartel.bboxapi.BboxApiProto.BboxApiResponse
import fr.bmartel.bboxapi.BboxApiProto.ErrorResponse
import fr.bmartel.bboxapi.BboxApiProto.ErrorType
import fr.bmartel.bboxapi.BboxApiProto.HeaderItem
import fr.bmartel.bboxapi.BboxApiProto.ResourceResponse

import java.io.OutputStream
import java.io.PrintWriter
import java.io.StringWriter

class Utils {

    companion object {

        /**
         * Puts the error under the action branch; the resource variant below differs only in using
         * the resource branch.
         */
        fun buildActionResponseError(type: ErrorType, message: String, stacktrace: String? = null): BboxApiResponse {
            return BboxApiResponse.newBuilder()
                    .setAction(ActionResponse.newBuilder().setError(buildError(type, message, stacktrace))).build()
        }

        fun buildResourceResponseError(type: ErrorType, message: String, stacktrace: String? = null): BboxApiResponse {
            return BboxApiResponse.newBuilder()
                    .setResource(ResourceResponse.newBuilder().setError(buildError(type, message, stacktrace))).build()
        }

        /**
         * Returns the unbuilt builder so callers can nest it with setError; the stack trace is set
         * only when given, since protobuf string setters reject null.
         */
        fun buildError(type: ErrorType, message: String, stacktrace: String?): ErrorResponse.Builder {
            val error = ErrorResponse.newBuilder()
                    .setType(type)
                    .setMessage(message)
            if (stacktrace != null) {
                error.setStacktrace(stacktrace)
            }
            return error
        }

        fun convertHeaders(headers: Map<String, Collection<String>>): Map<String, HeaderItem> {
            val protoHeaders = mutableMapOf<String, HeaderItem>()
            headers.forEach {
                // Keeps every value in collection order; an empty collection gives a HeaderItem
                // with no data.
                val item = HeaderItem.newBuilder().addAllData(it.value).build()
                protoHeaders[it.key] = item
            }
            return protoHeaders
        }

        fun exceptionToString(exception: Exception): String {
            val writer = StringWriter()
            exception.printStackTrace(PrintWriter(writer))
            return writer.toString()
        }

        fun writeToOs(outputStream: OutputStream, message: Message) {
            // Writes the UTF-8 bytes of the default JsonFormat printer output, without flushing or
            // closing the stream.
            outputStream.write(JsonFormat.printer().print(message).toByteArray(charset("UTF-8")))
        }
    }
}
