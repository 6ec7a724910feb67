/*
 * Turns protobuf requests into Android system actions (launching apps, volume, toasts, waking the
 * screen) and router HTTP calls, then wraps each outcome in a protobuf response. The methods keep
 * no state of their own. Each one gets system services from the Context it is given. Every volume
 * method changes a stream first and then calls buildVolumeMap, so the reply always lists every
 * AudioType as a percentage. callRouterApi picks a Fuel request for the method and passes it to
 * BboxApiRouter. It then turns the returned triple into a RouterResponse that carries a snapshot
 * of the router's auth state.
 */
package fr.bmartel.bboxapi.manager

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.HttpException
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.result.Result
import com.google.gson.JsonSyntaxException

import fr.bmartel.bboxapi.router.BboxApiRouter as BboxApi
import fr.bmartel.bboxapi.BboxApiProto.*
import fr.bouyguestelecom.tv.bboxapi.Bbox
import fr.bouyguestelecom.tv.bboxapi.callback.IBboxGetCurrentChannel

import java.net.UnknownHostException

/**
 * Every member lives in the companion object, so callers use ApiUtils.x() without creating an
 * instance.
 */
class ApiUtils {

    companion object {

        /**
         * Works in two passes: it keeps only packages with a leanback launch intent, then maps
         * them to AndroidApp using the package label. For example, with three installed packages
         * of which one has a leanback intent, the result holds one entry. If no package has a
         * leanback intent, the result is an empty list.
         */
        fun buildAppList(context: Context): ArrayList<AndroidApp> {

            val pm = context.packageManager
            val appList = pm.getInstalledApplications(0)
            val apps = ArrayList<AndroidApp>()
            val leanbackApps = ArrayList<ApplicationInfo>()
            for (app in appList) {
                val appIntent = pm.getLeanbackLaunchIntentForPackage(app.packageName)
                if (appIntent != null) {
                    leanbackApps.add(app)
                }
            }
            for (app in leanbackApps) {
                apps.add(
                        AndroidApp.newBuilder().setPackageName(app.packageName).setAppName(pm.getApplicationLabel(app).toString())
                                .build()
                )
            }
            // Sorting is by display label, not package name, and is skipped for zero or one entry
            // because the order cannot change.
            if (apps.size > 1) {
                apps.sortBy { it.appName }
            }
            return apps
        }

        /**
         * Uses each AudioType number as the Android stream id and maps it to the current level as
         * an integer percentage of that stream's maximum. For example, a level of 7 with a maximum
         * of 15 gives 700 / 15 = 46.
         */
        fun buildVolumeMap(context: Context): Map<Int, Int> {

            val volumeMap = mutableMapOf<Int, Int>()

            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            AudioType.values().forEach { type ->
                volumeMap[type.number] = audio.getStreamVolume(type.number) * 100 / audio.getStreamMaxVolume(type.number)
            }

            return volumeMap
        }

        /**
         * The Boolean only says whether a Bbox instance existed and was given the listener. The
         * channel itself goes to the listener, not to the return value.
         */
        fun getTvChannel(listener: IBboxGetCurrentChannel): Boolean {

            val bbox = Bbox.getInstance(false)

            return if (bbox != null) {
                bbox.getCurrentChannel(listener)
                true
            } else {
                false
            }
        }

        /**
         * Builds the Intent in one of three ways: from a component name, from an action limited to
         * the package, or from the package's own launch intent. It then adds data and flags and
         * checks that the Intent resolves before starting it. On success it returns success with
         * modified false. If the Intent is null or does not resolve, it returns an ACTION_FAILED
         * error.
         */
        fun startApp(context: Context, appRequest: StartAppRequest): ActionResponse {

            var appIntent: Intent? = Intent(appRequest.action)

            var launchPackage = appRequest.packageName

            val pm = context.packageManager

            if (appRequest.hasComponentName()) {

                // A '/' marks the flattened "package/class" form. For "com.a/.Main",
                // unflattenFromString gives package com.a and class com.a.Main, and the launch
                // package is switched to com.a. Without a '/', the string is taken as a class
                // inside the requested package.
                if (appRequest.componentName.indexOf('/') != -1) {

                    val component = ComponentName.unflattenFromString(appRequest.componentName)

                    // If the string cannot be parsed into a ComponentName, the requested package
                    // is kept.
                    launchPackage = component?.packageName ?: launchPackage

                    appIntent?.component = component
                    appIntent?.setPackage(launchPackage)
                } else {

                    appIntent?.setClassName(launchPackage, appRequest.componentName)
                    appIntent?.setPackage(launchPackage)
                }
            } else if (appRequest.hasAction()) {

                appIntent?.setPackage(launchPackage)
            } else {

                // This replaces the Intent built from the action, so any action is dropped here.
                // The leanback intent is preferred. If neither intent exists, appIntent becomes
                // null and the error response below is returned.
                appIntent = pm.getLeanbackLaunchIntentForPackage(launchPackage) ?: pm.getLaunchIntentForPackage(launchPackage)
            }

            if (appRequest.hasData()) {
                appIntent?.data = Uri.parse(appRequest.data)
            }

            // Assigning flags replaces any earlier flags. NEW_TASK is required to start an
            // activity from a Context that is not an Activity.
            appIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // Checking resolveActivity first turns an unknown target into an error response
            // instead of an exception from startActivity.
            if (appIntent != null && pm.resolveActivity(appIntent, 0) != null) {
                context.startActivity(appIntent)

                return ActionResponse.newBuilder().setStatus(ActionStatus.newBuilder().setSuccess(true).setModified(false)).build()
            }

            return ActionResponse.newBuilder()
                    .setError(
                            ErrorResponse.newBuilder().setType(ErrorType.ACTION_FAILED).setMessage("activity not found")
                    ).build()
        }

        /**
         * Clamps the request to the range 0 to 100 and scales it to the stream's index range with
         * integer division. For example, 50 with a maximum of 15 gives 750 / 100 = 7. The reply is
         * the full per-stream map read back after the change, not the value that was set.
         */
        fun setVolume(context: Context, volume: Int, type: AudioType): VolumeResponse {

            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            var vol = volume

            if (vol < 0) {
                vol = 0
            } else if (vol > 100) {
                vol = 100
            }

            vol = vol * audio.getStreamMaxVolume(type.number) / 100

            // minimum for android 7
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Small requests round down to zero. For example, 5 with a maximum of 15 gives 75
                // / 100 = 0, which is then raised to 1 on API 24 and later.
                vol = if (vol == 0) 1 else vol
            }

            // FLAG_SHOW_UI shows the system volume panel for the change.
            audio.setStreamVolume(type.number, vol, AudioManager.FLAG_SHOW_UI)

            return VolumeResponse.newBuilder().putAllStreams(buildVolumeMap(context)).build()
        }

