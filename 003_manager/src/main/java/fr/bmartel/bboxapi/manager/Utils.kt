/*
 * Builds BboxApiProto messages from manager-side data: error responses with an optional stack
 * trace, timing attached to a response builder, and header maps turned into HeaderItem entries.
 * buildErrorResponse goes through the private buildError, and exceptionToString makes the text
 * that can be passed as its stacktrace. No state is kept between calls, so the helpers can be
 * called in any order.
 */
package fr.bmartel.bboxapi.manager

import fr.bmartel.bboxapi.BboxApiProto.BboxApiResponse
import fr.bmartel.bboxapi.BboxApiProto.ErrorResponse
import fr.bmartel.bboxapi.BboxApiProto.ErrorType
import fr.bmartel.bboxapi.BboxApiProto.HeaderItem
import fr.bmartel.bboxapi.BboxApiProto.Timing
import java.io.PrintWriter
import java.io.StringWriter

class Utils {

    companion object {

        /**
         * System property of the box that holds its Spideo id.
         */
        const val SPIDEO_ID_PROPERTY = "persist.sys.spideo.id"

        /**
         * The box's Spideo id, read through android.os.SystemProperties (not in the public SDK);
         * empty when the property is unset or the class is missing.
         */
        fun getSpideoId(): String {
            return try {
                // SystemProperties.get is static, so invoke gets a null receiver; the second
                // argument is the default returned when the property is unset.
                Class.forName("android.os.SystemProperties")
                        .getMethod("get", String::class.java, String::class.java)
                        .invoke(null, SPIDEO_ID_PROPERTY, "") as String
            } catch (e: ReflectiveOperationException) {
                ""
            }
        }

        fun buildErrorResponse(type: ErrorType,
                               message: String,
                               stacktrace: String? = null): ErrorResponse {
            return buildError(type, message, stacktrace).build()
        }

        /**
         * Returns the same builder it was given, so callers can keep chaining before build().
         */
        fun buildResponseMessage(builder: BboxApiResponse.Builder, serverSentAt : Long, executionTime: Long) : BboxApiResponse.Builder
               = builder.setTiming(Timing.newBuilder()
               .setClientExecutionTime(executionTime)
               .apply {
                   // A serverSentAt of zero or below leaves the field unset, so a call with 0
                   // records only the client execution time.
                   if (serverSentAt > 0) {
                       setServerSentAt(serverSentAt)
                   }
               })

        private fun buildError(type: ErrorType,
                      message: String,
                      stacktrace: String?): ErrorResponse.Builder {
            return ErrorResponse.newBuilder()
                    .setType(type)
                    .setMessage(message)
                    .apply {
                        // Protobuf setters reject null, so a missing trace leaves the field unset
                        // instead.
                        if (stacktrace != null) {
                            setStacktrace(stacktrace)
                        }
                    }
       }

        fun convertHeaders(headers: Map<String, Collection<String>>) : Map< String, HeaderItem>{
            val protoHeaders = mutableMapOf<String, HeaderItem>()
            // Each header name maps to one HeaderItem holding all of its values in iteration
            // order; an empty collection gives an empty item.
            headers.forEach { (key, value) ->
                protoHeaders[key] = HeaderItem.newBuilder().addAllData(value).build()
            }
            return protoHeaders
        }

        fun exceptionToString(exception: Exception): String {
            val writer = StringWriter()
            // The whole trace, including causes, is written into the in-memory StringWriter.
            exception.printStackTrace(PrintWriter(writer))
            return writer.toString()
        }

    }


}
