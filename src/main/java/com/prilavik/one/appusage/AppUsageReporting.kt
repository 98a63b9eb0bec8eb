package com.prilavik.one.appusage

import com.prilavik.one.network.ApiClient
import com.prilavik.one.utils.AppPreferences
import com.prilavik.one.utils.DateFormats
import com.prilavik.one.utils.Logger
import java.util.Calendar
import kotlin.math.ceil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

object AppUsageReporting {

    private var startTime: Long = 0

    // Time spent in these activities is not counted as app usage
    private val excludedActivities: List<String> = listOf("AuthenticateActivity", "LoginActivity")

    fun onActivityStarted(activityName: String) {
        if (!excludedActivities.contains(activityName)) {
            startTime = System.currentTimeMillis()
        }
    }

    fun onActivityStopped(activityName: String) {
        if (!excludedActivities.contains(activityName)) {
            saveElapsedTime()
        }
    }

    private fun saveElapsedTime() {
        if (startTime > 0) {
            val currentTime = System.currentTimeMillis()
            // Intervals of 500 ms or less are dropped.
            if (currentTime - startTime > 500) {
                val elapsed: Long = currentTime - startTime
                val total = AppPreferences.getLong("AppUsageReporting_Total", 0L)
                AppPreferences.edit().putLong("AppUsageReporting_Total", total + elapsed).apply()
            }
        }
        // This reset happens even when nothing was saved, so a second stop without a new start
        // adds nothing.
        startTime = 0
    }

    fun reportActivityToServer(): Job {
        return GlobalScope.launch {
            val total: Long = AppPreferences.getLong("AppUsageReporting_Total", 0L)

            // This rounds up to whole seconds, so 1200 ms becomes 2.
            val elapsedSeconds = ceil(total / 1000.0).toInt()
            if (elapsedSeconds > 0) {
                val now = Calendar.getInstance()
                val payload = JSONObject().apply {
                    put("TimeStamp", DateFormats.timestampFormat.format(now.time))
                    put("EllapsedSeconds", elapsedSeconds)
                }

                val result = ApiClient.post("app/logsession", payload, null, false, false, false, true)
                val statusCode = result.response()?.code()

                if (statusCode in 200..299) {
                    // The sent total is taken off only on a 2xx status; on failure or a null
                    // response it is kept and sent again next time. Time saved meanwhile stays.
                    AppPreferences.edit().putLong("AppUsageReporting_Total", AppPreferences.getLong("AppUsageReporting_Total", 0L) - total).apply()
                } else {
                    Logger.error("Error sending Time in App - Result: $result", tag = "AppUsageReporting")
                }
            }
        }
    }

    fun stopAllTimersAndReport(): Job {
        return GlobalScope.launch {
            // The open interval is saved first so it is part of the reported total. The returned
            // Job ends only after the report is done.
            saveElapsedTime()
            reportActivityToServer().join()
        }
    }

}