        /**
         * Raises the stream by one system step rather than by a percentage, then reports all
         * streams.
         */
        fun setVolumeUp(context: Context, type: AudioType): VolumeResponse {

            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            audio.adjustStreamVolume(type.ordinal, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)

            return VolumeResponse.newBuilder().putAllStreams(buildVolumeMap(context)).build()
        }

        /**
         * Lowers the stream by one system step rather than by a percentage, then reports all
         * streams.
         */
        fun setVolumeDown(context: Context, type: AudioType): VolumeResponse {

            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            audio.adjustStreamVolume(type.ordinal, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)

            return VolumeResponse.newBuilder().putAllStreams(buildVolumeMap(context)).build()
        }

        /**
         * On API 23 and later, muting goes through adjustStreamVolume with ADJUST_MUTE or
         * ADJUST_UNMUTE. Older releases use setStreamMute. In both cases the reply is read back
         * from every stream afterwards.
         */
        fun muteVolume(context: Context, type: AudioType, state: Boolean): VolumeResponse {

            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audio.adjustStreamVolume(type.ordinal, if (state) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
            } else {
                audio.setStreamMute(type.ordinal, state)
            }

            return VolumeResponse.newBuilder().putAllStreams(buildVolumeMap(context)).build()
        }

        /**
         * Inflates R.layout.toast and writes the message into its R.id.message TextView. The color
         * string goes through Color.parseColor, which throws IllegalArgumentException for strings
         * it cannot parse. The method always reports success with modified false once show() is
         * called.
         */
        @SuppressLint("RtlHardcoded")
        fun displayToast(context: Context, toastRequest: ToastRequest): ActionResponse {

            val toast = Toast(context)

            toast.setDuration(toastRequest.duration.number)

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            toast.view = inflater.inflate(R.layout.toast, null)

            val v = toast.view.findViewById<View>(R.id.message) as TextView

            v.text = toastRequest.message

            if (toastRequest.hasColor()) {

                val color = Color.parseColor(toastRequest.color)

                v.setTextColor(color)
            }

            // Without posX, the toast is centered horizontally at offset 0. With posX, it is
            // placed from the left edge. Without posY, it keeps the toast's default bottom offset.
            // With posY, the offset counts from the top. For example, posX 100 alone gives
            // LEFT|BOTTOM at (100, default offset).
            var x = 0
            var y: Int
            var gx = Gravity.LEFT
            var gy: Int

            if (!toastRequest.hasPosX()) {
                gx = Gravity.CENTER_HORIZONTAL
            } else {
                x = toastRequest.posX
            }

            if (!toastRequest.hasPosY()) {
                y = toast.yOffset
                gy = Gravity.BOTTOM
            } else {
                y = toastRequest.posY
                gy = Gravity.TOP
            }

            toast.setGravity(gx or gy, x, y)

            toast.show()

            return ActionResponse.newBuilder()
                    .setStatus(ActionStatus.newBuilder().setModified(false).setSuccess(true)).build()
        }

        /**
         * An already interactive device returns modified false. Otherwise a full wake lock with
         * ACQUIRE_CAUSES_WAKEUP turns the screen on when it is acquired. The lock is released at
         * once and the method returns modified true.
         */
        fun wakeUp(context: Context): ActionResponse {

            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager

            if (pm.isInteractive) {
                return ActionResponse.newBuilder()
                        .setStatus(ActionStatus.newBuilder().setModified(false).setSuccess(true)).build()
            }

            val wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG")

            wakeLock.acquire()
            wakeLock.release()

            return ActionResponse.newBuilder()
                    .setStatus(ActionStatus.newBuilder().setModified(true).setSuccess(true)).build()
        }

