/*
 * Fetches a page of video-on-demand entries from the set-top box API synchronously and decodes the
 * JSON reply into a list of Vod with Gson. The request is built first, the cloud token is renewed
 * when expired, and then the current token is attached as a header before the call runs.
 */
package fr.bmartel.bboxapi.stb.android.model

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import fr.bmartel.bboxapi.stb.BboxApiStb
import fr.bmartel.bboxapi.stb.Environment
import fr.bmartel.bboxapi.stb.model.ParentalGuidance
import fr.bmartel.bboxapi.stb.model.VodMode
import java.io.Reader
import java.util.Date

/**
 * Android specific Stb environment.
 *
 */
class AndroidEnvironment : Environment {

    /**
     * Get Video on demand list by executing query synchronously.
     */
    fun BboxApiStb.getAVodSync(page: Int = 1,
                              limit: Int = 500,
                              parentalGuidance: ParentalGuidance = ParentalGuidance.MINUS_16,
                              mode: VodMode = VodMode.SIMPLE,
                              query: String? = null): Triple<Request, Response, Result<List<Vod>, FuelError>> {

        val request = buildVodRequest(page, limit, parentalGuidance, mode, query)
        // Compares the expiry against the current epoch milliseconds, so that the refresh happens
        // before the header below reads the token.
        if (tokenValidity < Date().time) {
            getTokenCloudAndExecuteSync()
        }
        return request
                // add headers
                .header(mapOf("x-token" to token))
                /* Synchronously execute request */
                .responseObject(object : ResponseDeserializable<List<Vod>> {
                    override fun deserialize(reader: Reader): List<Vod>? {
                        // The anonymous TypeToken subclass keeps the List<Vod> element type, which
                        // erasure would otherwise drop.
                        return Gson().fromJson(reader, object : com.google.gson.reflect.TypeToken<List<Vod>>() {}.type)
                    }
                })
    }
}
