/*
 * Exercises the static helpers of ApiUtils under Robolectric, reading the effect of each call from
 * the framework's package, audio, power and toast shadows as well as from the returned response.
 * Each test instance starts its own StandInServer on a free loopback port and stops it afterwards,
 * clearing the STB URL property too, so the channel and router tests make real HTTP calls and no
 * state carries over between tests.
 */
package fr.bmartel.bboxapi.manager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.media.AudioManager
import android.os.PowerManager
import android.view.Gravity
import android.widget.TextView
import fr.bmartel.bboxapi.BboxApiProto.AudioType
import fr.bmartel.bboxapi.BboxApiProto.ErrorType
import fr.bmartel.bboxapi.BboxApiProto.HttpMethod
import fr.bmartel.bboxapi.BboxApiProto.HttpRequest
import fr.bmartel.bboxapi.BboxApiProto.HttpStatus
import fr.bmartel.bboxapi.BboxApiProto.StartAppRequest
import fr.bmartel.bboxapi.BboxApiProto.ToastRequest
import fr.bmartel.bboxapi.router.BboxApiRouter
import fr.bouyguestelecom.tv.bboxapi.Bbox
import fr.bouyguestelecom.tv.bboxapi.callback.IBboxGetCurrentChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApiUtilsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0).start()

    @After
    fun stop() {
        server.stop()
        // Bbox.getInstance reads this property, so clearing it keeps the next test from finding an
        // STB.
        System.clearProperty(Bbox.STB_URL_PROPERTY)
    }

    /**
     * Registers a labelled package with one activity, pkg.Main, whose MAIN filter carries the
     * given category; the tests vary that category to see which apps are listed.
     */
    private fun install(pkg: String, label: String, category: String) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category) })
    }

    @Test
    fun buildAppListAndStartApp() {
        install("com.example.zeta", "Zeta", Intent.CATEGORY_LEANBACK_LAUNCHER)
        install("com.example.phone", "Phone", Intent.CATEGORY_LAUNCHER)
        install("com.example.alpha", "Alpha", Intent.CATEGORY_LEANBACK_LAUNCHER)
        // Only leanback-launcher apps are expected, sorted by label: Phone is left out, and Alpha
        // comes before Zeta though it was installed later.
        assertEquals(listOf("Alpha", "Zeta"), ApiUtils.buildAppList(context).map { it.appName })

        val started = ApiUtils.startApp(context, StartAppRequest.newBuilder().setPackageName("com.example.alpha").build())
        assertTrue(started.status.success)
        assertEquals("com.example.alpha.Main", shadowOf(context).nextStartedActivity.component.className)

        // A component the package does not declare fails with ACTION_FAILED, and a package that is
        // not installed gets the same message.
        val missing = ApiUtils.startApp(context, StartAppRequest.newBuilder().setPackageName("com.example.alpha")
                .setComponentName("com.example.alpha.Missing").build())
        assertEquals(ErrorType.ACTION_FAILED, missing.error.type)
        assertEquals("activity not found", missing.error.message)

        val absent = ApiUtils.startApp(context, StartAppRequest.newBuilder().setPackageName("com.example.absent").build())
        assertEquals("activity not found", absent.error.message)
    }

    @Test
    fun volume() {
        val music = AudioType.MUSIC
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Every AudioType number is expected in the map, each at volume 0 before any change.
        assertEquals(AudioType.values().associate { it.number to 0 }, ApiUtils.buildVolumeMap(context))
        assertEquals(80, ApiUtils.setVolume(context, 80, music).streamsMap[music.number])
        // 150 is expected to read back as 100, and -5 to leave the raw AudioManager index at 1
        // rather than 0.
        assertEquals(100, ApiUtils.setVolume(context, 150, music).streamsMap[music.number])
        ApiUtils.setVolume(context, -5, music)
        assertEquals(1, audio.getStreamVolume(music.number))
        // From raw index 1, one step up is expected to report 13 and the step back down 6.
        assertEquals(13, ApiUtils.setVolumeUp(context, music).streamsMap[music.number])
        assertEquals(6, ApiUtils.setVolumeDown(context, music).streamsMap[music.number])
        ApiUtils.muteVolume(context, music, true)
        assertTrue(audio.isStreamMute(music.number))
        ApiUtils.muteVolume(context, music, false)
        assertFalse(audio.isStreamMute(music.number))
    }

    @Test
    fun displayToast() {
        // The color string is expected to become red, and posX/posY to become offsets from the
        // top-left corner.
        val request = ToastRequest.newBuilder().setMessage("hello").setColor("#FF0000").setPosX(10).setPosY(20).build()
        assertTrue(ApiUtils.displayToast(context, request).status.success)
        val toast = ShadowToast.getLatestToast()
        val message = toast.view!!.findViewById<TextView>(R.id.message)
        assertEquals("hello", message.text.toString())
        assertEquals(Color.RED, message.currentTextColor)
        assertNull(message.background)
        assertEquals(Gravity.LEFT or Gravity.TOP, toast.gravity)
        assertEquals(10, toast.xOffset)
        assertEquals(20, toast.yOffset)

        ApiUtils.displayToast(context, ToastRequest.newBuilder().setMessage("centered").build())
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, ShadowToast.getLatestToast().gravity)
    }

    @Test
    fun wakeUp() {
        // The power manager starts interactive, so waking reports no change until the test makes
        // it non-interactive.
        assertFalse(ApiUtils.wakeUp(context).status.modified)
        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsInteractive(false)
        assertTrue(ApiUtils.wakeUp(context).status.modified)
        // The latest wake lock exists but is not held, so the one used to wake the device was
        // released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun getTvChannel() {
        // Bbox.getCurrentChannel answers from a new thread, so the listener hands the channel over
        // through a CompletableFuture that the test waits on.
        val listener = object : IBboxGetCurrentChannel {
            val channel = CompletableFuture<String>()
            override fun onResponse(channel: String) {
                this.channel.complete(channel)
            }

            override fun onFailure(code: Int) {
                channel.completeExceptionally(IllegalStateException("code $code"))
            }
        }
        assertFalse(ApiUtils.getTvChannel(listener))
        System.setProperty(Bbox.STB_URL_PROPERTY, server.url("/api/v0"))
        assertTrue(ApiUtils.getTvChannel(listener))
        // onFailure completes the future exceptionally, so an error code fails this wait instead
        // of running into the ten-second limit.
        assertEquals("{\"name\":\"News\",\"number\":1}", listener.channel.get(10, TimeUnit.SECONDS))
    }

    @Test
    fun callRouterApi() {
        // The basePath sends BboxApiRouter's login to /router/login on the server, while each
        // request below carries its full URL.
        val router = BboxApiRouter().apply { manager.basePath = server.url("/router"); password = StandInServer.ROUTER_PASSWORD }
        fun call(method: HttpMethod, path: String, auth: Boolean = false) = ApiUtils.callRouterApi(router,
                HttpRequest.newBuilder().setMethod(method).setUrl(server.url("/router$path")).setAuth(auth).build())

        for (method in listOf(HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.DELETE, HttpMethod.HEAD, HttpMethod.PATCH)) {
            val response = call(method, "/device").response
            assertEquals(HttpStatus.OK, response.status)
            // StandInServer sends no body for HEAD, so only the other methods are checked for
            // their echoed name.
            assertTrue(method == HttpMethod.HEAD || response.body.contains("\"method\":\"$method\""))
        }
        // Without auth no login is made and no cookie is sent, so the hosts path answers 401.
        val refused = call(HttpMethod.GET, "/hosts")
        assertEquals(ErrorType.HTTP_ERROR, refused.error.type)
        assertEquals(HttpStatus.UNAUTHORIZED, refused.response.status)

        // With auth, BboxApiRouter logs in first, keeps the SESSION cookie up to its first ';' and
        // sends it back.
        val private = call(HttpMethod.GET, "/hosts", true)
        assertEquals(HttpStatus.OK, private.response.status)
        assertTrue(private.authStatus.authenticated)

        assertEquals(ErrorType.METHOD_NOT_SUPPORTED, call(HttpMethod.OPTIONS, "/device").error.type)

        // A blockedUntil a minute ahead makes router.blocked true, and even the right password is
        // expected to give USER_BLOCKED.
        router.blockedUntil = Date(System.currentTimeMillis() + 60_000)
        val blocked = call(HttpMethod.GET, "/hosts", true)
        assertEquals(ErrorType.USER_BLOCKED, blocked.error.type)
        assertTrue(blocked.authStatus.blocked)
    }
}
