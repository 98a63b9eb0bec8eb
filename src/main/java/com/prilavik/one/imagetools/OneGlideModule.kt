/*
 * Configures Glide to fetch URL images through an OkHttp client whose interceptor adds version,
 * language, device type and UTC offset headers to every request, and a bearer token only when the
 * host matches the app's server. The disk cache is attached only if the cache preference is true
 * when registerComponents runs. Manifest parsing is off, so Glide takes its setup from this module
 * alone.
 */
package com.prilavik.one.imagetools

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.prilavik.one.PrilavikOne
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.helpers.TimeZoneOffsets
import com.prilavik.one.utils.LanguageProvider
import com.prilavik.one.utils.Logger
import java.io.InputStream
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * This class is used as a spec for the Glide image downloader.
 *
 */
@GlideModule
class OneGlideModule: AppGlideModule() {

    private var enabled = true

    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)

        val httpClientBuilder = OkHttpClient.Builder()
                .addInterceptor(Interceptor)

        // Comparing with true treats a null preference value as disabled.
        if (AuthPreferences.cacheEnabled.value == true) {
            httpClientBuilder.cache(Cache(PrilavikOne.instance.cacheDir, PrilavikOne.cacheQuotaBytes))
        }

        // Replacing the GlideUrl-to-InputStream loader sends all of Glide's URL loads through this
        // client.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(httpClientBuilder.build()))
    }

    private object Interceptor: okhttp3.Interceptor {
        override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
            Logger.d("Glide - Loading picture from " + chain.request().url().toString() + ".")

            val requestBuilder = chain.request().newBuilder()
                    .header("X-Prilavik-MobileClient-Version", PrilavikOne.versionName)
                    .header("Accept-Language", LanguageProvider.get())
                    .header("UserDeviceType", "1")
                    .header("X-Prilavik-UtcOffset", TimeZoneOffsets.utcOffset().toString())

            // Only send the token to the app's own server
            if (PrilavikOne.getServerHost().equals(chain.request().url().host(), ignoreCase = true)) {
                // The token is read on each request, so a refreshed token is used without
                // rebuilding the client.
                requestBuilder.header("Authorization", "Bearer " + Token.getSecurityToken())
            }

            val response = chain.proceed(requestBuilder.build())

            // A 404 is treated as an expected missing image and is not logged, and the response is
            // returned unchanged in every case.
            if (response.code() != 200 && response.code() != 404) {
                Logger.d("GlideModule.intercept - Error getting image: " + response.code())
            }

            return response
        }
    }
}
