/*
 * Carries out remote-control requests on an Android TV device and wraps each outcome in
 * BboxApiProto response messages. Local actions go through system services taken from the given
 * Context: listing launchable apps, starting activities, reading and changing stream volumes,
 * showing toasts, waking the screen and sending broadcasts. callRouterApi and callStbApi forward a
 * generic HttpRequest through a router or set-top-box client. They echo the request back and turn
 * failures into typed ErrorResponse values. The functions keep no state between calls, and every
 * volume function ends by rereading all streams through buildVolumeMap, so callers get the levels
 * as they stand after the change.
 */
package fr.bmartel.bboxapi.manager

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.core.HttpException
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.result.Result
import com.google.gson.JsonSyntaxException

import fr.bmartel.bboxapi.BboxApiProto.*
import fr.bmartel.bboxapi.router.BboxApiRouter
import fr.bmartel.bboxapi.stb.BboxApiStb

import java.net.MalformedURLException
import java.net.UnknownHostException
import java.util.regex.Pattern

/**
 * Has no instance members; everything is called through the companion, as ApiUtils.name(...).
 */
class ApiUtils {

    companion object {

        /**
         * Keeps only installed packages for which the package manager returns a leanback (TV
         * launcher) intent. Each kept package becomes an AndroidApp holding its package name and
         * user-visible label.
         */
        fun buildAppList(context: Context): ArrayList<AndroidApp> {

            val pm = context.packageManager
            // Flag 0 asks for no extra metadata; only packageName and the label lookup are needed.
            val appList = pm.getInstalledApplications(0)

            val apps: ArrayList<AndroidApp> = ArrayList()

            appList
                .filter { pm.getLeanbackLaunchIntentForPackage(it.packageName) != null }
                .forEach {
                    apps.add(
                        AndroidApp.newBuilder()
                            .setPackageName(it.packageName)
                            .setAppName(pm.getApplicationLabel(it).toString())
                            .build()
                    )
                }

            // Lists of zero or one entry are returned as they are. Otherwise sortBy orders by the
            // label's natural String order, which is case-sensitive, so "Zed" sorts before
            // "apple".
            if (apps.size > 1) {
                apps.sortBy { it.appName }
            }

            return apps
        }

        /**
         * Keys are AudioType numbers, and each number is passed straight to AudioManager as the
         * stream type. Values are whole percentages of that stream's maximum.
         */
        fun buildVolumeMap(context: Context): Map<Int, Int> {

            val volumeMap = mutableMapOf<Int, Int>()

            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            AudioType.values().forEach {
                // Multiplying before dividing keeps precision, and integer division rounds down:
                // level 7 of max 15 gives 700 / 15 = 46.
                volumeMap[it.number] =
                    audio.getStreamVolume(it.number) * 100 / audio.getStreamMaxVolume(it.number)
            }

            return volumeMap
        }

        fun startApp(context: Context, appRequest: StartAppRequest): BboxApiResponse {

            // Nullable because the launcher lookup further down may replace this Intent with null.
            // An empty action string gives an Intent with an empty action.
            var appIntent: Intent? = Intent(appRequest.action)

            val pm = context.packageManager

            // Without a package name the Intent stays implicit, and only the action, data and
            // categories decide what resolves.
            if (appRequest.hasPackageName() && appRequest.packageName != "") {

                var packageName = appRequest.packageName

                if (appRequest.hasComponentName() && appRequest.componentName != "") {

                    //componentName is either in "package/class" form or a class name only

                    if (appRequest.componentName.indexOf('/') != -1) {

                        // unflattenFromString returns null for a string it cannot parse. The
                        // package name then falls back to the request's value and the component is
                        // cleared. A leading dot expands against the package: "com.foo/.Main"
                        // becomes com.foo/com.foo.Main.
                        val componentName = ComponentName.unflattenFromString(appRequest.componentName)
                        packageName = componentName?.packageName ?: packageName
                        appIntent?.component = componentName
                        appIntent?.`package` = packageName
                    } else {

                        // A bare class name is paired with the request's package, for example
                        // package "com.foo" with component "com.foo.Main".
                        appIntent?.setClassName(
                            packageName,
                            appRequest.componentName
                        )
                        appIntent?.`package` = packageName
                    }
                } else if (appRequest.hasAction() && appRequest.action != "") {

                    // An action with no component limits the implicit Intent to activities inside
                    // this package.
                    appIntent?.`package` = packageName
                } else {

                    // With neither component nor action, the package's own launch Intent replaces
                    // the one built above. The TV (leanback) entry is preferred over the normal
                    // launcher entry.
                    appIntent = pm.getLeanbackLaunchIntentForPackage(packageName)
                        ?: pm.getLaunchIntentForPackage(packageName)

                    // The package has no launchable entry at all, so the store redirect happens
                    // here, before data or categories are applied.
                    if (appIntent == null && appRequest.redirectPlaystore) {

                        val request = StartAppRequest
                            .newBuilder()
                            .setPackageName("com.android.vending")
                            .setAction(Intent.ACTION_VIEW)
                            .setData("market://details?id=" + appRequest.packageName)
                            .build()

                        return startApp(context, request)
                    }
                }
            }

            // Data and categories apply to whichever Intent was chosen, including a launcher
            // Intent from the lookup above.
            if (appRequest.hasData() && appRequest.data != "") {

                appIntent?.data = Uri.parse(appRequest.data)
            }

            if (appRequest.categoryCount > 0) {

                for (category in appRequest.categoryList) {

                    appIntent?.addCategory(category)
                }
            }

            // Starting an activity from a Context that may not be an Activity needs
            // FLAG_ACTIVITY_NEW_TASK. Plain assignment replaces any flags the Intent already
            // carried.
            appIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            if (appIntent != null) {

                // Checking resolution first means startActivity is only called when an activity
                // exists to receive the Intent.
                if (pm.resolveActivity(appIntent, 0) != null) {

                    context.startActivity(appIntent)

                    // Success is reported with modified false, as in the other action replies
                    // here.
                    return BboxApiResponse
                        .newBuilder()
                        .setStatus(
                            ActionStatus
                                .newBuilder()
                                .setSuccess(true)
                                .setModified(false)
                        )
                        .build()

                } else if (appRequest.redirectPlaystore) {

                    val request = StartAppRequest
                        .newBuilder()
                        .setPackageName("com.android.vending")
                        .setAction(Intent.ACTION_VIEW)
                        .setData("market://details?id=" + appRequest.packageName)
                        .build()

                    return startApp(context, request)
                }
            }

            // Reached when the Intent is null without a redirect, or when nothing resolves and
            // redirectPlaystore is off.
            return BboxApiResponse
                .newBuilder()
                .setError(
                    ErrorResponse
                        .newBuilder()
                        .setType(ErrorType.ACTION_FAILED)
                        .setMessage("activity not found")
                )
                .build()
        }

        /**
         * Takes a percentage, clamps it to 0..100, scales it to the stream's index range and sets
         * it with the system volume UI shown. It then returns every stream's level.
         */
        fun setVolume(context: Context, volume: Int, type: AudioType): VolumeResponse {

            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            var vol = when {
                volume < 0 -> 0
                volume > 100 -> 100
                else -> volume
            }

            // Integer scaling rounds down: 50% with max 15 gives 750 / 100 = 7, and 5% gives 75 /
            // 100 = 0.
            vol = vol * audio.getStreamMaxVolume(type.number) / 100

            // On Android N and later a scaled level of 0 is raised to 1. Any request that rounds
            // to zero, including 0%, leaves the stream at its lowest step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                if (vol == 0) {

                    vol = 1
                }
            }

