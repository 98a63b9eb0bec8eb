/*
 * Runs one WebView download at a time through Android's DownloadManager and exposes its state to
 * the UI as LiveData. downloadListener decodes base64 encoded-word filenames, builds and enqueues
 * the request, and starts a coroutine that polls the download every 250 ms, posting progress,
 * pause and failure. checkStatus marks the download completed or failed. finishedState merges
 * failed and completed, while imageUri and viewIntent combine completion, MIME type and content
 * URI to offer either an image URI or a view intent. onCleared cancels polling and removes a
 * download that has not completed.
 */
package com.prilavik.one.activities

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.utils.LanguageProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.apache.commons.codec.binary.Base64

class BrowserViewModel : ViewModel() {
    private companion object {
        /** How often the download progress is polled. */
        const val PROGRESS_POLL_MS = 250L
    }

    val progress = MutableLiveData<Int>()
    val failed = MutableLiveData<Boolean>()
    val paused = MutableLiveData<Boolean>()
    val dismissed = MutableLiveData<Boolean>()
    val fileName = MutableLiveData<String?>()
    val downloadId = MutableLiveData<Long>()
    private val completed = MutableLiveData<Boolean>()
    private val mimeType = MutableLiveData<String?>()
    private val contentUri = MutableLiveData<Uri?>()
    val finishedState =
        MediatorLiveData<Boolean>().apply {
            // Takes whichever of failed or completed changed last, so the failed = false set by
            // retryPendingDownload also makes it false.
            addSource(failed) { value = it }
            addSource(completed) { value = it }
        }
    val imageUri =
        MediatorLiveData<String?>().apply {
            // Each source recomputes from its new value and the stored values of the other two, so
            // the result is published whichever of the three arrives last.
            addSource(completed) { publishImageUri(it, mimeType.value, contentUri.value) }
            addSource(mimeType) { publishImageUri(completed.value, it, contentUri.value) }
            addSource(contentUri) { publishImageUri(completed.value, mimeType.value, it) }
        }
    val viewIntent =
        MediatorLiveData<Intent?>().apply {
            addSource(completed) { publishViewIntent(it, mimeType.value, contentUri.value) }
            addSource(mimeType) { publishViewIntent(completed.value, it, contentUri.value) }
            addSource(contentUri) { publishViewIntent(completed.value, mimeType.value, it) }
        }
    private val downloadManager by
        lazy { PrilavikOne.instance.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }
    /**
     * Holds the url, decoded disposition and mimetype of the last download so that
     * retryPendingDownload can replay it.
     */
    private var pendingDownload: Triple<String, String?, String?>? = null
    val busy = MutableLiveData<Boolean?>()

