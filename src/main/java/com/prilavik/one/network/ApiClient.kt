/*
 * Every public call goes through execute. It renews an expired token, builds the request on
 * Dispatchers.IO with the shared client and the client headers, and runs it. read then sorts the
 * body into a response subclass, and a toast is shown for a failed call that is not silent. The
 * overloads differ only in HTTP method, path building and the flags they pass on. Callers tell the
 * outcomes apart by type and by response()?.isSuccessful.
 */
package com.prilavik.one.network

import com.prilavik.one.PrilavikOne
import com.prilavik.one.R
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.common.notification.ErrorNotifier
import com.prilavik.one.helpers.TimeZoneOffsets
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.TokenStatus
import com.prilavik.one.utils.optStringOrNull
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Calls the app's server. Paths are resolved against [PrilavikOne.serverBaseUrl]; every request
 * carries the bearer token and the client headers (version, language, device type, UTC offset).
 * All calls are main-safe: the network work runs on [Dispatchers.IO].
 *
 * The answer is a [JsonResponse] for a JSON object body, a [SuccessResponse] for an empty body, an
 * [UploadResult] for a successful upload, an [ApiTimeout] when the server did not answer in time,
 * and a plain [ApiResponse] otherwise (no connection, or a body of another kind).
 */
object ApiClient {

    /** The API generation a path belongs to; both are served under the same base URL. */
    enum class RequestKind { V2, NEW }

    private val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")

    /**
     * Built on the first request and shared by every call afterwards. A connect wait over 30
     * seconds, or a read or write over 60 seconds, ends in a timeout exception.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * POSTs [body] to [path]. [isRefresh] marks the token-refresh call itself, which must not try
     * to refresh the token first; [isTask] marks a call made for a task card.
     */
    suspend fun send(path: String, body: JSONObject, isRefresh: Boolean = false, isTask: Boolean = false): ApiResponse<*> =
        execute(path, isRefresh = isRefresh) { post(jsonBody(body)) }

    /** POSTs [body] to [path]. */
    suspend fun request(path: String, body: JSONObject): ApiResponse<*> = send(path, body)

    /** GETs [path]. */
    suspend fun request(path: String, kind: RequestKind): ApiResponse<*> = get(path)

    /** Turns the subscription at [path] on (POST) or off (DELETE). */
    suspend fun request(path: String, subscribe: Boolean): ApiResponse<*> =
        execute(path) { if (subscribe) post(jsonBody(JSONObject())) else delete() }

    /** GETs [path]; [force] asks the server and any cache on the way for a fresh answer. */
    suspend fun get(path: String, force: Boolean = false): ApiResponse<*> = execute(path, force) { get() }

    /** GETs the item [id] under [path] (`path/id`). */
    suspend fun get(path: String, id: Int, force: Boolean): ApiResponse<*> = get(itemPath(path, id), force)

    /** GETs [path]. */
    suspend fun get(path: String, kind: RequestKind): ApiResponse<*> = get(path)

    /**
     * POSTs [body] to [path]. [isRefresh] and [isTask] are as in [send]; [force] asks for a fresh
     * answer; [silent] keeps a failure from being shown to the user.
     */
    suspend fun post(
        path: String,
        body: JSONObject,
        kind: RequestKind?,
        isRefresh: Boolean,
        isTask: Boolean,
        force: Boolean,
        silent: Boolean
    ): ApiResponse<*> = execute(path, force, isRefresh, silent) { post(jsonBody(body)) }

    /** POSTs [body] to [path]. */
    suspend fun post(path: String, body: JSONObject, kind: RequestKind): ApiResponse<*> = send(path, body)

    /** POSTs to the item [id] under [path] (`path/id`) with an empty JSON object. */
    suspend fun post(path: String, id: Int, force: Boolean): ApiResponse<*> =
        execute(itemPath(path, id), force) { post(jsonBody(JSONObject())) }

    /**
     * POSTs the multipart [body] to [path]. A successful answer is an [UploadResult] carrying the
     * `url` field of the JSON reply.
     */
    suspend fun upload(path: String, body: MultipartBuilder): ApiResponse<*> =
        execute(path, upload = true) { post(body.build()) }

    /** GETs the push subscriptions at [path]; [silent] keeps a failure from being shown. */
    suspend fun getSubscriptions(path: String, silent: Boolean): ApiResponse<*> =
        execute(path, silent = silent) { get() }

    /**
     * POSTs [value] (a JSON literal such as `true`) to the push subscription at [path]; [silent]
     * keeps a failure from being shown.
     */
    suspend fun setSubscription(path: String, value: String, silent: Boolean): ApiResponse<*> =
        execute(path, silent = silent) { post(RequestBody.create(JSON, value)) }

