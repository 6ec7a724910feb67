package fr.bmartel.bboxapi.router

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import java.util.Date

/**
 * Client of the home router's REST API.
 */
class BboxApiRouter {

    companion object {
        /**
         * The router's REST API, reached by its host name on the home network.
         */
        const val DEFAULT_BASE_PATH = "http://bbox.lan/api/v1"
    }

    /**
     * Requests are made relative to its basePath, which a caller may point elsewhere.
     */
    val manager = FuelManager().apply { basePath = DEFAULT_BASE_PATH }

    /**
     * Router password used to log in.
     */
    var password = ""

    var authenticated = false

    /**
     * Refused logins since the last accepted one.
     */
    var attempts = 0

    /**
     * Until this date the router refuses any login.
     */
    var blockedUntil = Date(0)

    /**
     * The Date(0) default is in the past, so a new router is not blocked.
     */
    val blocked: Boolean
        get() = blockedUntil.after(Date())

    /**
     * Session cookie that the router set at the last login.
     */
    private var cookie = ""

    /**
     * Run the request; with auth, log in first when needed and send the session cookie, logging in
     * again once when the router answers that the session has ended.
     */
    fun createCustomRequestSync(request: Request, auth: Boolean): Triple<Request, Response, Result<String, FuelError>> {
        if (!auth) {
            // Without auth, there is no login and no cookie.
            return request.responseString()
        }
        if (!authenticated) {
            refusedLogin()?.let { return it }
        }
        val result = request.header(Headers.COOKIE, cookie).responseString()
        // Only a 401 leads to one new login and one retry. A second 401 is returned as is.
        if (result.second.statusCode != 401) {
            return result
        }
        refusedLogin()?.let { return it }
        return request.header(Headers.COOKIE, cookie).responseString()
    }

    /**
     * Log in with the password; gives the router's answer when it refuses, null when it accepts.
     */
    private fun refusedLogin(): Triple<Request, Response, Result<String, FuelError>>? {
        val login = manager.post("/login", listOf("password" to password)).responseString()
        val response = login.second
        if (login.third is Result.Success) {
            // Keeps only name=value, e.g. "SESSION=abc; Path=/" gives "SESSION=abc". A missing
            // header gives "".
            cookie = response[Headers.SET_COOKIE].firstOrNull()?.substringBefore(';') ?: ""
            authenticated = true
            attempts = 0
        } else {
            authenticated = false
            // Attempts are reset only by an accepted login.
            attempts++
            val retryAfter = response["Retry-After"].firstOrNull()?.toLongOrNull()
            // Only a 429 with a numeric Retry-After blocks, e.g. 60 gives now + 60000 ms. A 401
            // never blocks.
            if (response.statusCode == 429 && retryAfter != null) {
                blockedUntil = Date(Date().time + retryAfter * 1000)
            }
            return login
        }
        return null
    }
}
