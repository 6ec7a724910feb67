package fr.bmartel.bboxapi.stb

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import fr.bmartel.bboxapi.stb.model.ParentalGuidance
import fr.bmartel.bboxapi.stb.model.StbService
import fr.bmartel.bboxapi.stb.model.VodMode

/**
 * Client of the STB's REST API and of the TV cloud API.
 */
class BboxApiStb(val appId: String, val appSecret: String) {

    companion object {
        const val DEFAULT_CLOUD_BASE_PATH = "https://api.bbox.fr/v1"
    }

    /**
     * Requests to the chosen STB's REST API; basePath is null until an STB is chosen.
     */
    val manager = FuelManager()

    /**
     * The STB REST API in use: choosing one points manager at it.
     */
    var restService: StbService? = null
        set(value) {
            field = value
            manager.basePath = value?.let { "http://${it.ip}:${it.port}/api/v0" }
        }

    val restServiceList = mutableListOf<StbService>()

    var wsService: StbService? = null

    val wsServiceList = mutableListOf<StbService>()

    /**
     * Base URL of the TV cloud API.
     */
    var cloudBasePath = DEFAULT_CLOUD_BASE_PATH

    /**
     * Token of the TV cloud API.
     */
    var token = ""

    /**
     * End of the token's validity, in epoch milliseconds.
     */
    var tokenValidity = 0L

    /**
     * The request runs as given; no cloud token is added.
     */
    fun createCustomRequestSync(request: Request): Triple<Request, Response, Result<ByteArray, FuelError>> {
        return request.response()
    }

    /**
     * Ask the TV cloud for a token with appId and appSecret, and keep it with its validity.
     */
    fun getTokenCloudAndExecuteSync(): Triple<Request, Response, Result<ByteArray, FuelError>> {
        // The token comes back in the x-token and x-token-validity headers, not in the body.
        val result = Fuel.post("$cloudBasePath/security/token", listOf("appId" to appId, "appSecret" to appSecret)).response()
        // On failure, the previous token and validity are kept.
        if (result.third is Result.Success) {
            token = result.second["x-token"].firstOrNull() ?: ""
            // A missing or non-numeric validity gives 0, which makes the token read as already
            // expired.
            tokenValidity = result.second["x-token-validity"].firstOrNull()?.toLongOrNull() ?: 0L
        }
        return result
    }

    /**
     * The TV cloud's request for a page of the VOD catalogue.
     */
    fun buildVodRequest(page: Int, limit: Int, parentalGuidance: ParentalGuidance, mode: VodMode, query: String?): Request {
        val parameters = mutableListOf<Pair<String, Any?>>("page" to page, "limit" to limit,
                "parentalGuidance" to parentalGuidance.name, "mode" to mode.name)
        // The query parameter is left out entirely when null.
        if (query != null) {
            parameters.add("query" to query)
        }
        return Fuel.get("$cloudBasePath/media/vod", parameters)
    }
}