    /**
     * Example: ("cards/", 7) and ("cards", 7) both give "cards/7".
     */
    private fun itemPath(path: String, id: Int) = path.trimEnd('/') + "/" + id

    /**
     * Serializes the whole object with toString, sent as UTF-8 JSON.
     */
    private fun jsonBody(json: JSONObject): RequestBody = RequestBody.create(JSON, json.toString())

    /**
     * Sends the request for [path] under the server base URL, with the client headers and the
     * bearer token; [method] sets the HTTP method and body. [force] asks for a fresh answer,
     * [silent] = false shows a failure to the user, and [upload] reads a successful JSON answer as
     * an [UploadResult].
     */
    private suspend fun execute(
        path: String,
        force: Boolean = false,
        isRefresh: Boolean = false,
        silent: Boolean = true,
        upload: Boolean = false,
        method: Request.Builder.() -> Unit
    ): ApiResponse<*> {
        // An expired token is renewed before the call; the refresh call itself must not recurse.
        if (!isRefresh && Token.getTokenStatus() == TokenStatus.Expired) {
            // The renewal runs in the caller's context before the switch to Dispatchers.IO, so the
            // new token is in place when the header is read below.
            Token.refreshToken()
        }

        val result = withContext(Dispatchers.IO) {
            try {
                // Joins with exactly one slash. Example: base "B/" and path "/p" give "B/p". A
                // null base leaves a bare path, which Request.Builder rejects with
                // IllegalArgumentException; that is caught below.
                val builder = Request.Builder()
                    .url(PrilavikOne.serverBaseUrl.orEmpty().trimEnd('/') + "/" + path.trimStart('/'))
                    .header("X-Prilavik-MobileClient-Version", PrilavikOne.versionName)
                    .header("Accept-Language", LanguageProvider.get())
                    .header("UserDeviceType", "1")
                    .header("X-Prilavik-UtcOffset", TimeZoneOffsets.utcOffset().toString())
                // Sets the method and body after the default headers. A builder left untouched
                // sends a GET.
                builder.method()
                if (force) builder.header("Cache-Control", "no-cache")
                // The Authorization header is left out when there is no token or it is empty.
                Token.getSecurityToken()?.takeIf { it.isNotEmpty() }?.let { builder.header("Authorization", "Bearer $it") }
                // use closes the response after read has consumed the body. The ApiResponse keeps
                // the closed response, so only its status and headers can be used later.
                client.newCall(builder.build()).execute().use { response ->
                    Token.updateNetworkAccessTime()
                    // Called for any HTTP answer, including error statuses, but not when the call
                    // throws.
                    read(response, upload)
                }
            } catch (e: InterruptedIOException) {
                // Must come before the IOException catch: socket timeouts are
                // InterruptedIOExceptions, and the general catch would turn them into plain
                // failures.
                ApiTimeout()
            } catch (e: IOException) {
                Logger.error("Request failed: ${e.message}", e, "ApiClient")
                // No answer: both the response and the data are null.
                ApiResponse<Nothing>(null, null)
            } catch (e: IllegalArgumentException) {
                // The base URL is missing or malformed.
                Logger.error("Request not sent: ${e.message}", e, "ApiClient")
                ApiResponse<Nothing>(null, null)
            }
        }
        // Timeouts and failed connections have no response, so they also count as failures. Most
        // calls use the default silent = true, so only the overloads that take a silent argument
        // can show this toast.
        if (!silent && result.response()?.isSuccessful != true) {
            ErrorNotifier.showToast(R.string.error_server_request)
        }
        return result
    }

    /**
     * The body is read once, as a string; a missing body reads as empty.
     */
    private fun read(response: Response, upload: Boolean): ApiResponse<*> {
        val text = response.body()?.string().orEmpty()
        // Any blank body is a SuccessResponse, whatever the status. Example: a 500 with an empty
        // body comes back as a SuccessResponse with code 500.
        if (text.isBlank()) return SuccessResponse(response)
        val json = try {
            JSONObject(text)
        } catch (e: JSONException) {
            // Text that is not a JSON object, such as an array or HTML, comes back as a plain
            // ApiResponse holding the raw text.
            return ApiResponse(response, text)
        }
        // Only a successful upload becomes an UploadResult; a failed upload with a JSON body is a
        // JsonResponse.
        return if (upload && response.isSuccessful) UploadResult(response, json.optStringOrNull("url"))
        else JsonResponse(response, json)
    }
}