            audio.setStreamVolume(type.number, vol, AudioManager.FLAG_SHOW_UI)

            return VolumeResponse
                .newBuilder()
                .putAllStreams(buildVolumeMap(context))
                .build()
        }

        /**
         * Asks AudioManager to raise the stream one step with ADJUST_RAISE, then rereads all
         * levels.
         */
        fun setVolumeUp(context: Context, type: AudioType): VolumeResponse {

            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            audio.adjustStreamVolume(type.ordinal, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)

            return VolumeResponse
                .newBuilder()
                .putAllStreams(buildVolumeMap(context))
                .build()
        }

        /**
         * On Android N and later it lowers the stream one step only while the current level is at
         * least 15%. With max 15, level 2 (13%) is left alone and level 3 (20%) drops to 2. Older
         * versions always lower.
         */
        fun setVolumeDown(context: Context, type: AudioType): VolumeResponse {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                // A missing map entry counts as 0, so no lowering happens.
                val volume = buildVolumeMap(context)[type.number] ?: 0

                if (volume >= 15) {

                    val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                    audio.adjustStreamVolume(type.ordinal, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                }
            } else {

                val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

                audio.adjustStreamVolume(type.ordinal, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
            }

            return VolumeResponse
                .newBuilder()
                .putAllStreams(buildVolumeMap(context))
                .build()
        }

        /**
         * state true mutes and false unmutes. The way it is done depends on the platform version,
         * and all levels are returned afterwards.
         */
        fun muteVolume(context: Context, type: AudioType, state: Boolean): VolumeResponse {

            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // On N and later nothing is changed and only the current levels are returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                //mute not supported yet
                return VolumeResponse.newBuilder().putAllStreams(buildVolumeMap(context)).build()

            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                // On M (API 23) the ADJUST_MUTE and ADJUST_UNMUTE adjustments are used, and the
                // change shows the volume UI.
                if (state) {

                    audio.adjustStreamVolume(type.ordinal, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI)
                } else {

                    audio.adjustStreamVolume(type.ordinal, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
                }
            } else {

                // Before M, setStreamMute toggles the mute state directly.
                audio.setStreamMute(type.ordinal, state)
            }

            return VolumeResponse
                .newBuilder()
                .putAllStreams(buildVolumeMap(context))
                .build()
        }

        /**
         * Builds and shows the toast inside handler.post, so it runs on the handler's thread. The
         * reply is built right away, so success means the toast was queued, not that it was shown.
         */
        fun displayToast(context: Context, handler: Handler, toastRequest: ToastRequest): BboxApiResponse {

            handler.post {

                // The duration enum's number is used directly as the Toast duration constant.
                val toast = Toast.makeText(context, toastRequest.message, toastRequest.duration.number)

                // The toast's view can be null, and then the colour step has no effect.
                val v = toast.view?.findViewById<TextView>(android.R.id.message)

                if (toastRequest.hasColor() && toastRequest.color != "") {

                    // matches() must cover the whole string: a '#' followed by exactly 3, 6 or 8
                    // hex digits. Any other value leaves the default text colour.
                    val colorPattern = Pattern.compile("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})")

                    val m = colorPattern.matcher(toastRequest.color)
                    if (m.matches()) {
                        val color = Color.parseColor(toastRequest.color)
                        v?.setTextColor(color)
                    }
                }

                // Gravity is built one axis at a time. For example, posX -1 and posY 100 give
                // CENTER_HORIZONTAL | TOP with offsets (0, 100).
                var gravity = Gravity.NO_GRAVITY
                var xOffset = 0
                var yOffset = 0

                // A non-negative posX pins the toast to the left edge at that x offset; otherwise
                // it is centred with x offset 0.
                if (toastRequest.hasPosX() && toastRequest.posX >= 0) {

                    gravity = gravity or Gravity.LEFT
                    xOffset = toastRequest.posX
                } else {

                    gravity = gravity or Gravity.CENTER_HORIZONTAL
                }
                // A non-negative posY measures from the top; otherwise the toast sits at the
                // bottom and keeps its own default yOffset.
                if (toastRequest.hasPosY() && toastRequest.posY >= 0) {

                    gravity = gravity or Gravity.TOP
                    yOffset = toastRequest.posY
                } else {

                    gravity = gravity or Gravity.BOTTOM
                    yOffset = toast.yOffset
                }

                toast.setGravity(gravity, xOffset, yOffset)

                toast.show()
            }

            return BboxApiResponse
                .newBuilder()
                .setStatus(ActionStatus.newBuilder().setModified(false).setSuccess(true))
                .build()
        }

        /**
         * WAKE_UP turns the screen on only when the device is not interactive, and reports
         * modified true only in that case.
         */
        @SuppressLint("InvalidWakeLockTag")
        fun setDeviceState(context: Context, state: DeviceState): BboxApiResponse {

            when (state) {

                // STANDBY takes no action and reports success false.
                DeviceState.STANDBY -> {

                    return BboxApiResponse
                        .newBuilder()
                        .setStatus(ActionStatus.newBuilder().setModified(false).setSuccess(false))
                        .build()
                }
                DeviceState.WAKE_UP -> {

                    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    // isInteractive is true while the screen is on, so an awake device gets
                    // success with modified false.
                    val isScreenOn = pm.isInteractive

                    if (isScreenOn) {
                        return BboxApiResponse
                            .newBuilder()
                            .setStatus(ActionStatus.newBuilder().setModified(false).setSuccess(true))
                            .build()
                    } else {

                        // ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, which
                        // FULL_WAKE_LOCK alone would not.
                        val wl = pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK or
                                PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG"
                        )

                        // Releasing right after acquiring keeps the screen-on effect and hands
                        // control back to the normal screen timeout.
                        wl.acquire()
                        wl.release()

                        return BboxApiResponse
                            .newBuilder()
                            .setStatus(ActionStatus.newBuilder().setModified(true).setSuccess(true))
                            .build()
                    }
                }
            }
        }

        fun shutdown(context: Context): BboxApiResponse {

            return BboxApiResponse
                .newBuilder()
                .setStatus(ActionStatus.newBuilder().setModified(false).setSuccess(false))
                .build()
        }

        fun reboot(context: Context): BboxApiResponse {

            return BboxApiResponse
                .newBuilder()
                .setStatus(ActionStatus.newBuilder().setModified(false).setSuccess(false))
                .build()
        }

        /**
         * Builds an Intent from the action, every entry of extrasMap and every flag, and targets a
         * component only if one is given. Success is returned as soon as sendBroadcast is called,
         * since it reports nothing about delivery.
         */
        fun sendBroadcastMessage(context: Context, broadcastRequest: BroadcastMessageRequest): BboxApiResponse {

            val intent = Intent()
            intent.action = broadcastRequest.action

            for (extra in broadcastRequest.extrasMap) {
                intent.putExtra(extra.key, extra.value)
            }

            for (flag in broadcastRequest.flagList) {
                // addFlags ORs each value in, so repeated or overlapping flags have no further
                // effect.
                intent.addFlags(flag)
            }

            if (broadcastRequest.hasComponentName()) {
                // If the component string cannot be parsed this sets null, and the broadcast stays
                // implicit.
                intent.component = ComponentName.unflattenFromString(broadcastRequest.componentName)
            }

            context.sendBroadcast(intent)

            return BboxApiResponse
                .newBuilder()
                .setStatus(
                    ActionStatus
                        .newBuilder()
                        .setSuccess(true)
                        .setModified(false)
                )
                .build()
        }

        /**
         * Forwards one HttpRequest through the router client and returns a RouterResponse that
         * echoes the request. Every reply includes an AuthStatus snapshot of the client's
         * attempts, authenticated flag and block state.
         */
        fun callRouterApi(bboxapi: BboxApiRouter, request: HttpRequest): RouterResponse {

            val routerResponse = RouterResponse.newBuilder().setRequest(request)

            // An authenticated request from a blocked client is refused with USER_BLOCKED, without
            // any network call. Unauthenticated requests go ahead even while blocked.
            if (request.auth && bboxapi.blocked) {

                return routerResponse
                    .setError(
                        ErrorResponse
                            .newBuilder()
                            .setType(ErrorType.USER_BLOCKED)
                            .setMessage("user is blocked, wait until " + bboxapi.blockedUntil)
                    )
                    .setAuthStatus(
                        AuthStatus
                            .newBuilder()
                            .setAttempts(bboxapi.attempts)
                            .setAuthenticated(bboxapi.authenticated)
                            .setBlocked(bboxapi.blocked)
                            .setBlockedUntil(bboxapi.blockedUntil.time)
                    ).build()
            } else {

                try {

                    // The proto method name must equal a Fuel Method name. valueOf throws
                    // IllegalArgumentException otherwise, and the catch below reports that as
                    // METHOD_NOT_SUPPORTED.
                    val routerRequest = bboxapi.manager.request(Method.valueOf(request.method.name), request.url)

                    if (request.hasBody()) {
                        routerRequest.body(request.body)
                    }

                    if (request.headersCount > 0) {
                        routerRequest.header(request.headersMap)
                    }

                    // request.auth is passed on, so the client decides whether to authenticate
                    // this call. The AuthStatus read after this line reflects any attempt it made.
                    val (_, response, result) = bboxapi.createCustomRequestSync(routerRequest, request.auth)

                    when (result) {
                        is Result.Failure -> {

                            val ex = result.getException()

                            var type = ErrorType.OTHER

                            // The first matching cause wins: unknown host, then HTTP error, then
                            // JSON syntax. Anything else stays OTHER.
                            if (ex.exception is UnknownHostException) {
                                type = ErrorType.UNKNOWN_HOST
                            } else if (ex.exception is HttpException) {
                                type = ErrorType.HTTP_ERROR
                            } else if (ex.exception is JsonSyntaxException) {
                                type = ErrorType.JSON_SYNTAX
                            }

                            routerResponse

                                .setError(
                                    ErrorResponse
                                        .newBuilder()
                                        .setMessage("router request failed")
                                        .setType(type)
                                        .setStacktrace(Utils.exceptionToString(ex))
                                )
                                .setAuthStatus(
                                    AuthStatus
                                        .newBuilder()
                                        .setAttempts(bboxapi.attempts)
                                        .setAuthenticated(bboxapi.authenticated)
                                        .setBlocked(bboxapi.blocked)
                                        .setBlockedUntil(bboxapi.blockedUntil.time)
                                )

                            // forNumber returns null for a status code HttpStatus does not define.
                            // The raw body and headers of a failed call are only attached when the
                            // code maps.
                            if (HttpStatus.forNumber(response.statusCode) != null) {

                                routerResponse.setResponse(
                                    HttpResponse
                                        .newBuilder()
                                        .setBody(String(response.data))
                                        .putAllHeaders(Utils.convertHeaders(response.headers))
                                        .setStatus(HttpStatus.forNumber(response.statusCode))
                                )
                            }

                            return routerResponse.build()
                        }
                        is Result.Success -> {

                            // The success body is used as returned, and the status is the response
                            // code mapped through HttpStatus.
                            return routerResponse.setResponse(
                                HttpResponse
                                    .newBuilder()
                                    .setBody(result.value)
                                    .putAllHeaders(Utils.convertHeaders(response.headers))
                                    .setStatus(HttpStatus.forNumber(response.statusCode))
                            )
                                .setAuthStatus(
                                    AuthStatus
                                        .newBuilder()
                                        .setAttempts(bboxapi.attempts)
                                        .setAuthenticated(bboxapi.authenticated)
                                        .setBlocked(bboxapi.blocked)
                                        .setBlockedUntil(bboxapi.blockedUntil.time)
                                )
                                .build()
                        }
                    }
                } catch (e: IllegalArgumentException) {

                    // Only an unknown method name reaches here. Other exceptions from building the
                    // request are not caught.
                    return routerResponse.setError(
                        ErrorResponse
                            .newBuilder()
                            .setType(ErrorType.METHOD_NOT_SUPPORTED)
                            .setMessage("method " + request.method + " is not supported")
                    )
                        .setAuthStatus(
                            AuthStatus
                                .newBuilder()
                                .setAttempts(bboxapi.attempts)
                                .setAuthenticated(bboxapi.authenticated)
                                .setBlocked(bboxapi.blocked)
                                .setBlockedUntil(bboxapi.blockedUntil.time)
                        ).build()
                }
            }
        }

        /**
         * Forwards one HttpRequest through the set-top-box client. Every StbResponse, errors
         * included, carries a snapshot of the selected and discovered REST and WebSocket services.
         * It differs from callRouterApi in two ways: it has no auth handling or AuthStatus, and it
         * also maps MalformedURLException.
         */
        fun callStbApi(bboxapi: BboxApiStb, request: HttpRequest): StbResponse {

            val stbResponse = StbResponse.newBuilder().setRequest(request)

            val stbServiceStatus = StbServiceStatus.newBuilder()

            if (bboxapi.restService != null) {

                // The property is read again through ?., so port -1 stands in if it is null at
                // that read.
                stbServiceStatus
                    .setSelectedRestService(
                        StbService.newBuilder()
                            .setIp(bboxapi.restService?.ip)
                            .setPort(bboxapi.restService?.port ?: -1)
                    )
            }

            // Every discovered REST service is listed, whether or not it is the selected one.
            bboxapi.restServiceList.forEach {

                stbServiceStatus
                    .addRestServices(
                        StbService.newBuilder()
                            .setIp(it.ip)
                            .setPort(it.port)
                    )
            }

            if (bboxapi.wsService != null) {

                stbServiceStatus
                    .setSelectedWsService(
                        StbService.newBuilder()
                            .setIp(bboxapi.wsService?.ip)
                            .setPort(bboxapi.wsService?.port ?: -1)
                    )
            }

            // The WebSocket list is copied the same way as the REST list.
            bboxapi.wsServiceList.forEach {

                stbServiceStatus
                    .addWsServices(
                        StbService.newBuilder()
                            .setIp(it.ip)
                            .setPort(it.port)
                    )
            }

            // Attached before any early return, so the service lists reach the caller even when no
            // box is available.
            stbResponse.setServiceStatus(stbServiceStatus)

            // A null basePath is treated as no set-top box having been found, and nothing is sent.
            if (bboxapi.manager.basePath == null) {

                return stbResponse.setError(
                    ErrorResponse
                        .newBuilder()
                        .setMessage("no bbox api stb found on network")
                        .setType(ErrorType.BBOXAPI_UNAVAILABLE)
                ).build()
            } else {

                try {

                    val stbRequest = bboxapi.manager.request(Method.valueOf(request.method.name), request.url)

                    if (request.hasBody()) {
                        stbRequest.body(request.body)
                    }

                    if (request.headersCount > 0) {
                        stbRequest.header(request.headersMap)
                    }

                    // No auth flag is passed, unlike the router path.
                    val (_, response, result) = bboxapi.createCustomRequestSync(stbRequest)

                    when (result) {
                        is Result.Failure -> {

                            val ex = result.getException()

                            var type = ErrorType.OTHER

                            if (ex.exception is UnknownHostException) {
                                type = ErrorType.UNKNOWN_HOST
                            } else if (ex.exception is HttpException) {
                                type = ErrorType.HTTP_ERROR
                            } else if (ex.exception is JsonSyntaxException) {
                                type = ErrorType.JSON_SYNTAX
                            }

                            stbResponse.setError(
                                ErrorResponse
                                    .newBuilder()
                                    .setMessage("stb request failed")
                                    .setType(type)
                                    .setStacktrace(Utils.exceptionToString(ex))
                            )

                            // As in the router path, the raw response is attached only when its
                            // status code exists in HttpStatus.
                            if (HttpStatus.forNumber(response.statusCode) != null) {

                                stbResponse.setResponse(
                                    HttpResponse
                                        .newBuilder()
                                        .setBody(String(response.data))
                                        .putAllHeaders(Utils.convertHeaders(response.headers))
                                        .setStatus(HttpStatus.forNumber(response.statusCode))
                                )
                            }

                            return stbResponse.build()
                        }
                        is Result.Success -> {

                            // The success value is turned into a String from bytes with Kotlin's
                            // default UTF-8 charset.
                            return stbResponse.setResponse(
                                HttpResponse
                                    .newBuilder()
                                    .setBody(String(result.value))
                                    .putAllHeaders(Utils.convertHeaders(response.headers))
                                    .setStatus(HttpStatus.forNumber(response.statusCode))
                            ).build()
                        }
                    }
                } catch (e: IllegalArgumentException) {

                    return stbResponse.setError(
                        ErrorResponse
                            .newBuilder()
                            .setType(ErrorType.METHOD_NOT_SUPPORTED)
                            .setMessage("method " + request.method + " is not supported")
                    ).build()
                } catch (e: MalformedURLException) {

                    // A malformed URL is reported as HTTP_ERROR, with the URL included in the
                    // message.
                    return stbResponse.setError(
                        ErrorResponse
                            .newBuilder()
                            .setType(ErrorType.HTTP_ERROR)
                            .setMessage("url malformed : " + request.url)
                    ).build()
                }
            }
        }

        /**
         * Wraps the value returned by Utils.getSpideoId in a SpideoIdResponse.
         */
        fun getSpideoId(): SpideoIdResponse {
            return SpideoIdResponse.newBuilder().setId(Utils.getSpideoId()).build()
        }
    }
}
