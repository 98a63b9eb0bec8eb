/*
 * Shows a profile screen with banner, avatar, HTML description, contact and subscribe buttons, and
 * card content below them. newInstance packs the id and type into the arguments, and onCreate uses
 * them to get an activity-scoped ProfileViewModel, which must be set before onCreateView runs.
 * onCreateView binds the layout and observes LiveData so that images, button styling and the
 * description redraw whenever an input changes. onViewCreated then fills cards_content with either
 * a tabbed pager (own profile) or a single stream, and both paths end in handleStream, which links
 * a card list and a loading flag to a RecyclerView with an empty state and pull-to-refresh.
 */
package com.prilavik.one.profile.view.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.prilavik.one.R
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.chat.dataaccess.ChatRepository
import com.prilavik.one.chat.models.CreateChatRequest
import com.prilavik.one.chat.view.ui.ConversationActivity
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.databinding.FragmentProfileBinding
import com.prilavik.one.imagetools.IconDrawable
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.main.view.adapter.CardStreamAdapter
import com.prilavik.one.model.Card
import com.prilavik.one.preferences.view.ui.PreferencesActivity
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.adapter.ProfileStreamPagerAdapter
import com.prilavik.one.profile.viewmodels.ProfileViewModel
import com.prilavik.one.text.LinkMovement
import com.prilavik.one.utils.Logger
import com.prilavik.one.utils.ToastUtils
import com.prilavik.one.views.MarginItemDecoration

import kotlinx.coroutines.launch

class ProfileFragment : Fragment() {

    companion object {
        /**
         * The keys carry the class's full name so they cannot clash with other entries in the same
         * arguments bundle.
         */
        private const val ARG_PROFILE_ID = "com.prilavik.one.ProfileFragment.ARG_PROFILE_ID"
        private const val ARG_PROFILE_TYPE = "com.prilavik.one.ProfileFragment.ARG_PROFILE_TYPE"

        /**
         * The values go into the arguments rather than fields, so the framework restores them when
         * it recreates the fragment.
         */
        fun newInstance(id: Long, profileType: ProfileType): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            args.putLong(ARG_PROFILE_ID, id)
            args.putSerializable(ARG_PROFILE_TYPE, profileType)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var viewModel: ProfileViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the fragment is not attached, this returns without setting viewModel.
        val context = activity ?: return

        // getLong returns 0 for a missing key, so id is null only when arguments itself is null; a
        // bundle without the key yields id 0.
        val id = arguments?.getLong(ARG_PROFILE_ID)
        val profileType = arguments?.getSerializable(ARG_PROFILE_TYPE) as ProfileType?

        if (id != null && profileType != null) {
            // Scoped to the activity and keyed by class, so the factory runs only when the
            // activity holds no ProfileViewModel yet; otherwise the existing instance is returned
            // unchanged.
            viewModel = ViewModelProviders.of(
                context,
                ProfileViewModel.ProfileViewModelFactory(id, profileType)
            ).get(ProfileViewModel::class.java)
        } else {
            ToastUtils.show(context, "Could not load profile ID or type.")
            Logger.d("Could not load profile ID or type. arguments == null -> ${arguments == null}")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root itself.
        val binding = FragmentProfileBinding.inflate(inflater, container, false)
        // Handlers supplies the click targets referenced by the layout's binding expressions.
        binding.handlers = Handlers()
        binding.viewModel = viewModel
        // Lets layout expressions observe the view model's LiveData and stop doing so when the
        // view is destroyed.
        binding.lifecycleOwner = viewLifecycleOwner

        // The banner depends on two LiveData values, so each observer reads the other's current
        // value; whichever updates last redraws with both.
        viewModel.defaultBannerRes.observe(viewLifecycleOwner, Observer {
            binding.root.findViewById<ImageFilterView>(R.id.banner).let { banner ->
                ProfileImageBinder.bindBanner(this, banner, viewModel.banner.value, it)
            }
        })

        viewModel.banner.observe(viewLifecycleOwner, Observer {
            binding.root.findViewById<ImageFilterView>(R.id.banner).let { banner ->
                ProfileImageBinder.bindBanner(this, banner, it, viewModel.defaultBannerRes.value)
            }
        })

        // Only user profiles redraw the avatar when the name changes; for other types the name is
        // read only when the image changes.
        if (viewModel.type == ProfileType.USER) {
            viewModel.name.observe(viewLifecycleOwner, Observer {
                binding.root.findViewById<ImageView>(R.id.profile).let { profile ->
                    ProfileImageBinder.bindProfileImage(
                        this,
                        profile,
                        viewModel.image.value,
                        it,
                        viewModel.type
                    )
                }
            })
        }

        viewModel.image.observe(viewLifecycleOwner, Observer {
            binding.root.findViewById<ImageView>(R.id.profile).let { profile ->
                ProfileImageBinder.bindProfileImage(
                    this,
                    profile,
                    it,
                    viewModel.name.value,
                    viewModel.type
                )
            }
        })

        // defaultImageRes is passed to setColorFilter and setTextColor, so it is used as a colour
        // int here. The edit button is always styled as unsubscribed, which gives it the outlined
        // look.
        viewModel.defaultImageRes.observe(viewLifecycleOwner, Observer { defaultImageRes ->
            binding.root.findViewById<Button>(R.id.subscribe_button).let {
                updateButtonStyle(it, viewModel.subscribed.value, defaultImageRes)
            }
            binding.root.findViewById<Button>(R.id.edit_button).let {
                updateButtonStyle(it, false, defaultImageRes)
            }
            // A null colour leaves the icon tints as they were.
            defaultImageRes?.let {
                binding.root.findViewById<ImageView>(R.id.settings).setColorFilter(it)
                binding.root.findViewById<ImageView>(R.id.new_chat).setColorFilter(it)
                binding.root.findViewById<ImageView>(R.id.call_phone).setColorFilter(it)
                binding.root.findViewById<ImageView>(R.id.send_mail).setColorFilter(it)
            }
        })

        // updateButtonStyle does nothing while the colour is still null, so the defaultImageRes
        // observer restyles the button once the colour arrives.
        viewModel.subscribed.observe(viewLifecycleOwner, Observer {
            binding.root.findViewById<Button>(R.id.subscribe_button).let { button ->
                updateButtonStyle(button, it, viewModel.defaultImageRes.value)
            }
        })

        // Links in the parsed HTML respond to taps only with a movement method set.
        binding.description.movementMethod = LinkMovement.getInstance()

        // A null description clears the text.
        viewModel.description.observe(viewLifecycleOwner, Observer { description ->
            binding.description.text = description?.let { text ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(text, null, null)
                } else {
                    // FROM_HTML_MODE_LEGACY keeps the pre-N parsing behaviour, so both branches
                    // produce the same spacing.
                    Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, null, null)
                }
            }
        })

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The activity is passed on as the context because handleStream casts it to
        // PrilavikActivity.
        val context = activity ?: return

