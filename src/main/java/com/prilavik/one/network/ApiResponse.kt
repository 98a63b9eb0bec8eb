/*
 * Holds the result types of ApiClient calls. The base class keeps the raw OkHttp response and a
 * typed body. Each subclass fixes the body type for one outcome, and callers check the subclass
 * together with the status code.
 */
package com.prilavik.one.network

import okhttp3.Response
import org.json.JSONObject

/**
 * The outcome of one [ApiClient] call. The subclasses tell what came back: [JsonResponse],
 * [SuccessResponse], [UploadResult] or [ApiTimeout]; a plain ApiResponse is a body of another kind
 * or a call that failed before any answer.
 *
 * @param T the type of the parsed body
 */
open class ApiResponse<T>(private val response: Response?, val data: T?) {

    /** The HTTP response (its body already read and closed); null when no answer came. */
    fun response(): Response? = response

    /**
     * Example: "JsonResponse(200 OK)". With no answer, as for ApiTimeout, it shows "no response"
     * and an empty message.
     */
    override fun toString(): String = "${javaClass.simpleName}(${response?.code() ?: "no response"} ${response?.message() ?: ""})"
}

/** A JSON object body, whatever the status. */
class JsonResponse(response: Response, json: JSONObject) : ApiResponse<JSONObject>(response, json) {
    /** The parsed body. */
    val json: JSONObject = json
}

/** An answer with an empty body. */
class SuccessResponse(response: Response) : ApiResponse<Unit>(response, Unit)

/** A successful upload; [url] is where the server stored the file. */
class UploadResult(response: Response, val url: String?) : ApiResponse<String>(response, url)

/** The server did not answer in time. */
class ApiTimeout : ApiResponse<Nothing>(null, null)
