package com.prilavik.one

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteException
import android.net.ConnectivityManager
import android.os.Build
import android.os.storage.StorageManager
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.multidex.MultiDexApplication
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prilavik.one.analytics.AnalyticsTracker
import com.prilavik.one.auth.dataaccess.Token
import com.prilavik.one.utils.TokenStatus
import com.prilavik.one.chat.dataaccess.ChatRepository
import com.prilavik.one.appusage.AppUsageReporting
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.appusage.UserData
import com.prilavik.one.appusage.UserId
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.imagetools.GlideApp
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.logging.LogStore
import com.prilavik.one.storage.database.AppDatabase
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.CacheManager
import com.prilavik.one.utils.Logger
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.Collections
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * The context root around the application
 */
class PrilavikOne : MultiDexApplication(), LifecycleObserver {

    /**
     * Starts true, so the first resumed activity reports having been backgrounded and calls
     * register. Register is a no-op because onCreate has already registered.
     */
    private var backgrounded = true
    private var visible = true
    private val lock = Any()
    private val screenOffReceiver = ScreenOffReceiver()
    /**
     * Backed by a HashMap, so adding the same lambda instance twice keeps one entry. Listeners are
     * never removed.
     */
    private val backgroundListeners: MutableSet<() -> Unit> = Collections.newSetFromMap(HashMap())

    override fun onCreate() {
        super.onCreate()
        // This must be set before the other steps because purgeOldCache and the receiver's
        // register both go through instance.
        instance = this
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        initLibrary()
        // Clear the legacy authentication flag
        AppPreferences.edit().remove("isAuthenticated").apply()

        // This deletes every file in the app's private files directory, not just stale ones.
        instance.purgeOldCache()
        screenOffReceiver.register()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        AppUsageReporting.reportActivityToServer()
        // Shares the lock with the screen-off receiver and onActivityResumed, so a set and a reset
        // of the flag cannot interleave.
        synchronized(lock) {
            Logger.d("Background flag set", null, "PrilavikLifecycle")
            backgrounded = true
            notifyBackgroundListeners()
        }
        screenOffReceiver.unregister()
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        AppUsageReporting.reportActivityToServer()
    }

    /**
     * Property to get if we are backgrounded
     * @return true is our app is considered in the background.
     */
    val isBackgrounded: Boolean
        get() = backgrounded


    private fun purgeOldCache() {
        val fileNames = fileList()

        if (fileNames.isNotEmpty()) {
            Logger.log("Purging old persisted cache.")
            for (fileName in fileNames) {
                deleteFile(fileName)
            }
        }
    }

    private fun initLibrary() {
        AnalyticsTracker.initialize(packageName)
    }

    private fun notifyBackgroundListeners() {
        for (listener in backgroundListeners) {
            listener()
        }
    }

    /**
     * Listens for screen-off device events and notifies listeners
     */
    private class ScreenOffReceiver : BroadcastReceiver() {

        private var registered = false
        private var activityRef: WeakReference<ActivityCallback>? = null

        fun setActivity(activity: ActivityCallback) {
            activityRef = WeakReference(activity)
        }

        fun register() {
            // The registered flag makes register and unregister idempotent. Unregistering a
            // receiver that isn't registered throws IllegalArgumentException.
            synchronized(this) {
                if (!registered) {
                    // This registers the app's own receiver rather than this. The two are the same
                    // object because the only ScreenOffReceiver is the one built in the app field.
                    instance.registerReceiver(instance.screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
                    registered = true
                }
            }
        }

        fun unregister() {
            synchronized(this) {
                if (registered) {
                    instance.unregisterReceiver(this)
                    registered = false
                }
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            Logger.d("Screen off event received", null, "PrilavikLifecycle")
            instance.let {
                synchronized(it.lock) {
                    Logger.d("Background flag set", null, "PrilavikLifecycle")
                    it.backgrounded = true
                    it.notifyBackgroundListeners()
                    // The receiver fires once per background period. It stays unregistered until
                    // an activity resumes after being backgrounded.
                    unregister()
                    sendScreenOffBroadcast()
                }
            }
        }

        /**
         * Sends a broadcast to indicate that the screen has turned off
         */
        private fun sendScreenOffBroadcast() {
            // Held weakly so the receiver does not keep an activity alive. If it has been
            // collected, no broadcast is sent.
            activityRef?.get()?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(Intent(ActivityCallback.SCREEN_TURNED_OFF))
            }
        }
    }

    companion object {

        /** The running application; set first thing in onCreate. */
        @JvmStatic
        lateinit var instance: PrilavikOne
            private set

        /** True while the app is in the background (see the instance property). */
        val isBackgrounded: Boolean
            get() = instance.isBackgrounded

        /** True while the content lock is active: the token is valid but must be unlocked. */
        val isLocked: Boolean
            get() = Token.getTokenStatus() == TokenStatus.Locked

        /** True when the device has no network connection or the user turned on offline mode. */
        val isOffline: Boolean
            get() = AuthPreferences.offlineModeEnabled.value == true || !isNetworkConnected()

        /** True when the device has a connected network. */
        @Suppress("DEPRECATION")
        fun isNetworkConnected(): Boolean {
            val manager = instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected == true
        }

        /**
         * Return the cache Quota in Bytes.
         *
         * Requires API 26^
         *
         * If unable to read the value from the OS it defaults to
         * 10MB.
         */
        val cacheQuotaBytes: Long by lazy {
            // The default is 10 * 1024 * 1024 = 10,485,760 bytes. It is kept below API 26 or if
            // the system lookup throws.
            var quota = 10L * 1024L * 1024L
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val storageManager = instance.getSystemService(Context.STORAGE_SERVICE) as StorageManager
                    val storageUuid = storageManager.getUuidForPath(instance.cacheDir)
                    quota = storageManager.getCacheQuotaBytes(storageUuid)
                }
            } catch (ex: Exception) {
                Logger.error("Error getting cache quota size.", ex)
            }
            quota
        }

