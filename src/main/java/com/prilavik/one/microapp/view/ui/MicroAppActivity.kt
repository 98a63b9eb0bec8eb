/*
 * Loads a micro-app from the server and hosts its screens as fragments, one at a time in a single
 * container. onCreate reads the extras, builds the request path and loads the app in a coroutine.
 * On success it stores the app and creates an action delegate, which must exist before
 * executeAction does anything. Actions go through the delegate, and each result code is turned
 * into a screen reload, a navigation with or without a back stack, or a back press. The fragments
 * read the loaded app from this activity, so a fragment restored before loading finishes is
 * replaced once the app is there.
 */
package com.prilavik.one.microapp.view.ui

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.prilavik.one.R
import com.prilavik.one.actions.ActionExecutor
import com.prilavik.one.actions.ActionsDelegate
import com.prilavik.one.actions2.Action
import com.prilavik.one.activities.BaseActivity
import com.prilavik.one.common.dialogs.DialogManager
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.model.ErrorMessage
import com.prilavik.one.network.ApiClient
import com.prilavik.one.network.JsonResponse
import com.prilavik.one.views.ScreenHeader
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * A micro-app: it loads the app (GET `apps/{id}`) named by the extras
 * `com.prilavik.one.MicroAppActivity.EXTRA_APP_ID`, `…EXTRA_APP_VERSION` and
 * `…EXTRA_CATEGORY__APP_ID`, and shows its start screen. Navigate actions open further screens,
 * which the back key and go-back actions leave again.
 */
class MicroAppActivity : BaseActivity(), ActionExecutor {

    /** The app shown; set once it is loaded. */
    lateinit var app: CloudApplication
        /**
         * Outside code can only read the app; the setter is private. Reading it before loading
         * throws, so callers check hasApp first.
         */
        private set

    /**
     * The delegate stays null until the app is loaded, and executeAction returns false meanwhile.
     */
    private var actionsDelegate: ActionsDelegate? = null

    /** Whether the app is loaded. */
    fun hasApp(): Boolean = this::app.isInitialized

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_micro_app)
        val toolbar = findViewById<ScreenHeader>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setShowBackButton(true)

        // Without an app id the activity finishes and onCreate returns at once.
        val appId = intent.getStringExtra(EXTRA_APP_ID) ?: return finish()
        val version = intent.getStringExtra(EXTRA_APP_VERSION)
        // A value of -1 means no category was given; only values of zero or more add a category
        // parameter.
        val categoryId = intent.getIntExtra(EXTRA_CATEGORY_APP_ID, -1)
        launch {
            showProgress(getString(R.string.loading_dialog_text))
            // The first parameter uses "?" and any second one uses "&". For example, id "a1",
            // version "3" and category 7 give "apps/a1?version=3&category=7". Without a version
            // the same inputs give "apps/a1?category=7".
            val path = "apps/$appId" + (version?.let { "?version=$it" } ?: "") +
                (if (categoryId >= 0) (if (version == null) "?" else "&") + "category=$categoryId" else "")
            // A response that is not JSON, an unsuccessful HTTP status and a body that
            // CloudApplication cannot parse all give null, which leads to the error dialog.
            val loaded = (ApiClient.get(path) as? JsonResponse)
                ?.takeIf { it.response()?.isSuccessful == true }
                ?.let { response ->
                    try {
                        CloudApplication(response.json)
                    } catch (e: JSONException) {
                        null
                    }
                }
            // The progress is hidden before either outcome, so the error dialog never appears over
            // it.
            hideProgress()
            if (loaded == null) {
                DialogManager.show(ErrorMessage(getString(R.string.error_micro_app_load_failed), true))
                return@launch
            }
            app = loaded
            actionsDelegate = ActionsDelegate(loaded, appId, null, 0)
            // The title falls back to the app id when the app has no text for its title key.
            findViewById<ScreenHeader>(R.id.toolbar).setHeaderTitle(loaded.appSettings.translate(TITLE_KEY) ?: loaded.id)
            // A screen restored before the app was loaded is built again.
            if (supportFragmentManager.findFragmentById(R.id.micro_app_content) == null) showScreen(loaded.startScreen, false) else cancel()
        }
    }

    /** Shows the screen [name]; with [addToBackStack] the back key returns to the one shown now. */
    private fun showScreen(name: String, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(R.id.micro_app_content, MicroAppFragment.newInstance(name))
        if (addToBackStack) transaction.addToBackStack(name)
        transaction.commit()
    }

    override suspend fun executeAction(action: Action<*>?, descriptor: ActionDescriptor?): Boolean {
        // Before the app loads, every action is refused with false. Once it is loaded, a null
        // action counts as success without reaching the delegate.
        val delegate = actionsDelegate ?: return false
        action ?: return true
        val result = delegate.executeAction(this, action, descriptor)
        // Each result entry is a code and its data. Code 0 rebuilds the current screen, 750
        // navigates, and 658 acts as the back key; any other code is ignored.
        for ((code, data) in result) {
            when (code) {
                0 -> cancel()
                750 -> (data as? ActionsDelegate.NavigateResultData)?.let { navigation ->
                    if (navigation.clearStack) {
                        // Clearing pops every back-stack entry first. The new screen is then shown
                        // without a back-stack entry, so back leaves the activity.
                        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                    showScreen(navigation.screen.name, !navigation.clearStack)
                }
                658 -> onBackPressed()
            }
        }
        return result.isSuccess
    }

    /** Shows the current screen again with the app's current values. */
    override fun cancel() {
        // When no micro-app fragment is showing there is nothing to rebuild. Otherwise a fresh
        // fragment for the same screen replaces it, and it re-reads the app's values.
        val current = supportFragmentManager.findFragmentById(R.id.micro_app_content) as? MicroAppFragment ?: return
        supportFragmentManager.beginTransaction()
            .replace(R.id.micro_app_content, MicroAppFragment.newInstance(current.screen.name))
            .commit()
    }

    override fun onDestroy() {
        // The delegate exists only if loading succeeded, hence the safe call.
        actionsDelegate?.dispose()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_APP_ID = "com.prilavik.one.MicroAppActivity.EXTRA_APP_ID"
        const val EXTRA_APP_VERSION = "com.prilavik.one.MicroAppActivity.EXTRA_APP_VERSION"
        const val EXTRA_CATEGORY_APP_ID = "com.prilavik.one.MicroAppActivity.EXTRA_CATEGORY__APP_ID"

        /** The app text key of the app's title. */
        private const val TITLE_KEY = "AppTitle"
    }
}