        /**
         * Only requests with auth set are refused while the router reports the user as blocked.
         * The refusal happens before any network call and includes the current attempts and the
         * blocked-until time.
         */
        fun callRouterApi(bboxapi: BboxApi, request: HttpRequest): RouterResponse {

            val routerResponse = RouterResponse.newBuilder().setRequest(request)

            // do not send any api call if user is blocked
            if (request.auth && bboxapi.blocked) {
                return routerResponse.setError(
                        ErrorResponse.newBuilder().setType(ErrorType.USER_BLOCKED)
                                .setMessage("user is blocked, wait until ${bboxapi.blockedUntil}")
                ).setAuthStatus(
                        AuthStatus.newBuilder().setAttempts(bboxapi.attempts).setAuthenticated(bboxapi.authenticated)
                                .setBlocked(bboxapi.blocked)
                                .setBlockedUntil(bboxapi.blockedUntil.time)
                ).build()
            }

            // Each HttpMethod maps to the Fuel builder of the same name. Any other value leaves
            // req null, which produces METHOD_NOT_SUPPORTED without contacting the router.
            val req: Request?

            if (request.method == HttpMethod.GET) {
                req = Fuel.get(request.url)
            } else if (request.method == HttpMethod.POST) {
                req = Fuel.post(request.url)
            } else if (request.method == HttpMethod.PUT) {
                req = Fuel.put(request.url)
            } else if (request.method == HttpMethod.DELETE) {
                req = Fuel.delete(request.url)
            } else if (request.method == HttpMethod.HEAD) {
                req = Fuel.head(request.url)
            } else if (request.method == HttpMethod.PATCH) {
                req = Fuel.patch(request.url)
            } else {
                req = null
            }

            if (req == null) {
                return routerResponse.setError(
                        ErrorResponse.newBuilder().setType(ErrorType.METHOD_NOT_SUPPORTED)
                                .setMessage("method ${request.method} is not supported")
                ).setAuthStatus(
                        AuthStatus.newBuilder().setAttempts(bboxapi.attempts).setAuthenticated(bboxapi.authenticated)
                                .setBlocked(bboxapi.blocked)
                                .setBlockedUntil(bboxapi.blockedUntil.time)
                ).build()
            }

            // The rest of the method reads value.second as the HTTP response and value.third as
            // the Result. The auth status attached to every reply below is read only after this
            // call returns.
            val value = bboxapi.createCustomRequestSync(req, request.auth)

            // In both branches the error or body is returned together with a snapshot of the
            // router's auth fields.
            return when (value.third) {
                is Result.Failure -> {
                    val ex = (value.third as Result.Failure).error

                    var type = ErrorType.OTHER

                    // The cause is tested in this order, and any other exception is reported as
                    // OTHER. The stack trace of the error is always attached as text.
                    if (ex.exception is UnknownHostException) {
                        type = ErrorType.UNKNOWN_HOST
                    } else if (ex.exception is HttpException) {
                        type = ErrorType.HTTP_ERROR
                    } else if (ex.exception is JsonSyntaxException) {
                        type = ErrorType.JSON_SYNTAX
                    }

                    routerResponse.setError(
                            ErrorResponse.newBuilder().setMessage("router request failed").setType(type).setStacktrace(Utils.exceptionToString(ex))
                    ).setAuthStatus(
                            AuthStatus.newBuilder().setAttempts(bboxapi.attempts).setAuthenticated(bboxapi.authenticated)
                                    .setBlocked(bboxapi.blocked)
                                    .setBlockedUntil(bboxapi.blockedUntil.time)
                    )

                    // send response only for valid code
                    if (HttpStatus.forNumber(value.second.statusCode) != null) {
                        // Protobuf forNumber returns null for codes that have no HttpStatus entry,
                        // so in that case the error goes out without a response part.
                        routerResponse.setResponse(
                                HttpResponse.newBuilder().setBody(String(value.second.data))
                                        .putAllHeaders(Utils.convertHeaders(value.second.headers))
                                        .setStatus(HttpStatus.forNumber(value.second.statusCode))
                        )
                    }

                    routerResponse.build()
                }

                is Result.Success -> {
                    // The body is decoded with String(ByteArray), which uses the platform default
                    // charset. Headers are converted by Utils.convertHeaders.
                    routerResponse
                            .setResponse(
                                    HttpResponse.newBuilder().setBody(String(value.second.data))
                                            .putAllHeaders(Utils.convertHeaders(value.second.headers))
                                            .setStatus(HttpStatus.forNumber(value.second.statusCode))
                            )
                            .setAuthStatus(
                                    AuthStatus.newBuilder().setAttempts(bboxapi.attempts).setAuthenticated(bboxapi.authenticated)
                                            .setBlocked(bboxapi.blocked)
                                            .setBlockedUntil(bboxapi.blockedUntil.time)
                            )
                            .build()
                }
            }
        }
    }
}
