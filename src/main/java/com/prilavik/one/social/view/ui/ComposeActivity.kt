/*
 * Lets the user write a post and publish it. The header's context action is enabled only while the
 * text is not blank and no send is running. post sends the trimmed text as Text to the posts path,
 * and on success it sets RESULT_POSTED and closes the screen. The posting flag is shared by the
 * text watcher and post, so typing during a send cannot re-enable the action.
 */
package com.prilavik.one.social.view.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.prilavik.one.R
import com.prilavik.one.activities.BaseActivity
import com.prilavik.one.network.ApiClient
import com.prilavik.one.utils.ToastUtils
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Writes a social post. The post is sent to the server, which adds it to the hub; the activity
 * then finishes with [RESULT_POSTED].
 */
class ComposeActivity : BaseActivity() {

    private lateinit var text: EditText
    private lateinit var toolbar: ScreenHeader

    private var posting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)

        text = findViewById(R.id.compose_text)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setHeaderTitle(getString(R.string.compose_title))
        toolbar.setShowBackButton(true)
        toolbar.setContextAction(getString(R.string.compose_post)) { post() }
        // Starts disabled because the field is empty; the watcher turns it on once non-blank text
        // is entered.
        toolbar.setContextActionEnabled(false)

        text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                toolbar.setContextActionEnabled(!posting && !s.isNullOrBlank())
            }
        })
    }

    private fun post() {
        val content = text.text.toString().trim()
        // Guards against a second tap before the first send ends and against whitespace-only text.
        if (posting || content.isEmpty()) return

        posting = true
        toolbar.setContextActionEnabled(false)
        launch {
            val response = ApiClient.send(POSTS_PATH, JSONObject().put("Text", content))
            if (response.response()?.isSuccessful == true) {
                setResult(RESULT_POSTED)
                finish()
            } else {
                // On failure the flag is reset and the action re-enabled so the same text can be
                // sent again. The field keeps its content.
                posting = false
                toolbar.setContextActionEnabled(true)
                ToastUtils.show(this@ComposeActivity, R.string.compose_failed)
            }
        }
    }

    companion object {
        /** The result code after a post was published. */
        const val RESULT_POSTED = 3

        private const val POSTS_PATH = "social/posts"
    }
}