        /**
         * Gets a human readable version name.
         *
         * 3.30-alpha (145) will return 3.30
         */
        val versionName: String by lazy {
            "3.30".split("-".toRegex()).dropLastWhile { it.isEmpty() }[0]
        }

        /**
         * Version name including the version code
         */
        val fullVersionName: String by lazy {
            "3.30 (145)"
        }

        private var cachedServerBaseUrl: String? = null

        private var serverHost: String? = null

        private fun setServerHostInternal(host: String?) {
            serverHost = host
        }

        fun addBackgroundListener(listener: () -> Unit) {
            instance.backgroundListeners.add(listener)
        }

        fun setVisible(visible: Boolean) {
            instance.visible = visible
        }

        @JvmStatic
        val isVisible: Boolean
            get() = instance.visible

        /**
         * The server base URL: the stored preference ServerBaseUrl, or the app_baseurl resource
         * when none is stored.
         *
         * Setting it updates the preference and the in-memory value under the same lock used by
         * the getter, and forgets the cached host. A null or empty URL also clears the session.
         */
        var serverBaseUrl: String?
            get() {
                if (cachedServerBaseUrl == null) {
                    synchronized(PrilavikOne::class.java) {
                        if (cachedServerBaseUrl == null) {
                            // Falls back to the app_baseurl resource when no URL has been stored.
                            cachedServerBaseUrl = AppPreferences.getString("ServerBaseUrl", instance.getString(R.string.app_baseurl))
                        }
                    }
                }
                return cachedServerBaseUrl
            }
            set(value) {
                synchronized(PrilavikOne::class.java) {
                    AppPreferences.edit().putString("ServerBaseUrl", value).apply()
                    cachedServerBaseUrl = value
                    setServerHostInternal(null)
                }
                if (TextUtils.isEmpty(value)) {
                    Token.clearSession()
                }
            }

        /**
         * The host is derived from the base URL. On a MalformedURLException it stays null, so the
         * next call tries again.
         */
        fun getServerHost(): String? {
            if (serverHost == null) {
                synchronized(PrilavikOne::class.java) {
                    if (serverHost == null) {
                        try {
                            val baseUrl = serverBaseUrl
                            setServerHostInternal(if (baseUrl != null)
                                URL(baseUrl).host
                            else
                                null)
                        } catch (e: MalformedURLException) {
                            Logger.error("Error getting host name from server Url", e)
                        }

                    }
                }
            }
            return serverHost
        }

        /**
         * Clears all cookies for all domains.
         */
        fun clearCookies() {
            CookieManager.getInstance().removeAllCookies(null)
        }


        /**
         * Called when any given activity is resumed, will cause the library to reset
         * its backgrounded flag after having been shown (or continuing to be shown)
         */
        fun onActivityResumed(activity: ActivityCallback): Boolean {
            instance.let { prilavikOne ->
                var wasBackgrounded = false
                synchronized(prilavikOne.lock) {
                    // The old value is read and the reset is written in one locked step, which
                    // lets the caller tell whether this resume follows a background period.
                    wasBackgrounded = prilavikOne.isBackgrounded
                    Logger.d("Background flag reset (was " + wasBackgrounded + ")", null, "PrilavikLifecycle")
                    prilavikOne.backgrounded = false
                }
                // Only register the planned screen off receiver again if we are
                // resuming from the background as this means the screen came on again
                if (wasBackgrounded) {
                    prilavikOne.screenOffReceiver.register()
                    prilavikOne.screenOffReceiver.setActivity(activity)
                } else {
                    // Otherwise we only set the current activity rather than registering,
                    // and still waiting for the screen off to actually happen
                    prilavikOne.screenOffReceiver.setActivity(activity)
                }
                return wasBackgrounded
            }
        }

        /**
         * Resets all app state on the main thread. Chat is stopped and the pending usage report is
         * started before anything is cleared, and both are joined before the server URL, caches,
         * preferences and session are wiped. This way they still run against the current server
         * settings.
         */
        suspend fun resetEverything() = withContext(Dispatchers.Main) {
            val service: Job?

            //if user is authenticated then stop services before continuing.
            if (AuthPreferences.getFlag().value == true) {
                service = ChatRepository.stop()
            } else {
                service = null
            }

            val app = instance

            val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()

            val job: Job = AppUsageReporting.stopAllTimersAndReport()

            withContext(Dispatchers.IO) {
                CardRepository.clearCards()
            }

            service?.join()

            job.join()

            // Also forgets the cached host.
            serverBaseUrl = null

            // Clear the caches (memory, disk, web, temp folder)
            CacheManager.clear()
            GlideApp.get(app).apply {
                // Glide requires the disk cache to be cleared off the main thread and the memory
                // cache to be cleared on it.
                withContext(Dispatchers.IO) {
                    clearDiskCache()
                }
                clearMemory()
            }
            WebStorage.getInstance().deleteAllData()
            LogStore.clear()
            clearCookies()

            //clear shared preferences
            AppPreferences.edit().clear().apply()

            //clear database
            try {
                // A database failure is logged and the reset carries on with the remaining steps.
                AppDatabase.getInstance().clearAll()
            } catch (ex: SQLiteException) {
                Logger.error("Error while wiping database.", ex)
            }

            //reset app usage data
            UserId.setUserId(null)
            UserData.clear()

            //reset auth data
            AuthPreferences.setFlag()

            //clear any session data etc
            Token.clearSession()
        }
    }
}
