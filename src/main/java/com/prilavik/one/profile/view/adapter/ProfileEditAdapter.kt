/*
 * Drives the profile editor list, with one header row at position 0 and one row per setting entry
 * after it, so the entry at list index i sits at adapter position i + 1. setProfileHeader and
 * setNames store banner and profile picture state in fields and ask for position 0 to be rebound.
 * onBindViewHolder then shows a local bitmap when one is set and otherwise falls back to
 * ProfileImageBinder. submitSettings fills the list on its first non-empty call and later runs a
 * DiffUtil pass in which the header only ever matches itself.
 */
package com.prilavik.one.profile.view.adapter

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.databinding.EditProfileEntryBinding
import com.prilavik.one.imagetools.ImageUtils
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.view.ui.ProfileImageBinder
import com.prilavik.one.profile.viewmodels.EditProfileViewModel.SettingEntry
import kotlin.math.roundToInt

class ProfileEditAdapter(
    private val fragment: Fragment,
    private val onProfilePictureClicked: (View) -> Unit,
    private val onBannerPictureClicked: (View) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(fragment.requireContext())
    /**
     * Replaced by a new list on each diffed update, so nothing outside may keep a reference to it.
     */
    private var settings = mutableListOf<SettingEntry>()
    private var bannerUrl: String? = null
    private var bannerColor: Int? = null
    private var bannerBitmap: Bitmap? = null
    private var profileName: String? = null
    private var profileImageUrl: String? = null
    private var profileBitmap: Bitmap? = null

    /**
     * A null URL or color keeps the earlier value, but the banner is always replaced, so a null
     * banner falls back to the generated banner.
     */
    fun setProfileHeader(url: String?, color: Int?, banner: Bitmap?) {
        bannerBitmap = banner
        url?.also { bannerUrl = it }
        color?.also { bannerColor = it }
        notifyItemChanged(0)
    }

    fun setNames(name: String?, imageUrl: String?, profilePicture: Bitmap?) {
        // The header is redrawn when any of the three values changes.
        val changed = profilePicture !== profileBitmap ||
            (name != null && name != profileName) || (imageUrl != null && imageUrl != profileImageUrl)
        profileBitmap = profilePicture
        name?.also { profileName = it }
        imageUrl?.also { profileImageUrl = it }

        if (changed) notifyItemChanged(0)
    }

    /**
     * View type 0 is the header; every other type builds a data-bound entry row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        when (viewType) {
            0 -> {
                val view = layoutInflater
                    .inflate(R.layout.edit_profile_header, parent, false) as ViewGroup
                HeaderViewHolder(view)
            }

            else -> {
                val binding = EditProfileEntryBinding.inflate(layoutInflater, parent, false)
                // Without a lifecycle owner, LiveData used in the entry layout would not be
                // observed, so values changed later would never reach the row.
                binding.lifecycleOwner = fragment
                EntryViewHolder(binding)
            }
        }

    // Position 0 is the header, all later positions are setting entries
    override fun getItemViewType(position: Int) =
        if (position > 0) 1 else 0

    /**
     * The header row is always present, so an empty settings list still gives a count of 1.
     */
    override fun getItemCount() = settings.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // A local bitmap wins over the URL and color, so a freshly picked banner shows even if
            // bannerUrl is set.
            bannerBitmap?.apply { holder.bannerView.setImageBitmap(this) }
                ?: let {
                    ProfileImageBinder.bindBanner(
                        fragment, holder.bannerView, bannerUrl, bannerColor
                    )
                }

            profileBitmap?.apply {
                // The second argument is half the side length, rounded. For example, a side of 241
                // px gives 121, since 120.5 rounds up.
                val size = ImageUtils.dpToPx(80)
                val profilePic = ImageUtils.toRoundedBitmap(
                    this,
                    (size / 2.0).roundToInt(),
                    ImageUtils.Size(size, size)
                )
                holder.profileView.setImageBitmap(profilePic)
            } ?: let {
                ProfileImageBinder.bindProfileImage(
                    fragment, holder.profileView, profileImageUrl, profileName,
                    ProfileType.USER
                )
            }

            // The listeners are set again on every bind, and each new listener replaces the one
            // before it.
            holder.bannerView.setOnClickListener {
                onBannerPictureClicked.invoke(
                    it
                )
            }
            holder.profileView.setOnClickListener { onProfilePictureClicked.invoke(it) }
        } else if (holder is EntryViewHolder) {
            // Subtracting 1 skips the header row to reach the list index.
            holder.binding.setting = settings[position - 1]
        }
    }

    fun submitSettings(newSettings: List<SettingEntry>) {
        // The first fill inserts from position 1, below the header. If this first list is empty,
        // nothing is inserted and the next call takes this branch again.
        if (settings.isEmpty()) {
            settings.addAll(newSettings)
            notifyItemRangeInserted(1, settings.size)
        } else {
            // calculateDiff runs synchronously and reads the current settings, so the old list
            // must stay in place until it returns.
            val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = settings.size + 1
                override fun getNewListSize() = newSettings.size + 1
                // Rows are matched by key. For example, old entries [a, b] and new entries [b]
                // give a removal at position 1 and keep b.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                    if (oldItemPosition == 0 || newItemPosition == 0) oldItemPosition == newItemPosition
                    else settings[oldItemPosition - 1].key == newSettings[newItemPosition - 1].key

                // Compares the current LiveData values. For example, the same key with a value
                // changed from "x" to "y" leads to a change notification and a rebind of that row.
                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                    if (oldItemPosition == 0 || newItemPosition == 0) oldItemPosition == newItemPosition
                    else settings[oldItemPosition - 1].valueLive.value == newSettings[newItemPosition - 1].valueLive.value
            })

            // Swapped before dispatch, so that the rebinds it triggers read the new entries.
            settings = newSettings.toMutableList()
            diffResult.dispatchUpdatesTo(this)
        }
    }

    class HeaderViewHolder(root: ViewGroup) : RecyclerView.ViewHolder(root) {
        val bannerView: ImageView = itemView.findViewById(R.id.banner)
        val profileView: ImageView = itemView.findViewById(R.id.profile)
    }

    class EntryViewHolder(val binding: EditProfileEntryBinding) :
        RecyclerView.ViewHolder(binding.root)
}
