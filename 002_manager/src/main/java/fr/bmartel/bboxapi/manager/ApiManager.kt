/*
 * Turns a JSON request from a remote server into a protobuf BboxApiRequest, runs the single action
 * it carries, and wraps the result in a BboxApiResponse. Device actions such as volume, toast,
 * reboot or starting apps go through ApiUtils with the stored Context. Router and STB REST calls
 * go through the two API clients this manager holds. Every reply passes through
 * Utils.buildResponseMessage with the server's sent-at timestamp and, for most actions, the
 * milliseconds spent handling it. JSON that cannot be parsed produces a BAD_FORMAT error response
 * rather than an exception.
 */
package fr.bmartel.bboxapi.manager

import android.content.Context
import android.os.Handler

import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.util.JsonFormat

import fr.bmartel.bboxapi.BboxApiProto
import fr.bmartel.bboxapi.router.BboxApiRouter
import fr.bmartel.bboxapi.stb.BboxApiStb

import java.util.Date

/**
 * The context and handler are kept for later requests; appId and appSecret are used only to build
 * the STB client below, so changing them later has no effect on it.
 */
class ApiManager(private val context: Context,
                 appId: String,
                 appSecret: String,
                 private val handler: Handler) {

    /**
     * Router API instance
     */
    val bboxApiRouter: BboxApiRouter = BboxApiRouter()

    /**
     * STB API instance
     */
    val bboxApiStb: BboxApiStb = BboxApiStb(appId, appSecret)

    /**
     * Handles one request synchronously and returns its response, or null when the request's ff
     * flag is set. Only InvalidProtocolBufferException is caught here; any other exception thrown
     * by ApiUtils or the API clients reaches the caller.
     */
    fun process(json: String): BboxApiProto.BboxApiResponse? {

        try {

            var response: BboxApiProto.BboxApiResponse

            // The builder starts empty and the JSON is merged into it, so fields missing from the
            // JSON keep their protobuf defaults; unknown JSON fields are skipped instead of
            // failing the parse.
            val builder = BboxApiProto.BboxApiRequest.newBuilder()

            //parse json request from remote server
            JsonFormat.parser().ignoringUnknownFields().merge(json, builder)

            //build Bboxapi request object
            val busRequest = builder.build()

            // Taken after parsing, so the elapsed times computed below cover only the action
            // itself, not JSON decoding.
            val timeAtReceived = Date().time

            // Branches are tested top to bottom and only the first whose has...() check is true
            // runs. If a request set, say, both ping and reboot, only the ping would be answered.
            when {

            /**
             * PING
             */
                busRequest.hasPing() -> {

                    // Ping does no work, so it reports 0 ms elapsed instead of measuring.
                    val requestTimestamp = busRequest.timing.serverSentAt

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder()
                            .setPing(BboxApiProto.PingResponse.newBuilder())

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, 0).build()
                }

            /**
             * START APPLICATIONS
             */
                busRequest.hasStartApp() -> {

                    // The ApiUtils result is used as the prototype for the response builder, so
                    // its fields are copied into the reply before the timing is added.
                    val startAppResponse = ApiUtils.startApp(context, busRequest.startApp)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    // Elapsed time is wall-clock milliseconds: received at 1000 and finished at
                    // 1250 gives 250.
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder(startAppResponse)

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

                // Unlike most other actions, a broadcast is reported with 0 ms elapsed even though
                // ApiUtils does work before replying.
                busRequest.hasBroadcastMessage() -> {

                    val broadcastMessageResponse = ApiUtils.sendBroadcastMessage(context, busRequest.broadcastMessage)

                    val requestTimestamp = busRequest.timing.serverSentAt

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder(broadcastMessageResponse)

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, 0).build()
                }

            /**
             *  VOLUME RELATED METHODS
             */
                busRequest.hasSetVolume() -> {

                    //set volume
                    val volume = busRequest.setVolume.value

                    // The type selects the stream that the value applies to; both are passed
                    // through to ApiUtils unchanged.
                    val type = busRequest.setVolume.type

                    val volumeResponse = ApiUtils.setVolume(context, volume, type)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    // The volume result is copied into a fresh VolumeResponse builder and placed
                    // in the volume field, the same shape used by volume up, volume down, mute and
                    // get volume.
                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setVolume(BboxApiProto.VolumeResponse.newBuilder(volumeResponse))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

                busRequest.hasVolumeUp() -> {

                    val type = busRequest.volumeUp.type

                    val volumeResponse = ApiUtils.setVolumeUp(context, type)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setVolume(BboxApiProto.VolumeResponse.newBuilder(volumeResponse))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

                busRequest.hasVolumeDown() -> {

                    val type = busRequest.volumeDown.type

                    val volumeResponse = ApiUtils.setVolumeDown(context, type)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setVolume(BboxApiProto.VolumeResponse.newBuilder(volumeResponse))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

                busRequest.hasDisplayToast() -> {

                    // This is the only action that receives the Handler given to the constructor.
                    val displayToastResponse = ApiUtils.displayToast(context, handler, busRequest.displayToast)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder(displayToastResponse)

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

                busRequest.hasMute() -> {

                    val type = busRequest.mute.type

                    val state = busRequest.mute.state

                    val muteVolumeResponse = ApiUtils.muteVolume(context, type, state)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setVolume(BboxApiProto.VolumeResponse.newBuilder(muteVolumeResponse))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

            /**
             * DEVICE STATE ACTIONS
             */
                busRequest.hasDeviceState() -> {

                    // The requested state goes to ApiUtils unchanged, and its returned message
                    // becomes the base of the reply.
                    val state = busRequest.deviceState.state

                    val deviceAction = ApiUtils.setDeviceState(context, state)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder(deviceAction)

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

            /**
             * OTHER METHODS
             */
                busRequest.hasShutdown() -> {

                    // Shutdown and reboot build their reply after ApiUtils returns, so whether a
                    // response is produced depends on that call returning.
                    val action = ApiUtils.shutdown(context)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder(action)

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

                busRequest.hasReboot() -> {

                    val action = ApiUtils.reboot(context)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder(action)

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

                busRequest.hasGetSpideoId() -> {

                    // Needs neither the Context nor request fields; its result is copied into the
                    // spideo field.
                    val spideoId = ApiUtils.getSpideoId()

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setSpideo(BboxApiProto.SpideoIdResponse.newBuilder(spideoId))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

            /**
             * REST API CALL (Router / STB)
             */
                busRequest.hasRouterApi() -> {

                    // Uses the router client created with this manager, so every router request
                    // shares the same instance.
                    val apiRouter = ApiUtils.callRouterApi(bboxApiRouter, busRequest.routerApi)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setRouter(BboxApiProto.RouterResponse.newBuilder(apiRouter))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

                busRequest.hasStbApi() -> {

                    // Uses the STB client built from the constructor's appId and appSecret.
                    val apiStb = ApiUtils.callStbApi(bboxApiStb, busRequest.stbApi)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setStb(BboxApiProto.StbResponse.newBuilder(apiStb))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

            /**
             * GET PACKAGES LIST
             */
                busRequest.hasListApp() -> {

                    // The app list is copied into the repeated app field with addAllApp, so an
                    // empty list gives a response with no apps.
                    val resp = ApiUtils.buildAppList(context)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setListApp(BboxApiProto.ListAppResponse.newBuilder().addAllApp(resp))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

            /**
             * GET VOLUME
             */
                busRequest.hasGetVolume() -> {

                    // Each map entry is added to the streams map field; entries with the same key
                    // keep the last value.
                    val resp = ApiUtils.buildVolumeMap(context)

                    val requestTimestamp = busRequest.timing.serverSentAt
                    val timeElapsed = Date().time - timeAtReceived

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setVolume(BboxApiProto.VolumeResponse.newBuilder().putAllStreams(resp))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, timeElapsed).build()
                }

            /**
             * NOT SUPPORTED
             */
                else -> {

                    // Reached when the parsed request carries none of the actions above, for
                    // example an empty JSON object. The error still carries the request's sent-at
                    // time, with 0 ms elapsed.
                    val requestTimestamp = busRequest.timing.serverSentAt

                    val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setError(Utils.buildErrorResponse(BboxApiProto.ErrorType.BAD_FORMAT, "bad format - invalid action"))

                    response = Utils.buildResponseMessage(responseBuilder, requestTimestamp, 0).build()
                }
            }

            // This is checked only after the when block, so the action has already run, with its
            // side effects, before null is returned instead of the response.
            if (busRequest.ff) {
                return null
            }

            return response

        } catch (exc: InvalidProtocolBufferException) {

            //Malformed request received

            val responseBuilder = BboxApiProto.BboxApiResponse.newBuilder().setError(Utils.buildErrorResponse(BboxApiProto.ErrorType.BAD_FORMAT, "bad format - invalid action"))

            // The request could not be read, so no sent-at time is known and both timing values
            // are 0.
            return Utils.buildResponseMessage(responseBuilder, 0, 0).build()
        }
    }
}
