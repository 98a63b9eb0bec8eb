/*
 * Pages a ViewPager through carousel frames, showing only those LanguageProvider.accepts for the
 * current valueSource. Each page is inflated fresh. Its caption and image URL are resolved through
 * valueSource, and a tap opens ImageZoomActivity with a shared-element transition. Because
 * setItems filters with whatever valueSource is set at that moment, call setValueSource before
 * setItems. Call notifyDataSetChanged afterwards, since neither setter does so.
 */
package com.prilavik.one.views

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.viewpager.widget.PagerAdapter
import com.prilavik.one.R
import com.prilavik.one.activities.ImageZoomActivity
import com.prilavik.one.actions2.Carousel
import com.prilavik.one.model.ActionDescriptor
import com.prilavik.one.model.CloudApplication
import com.prilavik.one.imagetools.ImageLoader
import com.prilavik.one.utils.LanguageProvider

class ImageCarouselAdapter(private val activity: Activity,
        private val cloudApplication: CloudApplication,
        private var valueSource: ActionDescriptor?): PagerAdapter(){

    /**
     * Does not refilter the frames already stored; it only affects later setItems calls and pages
     * instantiated afterwards.
     */
    fun setValueSource(value: ActionDescriptor?) {
        this.valueSource = value
    }

    fun setItems(value: List<Carousel.Frame>) {
        this.allItems = value
        // Count and positions come from visibleItems, which holds only the frames
        // LanguageProvider accepts.
        this.visibleItems = value.filter { frame -> LanguageProvider.accepts(frame.visible, this.cloudApplication, this.valueSource) }
    }

    private var visibleItems: List<Carousel.Frame> = listOf()
    private var allItems = listOf<Carousel.Frame>()

    /**
     * The page key returned by instantiateItem is the layout itself, so identity of view and key
     * is the match.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun getCount() = this.visibleItems.size

    /** Every page is rebuilt on notifyDataSetChanged, so pages show the current frames. */
    override fun getItemPosition(obj: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(container.context)
        val layout = inflater.inflate(R.layout.app_carousel_field_frame, container, false) as ViewGroup

        val frame = this.visibleItems[position]

        // Without a valueSource, both the caption and the URL stay null, so the page shows no
        // image and no caption.
        val caption = valueSource?.resolve(frame.caption)
        var imageUrl: String? = null

        valueSource?.resolve(frame.url)?.run {
            val translatedUrl = LanguageProvider.applyLanguage(this, frame.isProxied)
            // A blank translated URL leaves imageUrl null, so no image is loaded and no click
            // handler is set.
            if(translatedUrl.isNotBlank()) {
                imageUrl = translatedUrl
            }
        }

        imageUrl?.let {
            val imageView = layout.findViewById<ImageView>(R.id.frame_image)
            ImageLoader.loadImage(activity, it, imageView)
            layout.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    val intent = Intent(activity, ImageZoomActivity::class.java)
                    intent.putExtra("com.prilavik.one.EXTRA_IMAGE_URL", it)
                    intent.putExtra("com.sitiron.one.EXTRA_CAPTION_TEXT", caption)
                    ImageZoomActivity.putSmallImageExtra(activity, intent, layout.findViewById<ImageView>(R.id.frame_image).drawable)
                    // The shared-element name "image" must match the name used by the zoom
                    // activity for the transition to animate.
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, layout.findViewById(R.id.frame_image), "image")
                    activity.startActivity(intent, options.toBundle())
                }
            })
        }

        layout.findViewById<TextView>(R.id.frame_caption).apply {
            // Null, empty or whitespace-only captions remove the caption view from layout
            // entirely.
            this.visibility = if(caption.isNullOrBlank()) View.GONE else View.VISIBLE
            text = caption
        }

        // Inflate used attachToRoot false, so the PagerAdapter contract requires adding the page
        // here.
        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The object is the layout returned by instantiateItem.
        container.removeView(obj as View)
    }

}
