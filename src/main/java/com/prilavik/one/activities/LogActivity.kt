/*
 * Shows the stored app log, rendered from HTML, below the server base URL. The toolbar's primary
 * action shares the displayed log text through ACTION_SEND. The secondary action empties the view,
 * the log store and the cache. Slide animations run on entry in onCreate and on exit in finish.
 */
package com.prilavik.one.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.TextView
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.ui.base.ActivityCallback
import com.prilavik.one.imagetools.IconDrawable
import com.prilavik.one.logging.LogStore
import com.prilavik.one.utils.CacheManager
import com.prilavik.one.utils.ToastUtils
import com.prilavik.one.views.ScreenHeader

internal class LogActivity : ActivityCallback() {

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)
        setContentView(R.layout.activity_log)
        setSupportActionBar(findViewById<ScreenHeader>(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
            setDisplayUseLogoEnabled(false)
        }

        findViewById<ScreenHeader>(R.id.toolbar).addPrimaryAction(IconDrawable.fromResource(R.drawable.ic_prilavik_share2)) {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                // The text is the rendered TextView content turned back into a string, so the
                // log's HTML tags are not part of what is shared.
                putExtra(Intent.EXTRA_TEXT, findViewById<TextView>(R.id.log_text).text.toString())
                type = "text/html"
            }
            // resolveActivity returns null when no installed app accepts the send; the toast then
            // replaces startActivity, which would otherwise throw.
            if (sendIntent.resolveActivity(packageManager) != null) {
                startActivity(sendIntent)
            } else {
                ToastUtils.show(this, R.string.toast_no_app_for_share)
            }
        }

        findViewById<ScreenHeader>(R.id.toolbar).addSecondaryAction(IconDrawable.fromResource(R.drawable.ic_prilavik_trash1)) {
            // The view is emptied directly rather than through showLog, so the screen goes blank
            // at once along with the stores.
            findViewById<TextView>(R.id.log_text).text = null
            LogStore.clear()
            CacheManager.clear()
        }

        findViewById<TextView>(R.id.server_url).text = PrilavikOne.serverBaseUrl
        showLog()
    }

    private fun showLog() {
        // The log is read once per onCreate; later log entries appear only when the screen is
        // created again.
        findViewById<TextView>(R.id.log_text).text = Html.fromHtml(LogStore.readLog(this))
    }
}
