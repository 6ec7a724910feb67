/*
 * Checks that getAVodSync, run within an AndroidEnvironment, fetches a cloud token only when it is
 * missing or expired, and passes limit and query on to the server's VOD catalogue.
 */
package fr.bmartel.bboxapi.stb.android.model

import com.github.kittinunf.result.Result
import fr.bmartel.bboxapi.stb.BboxApiStb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandInServer

class AndroidEnvironmentTest {

    private val server = StandInServer(0).start()

    private val stb = BboxApiStb(StandInServer.APP_ID, StandInServer.APP_SECRET).apply {
        cloudBasePath = server.url("/cloud")
    }

    @After
    fun stop() = server.stop()

    private fun vods(limit: Int, query: String? = null): List<Vod> {
        val result = with(AndroidEnvironment()) { stb.getAVodSync(limit = limit, query = query) }.third
        // The result's text is the failure message, so a failed call shows its error.
        assertTrue(result.toString(), result is Result.Success)
        return result.get()
    }

    @Test
    fun fetchesTokenWhenMissingOrExpiredAndFollowsLimitAndQuery() {
        assertEquals(listOf("Big Buck Bunny", "Sintel"), vods(2).map { it.title })
        val token = stb.token
        assertTrue(token.isNotEmpty())
        assertTrue(stb.tokenValidity > System.currentTimeMillis())

        // The kept token is reused, and the server's case-insensitive title match on steel leaves
        // one entry.
        assertEquals(listOf(Vod("3", "Tears of Steel")), vods(10, "steel"))
        assertEquals(token, stb.token)

        // A past validity forces a fresh token, and a limit of 10 covers the whole catalogue.
        stb.tokenValidity = System.currentTimeMillis() - 1
        assertEquals(StandInServer.VODS.size, vods(10).size)
        assertNotEquals(token, stb.token)
    }
}
