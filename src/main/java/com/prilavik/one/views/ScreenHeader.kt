/*
 * Builds a title bar by adding its own child views to a Toolbar as they are needed. The title, the
 * text action and the application's action are each created on their first call, kept in a field
 * and reused by later calls, while every icon action is a new button. A header view declared in
 * the layout is taken in onFinishInflate and handed to the registered callback, whichever of the
 * two comes second. setShowBackButton reads backListener at the moment it is called, so a custom
 * listener only takes effect when it is stored before the button is shown.
 */
package com.prilavik.one.views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.prilavik.one.R
import com.prilavik.one.actions2.ImageControl
import com.prilavik.one.imagetools.IconDrawable
import com.prilavik.one.imagetools.ImageUtils

/**
 * The app's title bar: a Toolbar with a back button, a title, up to two icon actions, a text
 * context action, an action of the card's application, and an optional header view declared
 * inside it in the layout (such as the slim source header of a card).
 */
class ScreenHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {

    /** How the application's header action is drawn. */
    enum class ActionStyle {
        /** The icon alone. */
        PLAIN,

        /** The icon on a round background in the accent colour. */
        CIRCLE
    }

    /**
     * This is the first child declared in the layout. It is kept so that a callback registered
     * after inflation still receives it.
     */
    private var headerView: View? = null
    /**
     * Kept so that onFinishInflate can call it if inflation happens later; a new call to
     * setOnHeaderCreated replaces it.
     */
    private var onHeaderCreated: ((View) -> Unit)? = null
    /**
     * Stays null until setHeaderTitle first runs, and is reused after that.
     */
    private var titleView: TextView? = null
    /**
     * Stays null until setContextAction first runs; setContextActionEnabled does nothing while it
     * is null.
     */
    private var contextAction: TextView? = null
    /**
     * Created by the first call to setAction, so a header has at most one application action.
     */
    private var appAction: ImageButton? = null
    /**
     * When null, the back button falls back to the activity's back handling.
     */
    private var backListener: OnClickListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Only the children declared in the layout exist at this point; the Toolbar adds its own
        // views later.
        if (childCount > 0) {
            // Only index 0 is taken; any further children declared in the layout are left alone.
            headerView = getChildAt(0)
            onHeaderCreated?.invoke(getChildAt(0))
        }
    }

    /** Calls [callback] with the header view declared in the layout, now or once it is inflated. */
    fun setOnHeaderCreated(callback: (View) -> Unit) {
        onHeaderCreated = callback
        // If inflation has already happened, the callback runs at once; otherwise onFinishInflate
        // runs it later.
        headerView?.let(callback)
    }

    /** Shows [title] at the start of the bar; null removes it. */
    fun setHeaderTitle(title: String?) {
        // The first call creates the title view and adds it; later calls reuse it, so the bar
        // never holds two titles.
        val view = titleView ?: TextView(context).apply {
            setTextAppearance(androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Title)
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
            titleView = this
        }
        view.text = title
        // A null title hides the view rather than removing it, so a later title shows in the same
        // view.
        view.visibility = if (title == null) View.GONE else View.VISIBLE
    }

    /** Adds the rightmost icon action. */
    fun addPrimaryAction(icon: IconDrawable?, onClick: () -> Unit) {
        // Every call builds a fresh button through addIconAction, so calling it twice adds two
        // buttons.
        addIconAction(icon, OnClickListener { onClick() })
    }

    /** Adds an icon action left of the primary one. */
    fun addSecondaryAction(icon: IconDrawable?, onClick: () -> Unit) {
        addIconAction(icon, OnClickListener { onClick() })
    }

    /** Shows the back button, which calls [listener] instead of finishing the activity. */
    fun setCustomBackListener(listener: OnClickListener) {
        // The listener is stored before setShowBackButton(true), so the navigation listener that
        // call installs is this one.
        backListener = listener
        setShowBackButton(true)
    }

    /** Shows [icon] as the navigation button, calling [listener] when tapped. */
    fun setNavigationIcon(icon: Drawable?, listener: OnClickListener) {
        navigationIcon = icon
        setNavigationOnClickListener(listener)
    }

    /** Shows or hides the back button; by default it goes back in the hosting activity. */
    fun setShowBackButton(show: Boolean) {
        if (show) {
            // This is AppCompat's back arrow. The fallback listener does nothing when the context
            // is not an Activity.
            navigationIcon = ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener(backListener ?: OnClickListener { (context as? Activity)?.onBackPressed() })
        } else {
            navigationIcon = null
        }
    }

    /** Shows the application's header action: the image of [icon] drawn in [style]. */
    fun setAction(icon: ImageControl?, listener: OnClickListener, style: ActionStyle) {
        // Repeated calls restyle the same button instead of adding a new one.
        val button = appAction ?: newIconButton().also { appAction = it }
        // A null icon clears the image but keeps the button.
        button.setImageDrawable(icon?.let { ImageUtils.getImageDrawable(it) })
        // CIRCLE replaces the ripple from newIconButton with an accent-coloured oval. PLAIN sets
        // the background to null, which removes the ripple as well.
        button.background = if (style == ActionStyle.CIRCLE) {
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ContextCompat.getColor(context, R.color.colorAccent))
            }
        } else null
        button.setOnClickListener(listener)
    }

    /** Sets the shadow below the bar, in pixels. */
    fun setShadow(px: Int) {
        elevation = px.toFloat()
    }

    /** Shows a text action at the end of the bar, such as "Save". */
    fun setContextAction(title: String, listener: OnClickListener) {
        val view = contextAction ?: TextView(context).apply {
            setTextAppearance(androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu)
            // For example, at a density of 2.0, 16 dp gives 32 px on each side.
            val padding = dp(16)
            setPadding(padding, 0, padding, 0)
            gravity = Gravity.CENTER_VERTICAL
            // The view uses the full bar height, so the tap area spans the toolbar.
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
            contextAction = this
        }
        view.text = title
        view.setOnClickListener(listener)
    }

    /** Enables or greys out the text context action. */
    fun setContextActionEnabled(enabled: Boolean) {
        contextAction?.apply {
            isEnabled = enabled
            // The alpha only greys the view; isEnabled is what stops clicks.
            alpha = if (enabled) 1f else 0.4f
        }
    }

    private fun addIconAction(icon: IconDrawable?, listener: OnClickListener) {
        newIconButton().apply {
            setImageDrawable(icon)
            setOnClickListener(listener)
        }
    }

    /**
     * Creates a 48 dp square with 12 dp padding on every side, which leaves 24 dp for the icon.
     * The button is added at the end of the bar, centred vertically.
     */
    private fun newIconButton(): ImageButton = ImageButton(context).apply {
        val outValue = TypedValue()
        // Resolves the theme's borderless ripple to a resource id; true follows attribute
        // references to the final resource.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        setBackgroundResource(outValue.resourceId)
        val size = dp(48)
        val padding = dp(12)
        setPadding(padding, padding, padding, padding)
        scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        this@ScreenHeader.addView(this, LayoutParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    /**
     * Truncates toward zero. At a density of 1.5, 12 dp gives 18 px, and 13 dp gives 19 px from
     * 19.5.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