    val downloadListener =
        DownloadListener { url, _, contentDisposition, mimetype, _ ->
            // Try to decode any base64 encoded filenames
            val disposition =
                "=\\?utf-8\\?B\\?([^?]+)\\?=".toRegex().replace(contentDisposition) {
                    // Each match of =?utf-8?B?...?= is replaced by its decoded UTF-8 text, and the
                    // match is kept unchanged if the group is missing. The pattern is
                    // case-sensitive, so "UTF-8" is not decoded.
                    it.groups[1]?.value?.let { base64 -> String(Base64.decodeBase64(base64.toByteArray(Charsets.UTF_8)), Charsets.UTF_8) } ?: it.value
                }
            pendingDownload = Triple(url, disposition, mimetype)
            val context = PrilavikOne.instance
            val fileName = downloadFileName(url, disposition, mimetype)
            this.fileName.value = fileName
            Uri.parse(url).let {
                DownloadManager.Request(it).apply {
                    // Token, version and language headers are added only when the URL host equals
                    // the app's server host, ignoring case, so other hosts never receive the
                    // bearer token.
                    if (PrilavikOne.getServerHost().equals(it.host, true)) {
                        addRequestHeader("Authorization", "Bearer ${Token.getSecurityToken()}")
                        addRequestHeader("X-Prilavik-MobileClient-Version", PrilavikOne.versionName)
                        addRequestHeader("Accept-Language", LanguageProvider.get())
                    }
                    setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                    setVisibleInDownloadsUi(false)
                }
            }.let {
                // enqueue returns the id that checkStatus, polling and onCleared use to find this
                // download.
                downloadManager.enqueue(it).also { downloadId ->
                    this.downloadId.value = downloadId
                    this.mimeType.value = mimetype
                    contentUri.value = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).let { file ->
                        FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                    }
                    // onCleared removes the download while finishedState is true and it has not
                    // completed.
                    finishedState.value = true
                    startProgressUpdates(downloadId)
                }
            }
        }

    private val job = SupervisorJob()
    /**
     * Both scopes share job, so cancelling it in onCleared stops polling and any work launched on
     * mainScope.
     */
    private val backgroundScope = CoroutineScope(Dispatchers.IO + job)
    val mainScope = CoroutineScope(Dispatchers.Main + job)

    override fun onCleared() {
        super.onCleared()
        job.cancel()
        // Only a download still under way is removed; a completed file stays for the app that
        // was chosen to open it.
        if (finishedState.value == true && completed.value != true) {
            downloadId.value?.let { downloadManager.remove(it) }
        }
    }

    /**
     * Any status other than successful, including running or paused, sets failed to true.
     */
    fun checkStatus(downloadId: Long) {
        val query = DownloadManager.Query().setFilterById(downloadId)
        downloadManager.query(query).use { cursor ->
            cursor.moveToFirst()
            when (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> completed.value = true
                else -> failed.value = true
            }
        }
    }

    fun retryPendingDownload() {
        // Does nothing if no download has started. Otherwise it replays the listener with an empty
        // user agent and a zero length, which the listener ignores.
        pendingDownload?.let { (url, disposition, mimetype) ->
            failed.value = false
            downloadListener.onDownloadStart(url, "", disposition, mimetype, 0)
        }
    }

    fun dismiss() {
        dismissed.value = false
    }

    private fun downloadFileName(
        url: String,
        disposition: String?,
        mimetype: String?
    ): String {
        // URLUtil builds a name from the disposition, the URL and the MIME type. That name may
        // still be percent-encoded.
        val guessed = URLUtil.guessFileName(url, disposition, mimetype)
        val decoded = Uri.decode(guessed)
        // The decoded name is used only if it is a single path element. For example, "a%2Fb.pdf"
        // decodes to "a/b.pdf", whose File name is "b.pdf", so the undecoded guess is kept.
        return if (decoded.isNotEmpty() && decoded != "." && decoded != ".." && File(decoded).name == decoded) {
            decoded
        } else {
            guessed
        }
    }

    private fun publishImageUri(
        completed: Boolean?,
        type: String?,
        uri: Uri?
    ) {
        if (completed == true) {
            // Published only after completion, with a URI, and for types starting with "image/".
            if (uri != null && type?.startsWith("image/") == true) {
                imageUri.value = uri.toString()
            }
        }
    }

    private fun publishViewIntent(
        completed: Boolean?,
        type: String?,
        uri: Uri?
    ) {
        if (completed == true) {
            // The check is "== false", so a null MIME type publishes neither an image URI nor a
            // view intent. Read permission is granted so the receiving app can open the
            // FileProvider URI.
            if (uri != null && type?.startsWith("image/") == false) {
                viewIntent.value =
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, type)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }

    private fun startProgressUpdates(downloadId: Long) {
        // Runs on the IO dispatcher, which is why every update uses postValue instead of setting
        // value.
        backgroundScope.launch {
            do {
                val query = DownloadManager.Query().setFilterById(downloadId)
                downloadManager.query(query).use {
                    it.moveToFirst()
                    when (it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_RUNNING -> {
                            if (paused.value == true) {
                                paused.postValue(false)
                            }
                            progress.postValue((it.getInt(it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)).toDouble()
                                    / it.getInt(it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) * 100).toInt())
                        }
                        DownloadManager.STATUS_PAUSED -> {
                            if (paused.value != true) {
                                paused.postValue(true)
                            }
                            progress.postValue((it.getInt(it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)).toDouble()
                                    / it.getInt(it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) * 100).toInt())
                        }
                        // On failure the loop ends after flagging failed.
                        DownloadManager.STATUS_FAILED -> {
                            failed.postValue(true)
                            return@launch
                        }
                        // Success only ends polling. completed is set solely by checkStatus.
                        DownloadManager.STATUS_SUCCESSFUL -> return@launch
                        else -> {
                            // Other statuses, such as pending, still post the current percentage.
                            progress.postValue((it.getInt(it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)).toDouble()
                                    / it.getInt(it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) * 100).toInt())
                        }
                    }
                }
                // Waits PROGRESS_POLL_MS between queries. The loop ends only on failure, success
                // or cancellation of job.
                delay(PROGRESS_POLL_MS)
            } while (true)
        }
    }
}
