/*
 * Drives ApiManager.process with JSON requests as a client sends them and checks the
 * BboxApiResponse it returns, reading side effects from Robolectric's package, audio, power, toast
 * and broadcast shadows. Each test instance starts its own StandInServer on a free loopback port,
 * so router sessions and the server's refused-login count start fresh in every test. The manager
 * gets the server's app credentials and a Handler on the main looper, and the tests that need the
 * network point its router and STB clients at the server. process can return null, as the last
 * test shows, so the helper below unwraps only where a response is expected.
 */
package fr.bmartel.bboxapi.manager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.Gravity
import android.widget.Toast
import fr.bmartel.bboxapi.BboxApiProto.BboxApiResponse
import fr.bmartel.bboxapi.BboxApiProto.ErrorType
import fr.bmartel.bboxapi.BboxApiProto.HttpStatus
import fr.bmartel.bboxapi.stb.model.StbService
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
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = StandInServer(0).start()
    private val manager = ApiManager(context, StandInServer.APP_ID, StandInServer.APP_SECRET, Handler(Looper.getMainLooper()))

    @After
    fun stop() = server.stop()

    private fun process(json: String): BboxApiResponse = manager.process(json)!!

    /**
     * Works as in ApiUtilsTest, but the filter can be given, so the store test can register a VIEW
     * activity for market: URIs.
     */
    private fun install(pkg: String, label: String, category: String, filter: IntentFilter = IntentFilter(Intent.ACTION_MAIN)) {
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, filter.apply { addCategory(category) })
    }

    /**
     * auth defaults to true, so router calls log in unless told not to.
     */
    private fun router(method: String, url: String, auth: Boolean = true) =
            process("""{"routerApi":{"method":"$method","url":"$url","auth":$auth}}""").router

    @Test
    fun ping() {
        // serverSentAt is given as a JSON string, which protobuf's JSON parser accepts for integer
        // fields, and is expected back as 1234.
        val response = process("""{"ping":{},"timing":{"serverSentAt":"1234"}}""")
        assertTrue(response.hasPing())
        assertEquals(1234, response.timing.serverSentAt)
    }

    @Test
    fun startApp() {
        install("com.example.tv", "TV", Intent.CATEGORY_LEANBACK_LAUNCHER)
        assertTrue(process("""{"startApp":{"packageName":"com.example.tv"}}""").status.success)
        assertEquals(ComponentName("com.example.tv", "com.example.tv.Main"), shadowOf(context).nextStartedActivity.component)
        // The short form with a leading dot is expected to resolve against the package to
        // com.example.tv.Main.
        assertTrue(process("""{"startApp":{"packageName":"com.example.tv","componentName":"com.example.tv/.Main","action":"android.intent.action.MAIN"}}""").status.success)
        assertEquals("com.example.tv.Main", shadowOf(context).nextStartedActivity.component.className)

        val missing = process("""{"startApp":{"packageName":"com.example.missing"}}""").error
        assertEquals(ErrorType.ACTION_FAILED, missing.type)
        assertEquals("activity not found", missing.message)

        install("com.android.vending", "Store", Intent.CATEGORY_DEFAULT, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        // A package that is not installed but asks for redirection is expected to open the store's
        // details page for it instead, through the store app installed just above.
        assertTrue(process("""{"startApp":{"packageName":"com.example.missing","redirectPlaystore":true}}""").status.success)
        val store = shadowOf(context).nextStartedActivity
        assertEquals("market://details?id=com.example.missing", store.dataString)
        assertEquals("com.android.vending", store.`package`)
    }

    @Test
    fun broadcastMessage() {
        process("""{"broadcastMessage":{"action":"com.example.ACTION","extras":{"key":"value"},"flag":[32],
            "componentName":"com.example/.Receiver"}}""")
        val intent = shadowOf(context).broadcastIntents.last()
        assertEquals("com.example.ACTION", intent.action)
        assertEquals("value", intent.getStringExtra("key"))
        // The flags are masked with 32 because the intent may carry other flags besides the
        // requested one.
        assertEquals(32, intent.flags and 32)
        assertEquals(ComponentName("com.example", "com.example.Receiver"), intent.component)
    }

    @Test
    fun volume() {
        val music = AudioManager.STREAM_MUSIC
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals((0..5).associateWith { 0 }, process("""{"getVolume":{}}""").volume.streamsMap)
        assertEquals(80, process("""{"setVolume":{"value":80,"type":"MUSIC"}}""").volume.streamsMap[music])
        // 150 is expected to read back as 100, and -5 to leave the raw AudioManager index at 1
        // rather than 0.
        assertEquals(100, process("""{"setVolume":{"value":150,"type":"MUSIC"}}""").volume.streamsMap[music])
        process("""{"setVolume":{"value":-5,"type":"MUSIC"}}""")
        assertEquals(1, audio.getStreamVolume(music))
        assertEquals(13, process("""{"volumeUp":{"type":"MUSIC"}}""").volume.streamsMap[music])
        process("""{"setVolume":{"value":20,"type":"MUSIC"}}""")
        assertEquals(13, process("""{"volumeDown":{"type":"MUSIC"}}""").volume.streamsMap[music])
        assertEquals(13, process("""{"volumeDown":{"type":"MUSIC"}}""").volume.streamsMap[music])
        assertEquals(13, process("""{"mute":{"type":"MUSIC","state":true}}""").volume.streamsMap[music])
    }

    @Test
    fun displayToast() {
        val response = process("""{"displayToast":{"message":"hello","duration":"LONG","color":"#FF0000","posX":10,"posY":20}}""")
        assertTrue(response.status.success)
        // The toast is read only after the main looper runs its queued work, such as anything
        // posted through the Handler given to the manager.
        shadowOf(Looper.getMainLooper()).idle()
        val toast = ShadowToast.getLatestToast()
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, toast.duration)
        assertEquals(Gravity.LEFT or Gravity.TOP, toast.gravity)
        assertEquals(10, toast.xOffset)
        assertEquals(20, toast.yOffset)

        process("""{"displayToast":{"message":"centered"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, ShadowToast.getLatestToast().gravity)
    }

    @Test
    fun deviceState() {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The power manager starts interactive, so waking reports no change until the test makes
        // it non-interactive.
        assertFalse(process("""{"deviceState":{"state":"WAKE_UP"}}""").status.modified)
        shadowOf(power).setIsInteractive(false)
        val wakeUp = process("""{"deviceState":{"state":"WAKE_UP"}}""").status
        assertTrue(wakeUp.success && wakeUp.modified)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        for (request in listOf("""{"deviceState":{"state":"STANDBY"}}""", """{"shutdown":{}}""", """{"reboot":{}}""")) {
            assertFalse(process(request).status.success)
        }
    }

    @Test
    fun getSpideoId() {
        // Before the property is set, the id is the empty string, protobuf's default for an unset
        // string.
        assertEquals("", process("""{"getSpideoId":{}}""").spideo.id)
        ShadowSystemProperties.override(Utils.SPIDEO_ID_PROPERTY, "spideo-42")
        assertEquals("spideo-42", process("""{"getSpideoId":{}}""").spideo.id)
    }

    @Test
    fun listApp() {
        install("com.example.zeta", "Zeta", Intent.CATEGORY_LEANBACK_LAUNCHER)
        install("com.example.phone", "Phone", Intent.CATEGORY_LAUNCHER)
        install("com.example.alpha", "Alpha", Intent.CATEGORY_LEANBACK_LAUNCHER)
        // Only leanback-launcher apps are expected, sorted by label, each paired with its package
        // name.
        val apps = process("""{"listApp":{}}""").listApp.appList
        assertEquals(listOf("Alpha" to "com.example.alpha", "Zeta" to "com.example.zeta"), apps.map { it.appName to it.packageName })
    }

    @Test
    fun routerApi() {
        // The router client's login then goes to /router/login on the server.
        manager.bboxApiRouter.manager.basePath = server.url("/router")
        manager.bboxApiRouter.password = StandInServer.ROUTER_PASSWORD
        val public = router("POST", "/device", false)
        assertEquals(HttpStatus.OK, public.response.status)
        assertTrue(public.response.body.contains("\"method\":\"POST\""))
        // The JDK HttpServer writes header names with a capital first letter and the rest in lower
        // case, so the server's Content-Type reaches the response map as Content-type.
        assertEquals("application/json", public.response.headersMap["Content-type"]!!.getData(0))
        assertFalse(public.authStatus.authenticated)

        val private = router("GET", "/hosts")
        assertEquals(HttpStatus.OK, private.response.status)
        assertTrue(private.authStatus.authenticated)

        // With its sessions cleared, the server answers 401 to the kept cookie; BboxApiRouter then
        // logs in once more and retries, which gives this 200.
        server.expireSessions()
        assertEquals(HttpStatus.OK, router("GET", "/hosts").response.status)

        assertEquals(ErrorType.METHOD_NOT_SUPPORTED, router("CONNECT", "/device").error.type)
    }

    @Test
    fun wrongPasswordCountsAttemptsUntilBlocked() {
        manager.bboxApiRouter.manager.basePath = server.url("/router")
        manager.bboxApiRouter.password = "wrong"
        // The login itself answers 401; BboxApiRouter counts the attempt and returns that login
        // answer, so the error carries 401.
        val refused = router("GET", "/hosts")
        assertEquals(ErrorType.HTTP_ERROR, refused.error.type)
        assertEquals(HttpStatus.UNAUTHORIZED, refused.response.status)
        assertEquals(1, refused.authStatus.attempts)
        assertFalse(refused.authStatus.authenticated)

        router("GET", "/hosts")
        // The server's third refused login in a row answers 429 with Retry-After 60, which
        // BboxApiRouter turns into blockedUntil = now + 60 × 1000 ms; the 50 000 ms bound leaves
        // room for a slow run.
        val tooMany = router("GET", "/hosts")
        assertEquals(HttpStatus.TOO_MANY_REQUESTS, tooMany.response.status)
        assertTrue(tooMany.authStatus.blocked)
        assertTrue(tooMany.authStatus.blockedUntil > System.currentTimeMillis() + 50_000)

        manager.bboxApiRouter.password = StandInServer.ROUTER_PASSWORD
        // attempts stays at 3: an accepted login would reset it to 0, so none was tried while
        // blocked.
        val blocked = router("GET", "/hosts")
        assertEquals(ErrorType.USER_BLOCKED, blocked.error.type)
        assertEquals(3, blocked.authStatus.attempts)
        // Requests without auth make no login, so the block does not reach them.
        assertEquals(HttpStatus.OK, router("GET", "/device", false).response.status)
    }

    @Test
    fun stbApi() {
        val request = """{"stbApi":{"method":"GET","url":"/media"}}"""
        // Before restService is chosen, the STB client's base path is null, and the call is
        // expected to fail as BBOXAPI_UNAVAILABLE.
        assertEquals(ErrorType.BBOXAPI_UNAVAILABLE, process(request).stb.error.type)

        manager.bboxApiStb.restService = StbService(server.host(), server.port())
        val stb = process(request).stb
        assertEquals(HttpStatus.OK, stb.response.status)
        assertTrue(stb.response.body.contains("\"number\":1"))
        assertEquals(server.port(), stb.serviceStatus.selectedRestService.port)

        // An unknown path gets the server's default 404, reported as HTTP_ERROR with NOT_FOUND.
        val refused = process("""{"stbApi":{"method":"GET","url":"/unknown"}}""").stb
        assertEquals(ErrorType.HTTP_ERROR, refused.error.type)
        assertEquals(HttpStatus.NOT_FOUND, refused.response.status)
    }

    @Test
    fun badFormatAndFireAndForget() {
        assertEquals(ErrorType.BAD_FORMAT, process("not json").error.type)
        // An empty object is valid JSON but names no request, so it is a bad format too.
        assertEquals(ErrorType.BAD_FORMAT, process("{}").error.type)
        // With ff set, process is expected to return no response, yet the broadcast is still sent.
        assertNull(manager.process("""{"ff":true,"broadcastMessage":{"action":"com.example.FF"}}"""))
        assertEquals("com.example.FF", shadowOf(context).broadcastIntents.last().action)
    }
}