        if (viewModel.isOwnProfile) {
            setupViewPager(context)
        } else {
            setupStreamLayout(context)
        }
    }

    /**
     * The pager is inflated with attachToRoot false and then added, so it picks up layout params
     * from cards_content.
     */
    private fun setupViewPager(activity: Activity) {
        val contentLayout = requireView().findViewById<FrameLayout>(R.id.cards_content)
        val profileStreamsWrapper =
            layoutInflater.inflate(
                R.layout.profile_tabs,
                contentLayout, false
            ) as ViewPager
        contentLayout.addView(profileStreamsWrapper)
        // The adapter calls back into handleStream for each page, passing that page's view, card
        // list and loading flag.
        profileStreamsWrapper.adapter =
            ProfileStreamPagerAdapter(activity, viewModel) { context, view, data, loading ->
                handleStream(context, view, data, loading)
            }
        profileStreamsWrapper.findViewById<TabLayout>(R.id.profile_tabs)
            .setupWithViewPager(profileStreamsWrapper)
        // Icons are set after setupWithViewPager because that call rebuilds the tabs from the
        // adapter, which would discard earlier icons. getTabAt returns null if the adapter has
        // fewer pages.
        profileStreamsWrapper.findViewById<TabLayout>(R.id.profile_tabs).getTabAt(0)
            ?.setIcon(R.drawable.ic_my_cards)
        profileStreamsWrapper.findViewById<TabLayout>(R.id.profile_tabs).getTabAt(1)
            ?.setIcon(R.drawable.ic_bookmarks)
        // defaultAvatarRes is used as a colour int for the tab indicator; a null value keeps the
        // current colour.
        viewModel.defaultAvatarRes.observe(viewLifecycleOwner, Observer { avatarRes ->
            avatarRes?.let {
                profileStreamsWrapper.findViewById<TabLayout>(R.id.profile_tabs)
                    .setSelectedTabIndicatorColor(it)
            }
        })
    }

    private fun setupStreamLayout(context: Context) {
        val contentLayout = requireView().findViewById<FrameLayout>(R.id.cards_content)
        val cardsStreamWrapper = layoutInflater.inflate(
            R.layout.profile_stream,
            contentLayout, false
        )
        contentLayout.addView(cardsStreamWrapper)
        // Passing a root attaches the empty-state layout directly, next to the stream.
        // contentLayout is then passed as the stream view so that lookups cover both inflated
        // layouts.
        layoutInflater.inflate(R.layout.profile_no_items, contentLayout)
        handleStream(
            context,
            contentLayout,
            viewModel.cards,
            viewModel.cardsLoading
        )
    }

    /**
     * An inner class, so the handlers can reach the fragment's viewModel and activity. The view
     * parameters match the binding's listener signature and are otherwise unused.
     */
    inner class Handlers {
        fun onBackClicked(view: View) {
            activity?.onBackPressed()
        }

        fun onEditClicked(view: View) {
            // Only sets editorOpen; whatever observes that flag reacts to it.
            viewModel.editorOpen.value = true
        }

        fun onSettingsClicked(view: View) {
            val context = this@ProfileFragment.context ?: return
            startActivity(
                Intent(
                    context,
                    PreferencesActivity::class.java
                )
            )
        }

        fun onSubscribeClicked(view: View) {
            viewModel.toggleSubscribe()
        }

        fun onNewChatClicked(view: View) {
            // createChat suspends inside the view model's uiScope. A returned id of zero or less
            // is treated as failure.
            viewModel.uiScope.launch {
                val createChatRequest =
                    CreateChatRequest(userIds = listOf(viewModel.userId), isDirect = true)
                val newChatId = ChatRepository.createChat(createChatRequest)

                if (newChatId > 0) {
                    // activity is read again after the suspension because the fragment may have
                    // detached while waiting; in that case the result is dropped.
                    activity?.let {
                        val intent = Intent(it, ConversationActivity::class.java).apply {
                            putExtra(ConversationActivity.EXTRA_CHANNEL_ID, newChatId)
                        }
                        it.startActivity(intent)
                    }
                } else {
                    activity?.let {
                        ToastUtils.show(it, R.string.chat_create_conversation_error)
                    }
                }
            }
        }

        fun onEmailClicked(view: View) {
            // Without an email address or an attached context, the tap does nothing.
            val email = viewModel.contactEmail.value ?: return
            val context = this@ProfileFragment.context ?: return

            val uri = Uri.parse("mailto:$email")
            val intent = Intent(Intent.ACTION_VIEW).apply { data = uri }

            // resolveActivity checks that some app handles the mailto URI; otherwise a toast is
            // shown instead of starting an intent that nothing can receive.
            if (intent.resolveActivity(context.packageManager) != null)
                context.startActivity(intent)
            else
                ToastUtils.show(context, R.string.toast_no_app_for_email)
        }

        fun onCallClicked(view: View) {
            val phone = viewModel.phone.value ?: return
            val context = this@ProfileFragment.context ?: return

            // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
            // permission.
            val intent =
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))

            if (intent.resolveActivity(context.packageManager) != null)
                context.startActivity(intent)
            else ToastUtils.show(context, R.string.toast_no_app_for_phone_call)
        }
    }

    /**
     * Shared by the pager pages and the single-stream layout; every view is looked up inside
     * streamView.
     */
    private fun handleStream(
        context: Context,
        streamView: View,
        data: LiveData<List<Card>>,
        loading: LiveData<Boolean>
    ) {
        // The hosting activity must be a PrilavikActivity, otherwise this cast throws.
        val adapter =
            CardStreamAdapter(
                context as PrilavikActivity,
                streamView.findViewById(R.id.card_stream),
                cardCallbacks,
                trackItemVisibility = false
            )
        streamView.findViewById<RecyclerView>(R.id.card_stream).apply {
            this.adapter = adapter
            // Adds margins from the stream_margins dimension around the items.
            addItemDecoration(
                MarginItemDecoration(
                    ImageUtils.getDimenPixelSize(R.dimen.stream_margins)
                )
            )
            // A LinearLayoutManager without extra arguments lays the cards out vertically.
            layoutManager = LinearLayoutManager(context)
        }

        // For example, an empty or null list gives hasItems false: no_items_view becomes VISIBLE
        // and card_stream GONE. A list of three cards reverses both.
        data.observe(viewLifecycleOwner, Observer { list ->
            val hasItems = !list.isNullOrEmpty()
            streamView.findViewById<TextView>(R.id.no_items_view).apply {
                visibility = if (hasItems) View.GONE else View.VISIBLE
            }

            streamView.findViewById<RecyclerView>(R.id.card_stream).apply {
                visibility = if (hasItems) View.VISIBLE else View.GONE
            }
            // A null list leaves the adapter's previous data in place.
            list?.let {
                adapter.setData(it)
            }
        })

        // A null loading value counts as not refreshing.
        loading.observe(viewLifecycleOwner, Observer { isLoading ->
            streamView.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing =
                isLoading == true
        })

        streamView.findViewById<SwipeRefreshLayout>(R.id.refresh)
            .setOnRefreshListener {
                // The swipe gesture turns the spinner on by itself; it turns off only when loading
                // later emits something other than true.
                viewModel.refreshCards()
            }
    }

    // Card intents are started from the hosting activity so that it receives the results.
    private val cardCallbacks = object : SummaryCard.IntentStarter() {
        // Initialised when the fragment is constructed, so it exists before handleStream reads it.
        // A detached fragment drops the request.
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            activity?.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * subscribed true gives a filled button: a colour-tinted background, white bold text and a
     * checkmark at the start. false or null gives the outlined style with coloured text and no
     * icon.
     */
    private fun updateButtonStyle(button: Button, subscribed: Boolean?, defaultImageRes: Int?) {
        val context = this.context ?: return
        // With no colour yet, the button is left unchanged.
        defaultImageRes ?: return
        if (subscribed == true) {
            // SRC_ATOP paints the colour over every opaque pixel of the background. Applied to the
            // outlined background below, this fills its whole shape.
            button.background.setColorFilter(defaultImageRes, PorterDuff.Mode.SRC_ATOP)
            button.setTextColor(Color.WHITE)

            // The relative setter does not size the drawable, so it is fixed at 18 dp first.
            IconDrawable.fromResource(R.drawable.ic_prilavik_checkmark)?.let {
                it.setSize(
                    ImageUtils.dpToPx(18),
                    ImageUtils.dpToPx(18)
                )
                DrawableCompat.setTint(it, Color.WHITE)
                button.setCompoundDrawablesRelative(it, null, null, null)
            }

            TextViewCompat.setTextAppearance(button, R.style.TextAppearance_Prilavik_Bold)
        } else {
            // Replaces the background entirely, so the outline colour always matches the latest
            // colour passed in.
            button.background = createOutlinedBackground(context, defaultImageRes)
            button.setTextColor(defaultImageRes)
            button.setCompoundDrawablesRelative(null, null, null, null)
            TextViewCompat.setTextAppearance(
                button,
                R.style.TextAppearance_Prilavik_ActionableText
            )
        }
    }

    /**
     * Builds a white rectangle with 5 dp corners and a 1 dp stroke in the given colour, wrapped in
     * a ripple tinted with the theme's colorControlHighlight. With a null mask, the outline shape
     * bounds the ripple.
     */
    private fun createOutlinedBackground(context: Context, @ColorInt foregroundColor: Int): Drawable {
        val outline = GradientDrawable()
        outline.cornerRadius = ImageUtils.dpToPx(5).toFloat()
        outline.setStroke(ImageUtils.dpToPx(1), foregroundColor)
        outline.setColor(Color.WHITE)

        // The attribute is read as a resource reference and then resolved to a colour through
        // ContextCompat.
        val colorsAttr = context.obtainStyledAttributes(intArrayOf(android.R.attr.colorControlHighlight))
        val colorControlHighlight = colorsAttr.getResourceId(0, 0)
        val ripple = RippleDrawable(
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    context,
                    colorControlHighlight
                )
            ), outline, null
        )
        // The TypedArray must be recycled once it has been read and cannot be used after that.
        colorsAttr.recycle()
        return ripple
    }
}
