/*
 * Collects file parts in a list and turns them into an OkHttp form-data body only when build is
 * called.
 */
package com.prilavik.one.network

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Collects the parts of a multipart/form-data body for [ApiClient.upload].
 */
class MultipartBuilder {

    /** One file part: form field [name], [fileName], the bytes and their content type. */
    class FilePart(val name: String, val fileName: String, val data: ByteArray, val contentType: String)

    /**
     * Parts are kept in the order they were added, and that order is sent.
     */
    private val parts = mutableListOf<FilePart>()

    /** Adds [part] and returns this builder. */
    fun add(part: FilePart): MultipartBuilder {
        parts.add(part)
        return this
    }

    /** The multipart/form-data body holding every added part. */
    fun build(): RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        // Builds a new body on each call from the current parts. OkHttp rejects a multipart body
        // with no parts, so at least one add must come first.
        for (part in parts) {
            // A content type MediaType cannot parse becomes null, and the part is sent without a
            // type.
            addFormDataPart(part.name, part.fileName, RequestBody.create(MediaType.parse(part.contentType), part.data))
        }
    }.build()
}
