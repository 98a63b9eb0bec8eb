/*
 * Backs a profile screen by turning one repository's profile LiveData into display fields, and
 * exposes the profile's card stream plus, on the user's own profile, the bookmarks stream. Every
 * derived field maps from profileData, so each new profile emission refreshes them all. Both
 * coroutine scopes share parentJob, and onCleared cancels it and removes the forever observer
 * registered in init. Subscribing is optimistic: the UI value flips at once and is restored if the
 * repository reports failure.
 */
package com.prilavik.one.profile.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.prilavik.one.appusage.AuthPreferences
import com.prilavik.one.appusage.UserData
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.profile.model.ChannelProfile
import com.prilavik.one.profile.model.UserProfile
import com.prilavik.one.profile.model.ProfileType
import com.prilavik.one.profile.dataaccess.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProfileViewModel(
    val userId: Long,
    val type: ProfileType
) : ViewModel() {

    /**
     * Fixed at construction: true only for a USER profile whose id equals the signed-in id;
     * channel profiles are never own.
     */
    val isOwnProfile = type == ProfileType.USER && UserData.oneUserId == userId

    private val parentJob = Job()

    /**
     * Both scopes run on Main and share parentJob, so cancelling it stops work launched from
     * either.
     */
    val uiScope = CoroutineScope(Dispatchers.Main + parentJob)
    private val dataScope = CoroutineScope(Dispatchers.Main + parentJob)

    private val repository = ProfileRepository.getOrCreate(userId, type, dataScope)

    /**
     * Null when either the loaded profile or its channelProfile is null, so every field below sees
     * null then.
     */
    private val profileData = Transformations.map(repository.getProfile()) { it?.channelProfile }

    val name = Transformations.map(profileData) { it?.name }

    // Joins both subtitle parts with a bullet only when both are present
    val subtitle = Transformations.map(profileData) { if (it is UserProfile) "${it.subtitleFirst ?: ""}${if (it.subtitleFirst?.isNotBlank() == true && it.subtitleSecond?.isNotBlank() == true) " \u2022 " else ""}${it.subtitleSecond ?: ""}" else "" }

    val subtitleAvailable = Transformations.map(subtitle) { !it.isNullOrBlank() }

    val description = Transformations.map(profileData) { it?.description }

    val descriptionAvailable = Transformations.map(description) { !it.isNullOrBlank() }

    private val subscribedMutable = MutableLiveData<Boolean>()

    /**
     * Each profile emission overwrites subscribedMutable with the server value, replacing any
     * optimistic value from toggleSubscribe. The same instance is returned so toggleSubscribe's
     * writes reach observers.
     */
    val subscribed = Transformations.switchMap(profileData) {
        subscribedMutable.value = (it as? ChannelProfile)?.subscribed ?: false
        subscribedMutable
    }

    /**
     * False when the profile is not a ChannelProfile or mandatory is null, since null == false is
     * false.
     */
    val canSubscribe = Transformations.map(profileData) { (it as? ChannelProfile)?.mandatory == false }

    /**
     * True means idle: toggleSubscribe sets it false when a request starts and back to true when
     * it ends.
     */
    private val subscribeInProgressMutable = MutableLiveData<Boolean>().apply { value = true }

    val subscribeInProgress: LiveData<Boolean> = subscribeInProgressMutable

    val editorOpen = MutableLiveData<Boolean>()

    /**
     * Set to false when the profile changed on the server (after an edit is saved); the profile is
     * then loaded again.
     */
    val profileLoaded = MutableLiveData<Boolean>()

    /**
     * Only an explicit false calls getProfile again; true and null do nothing.
     */
    private val reloadObserver = Observer<Boolean> { if (it == false) repository.getProfile() }

    init {
        profileLoaded.observeForever(reloadObserver)
    }

    val defaultBannerRes = AuthPreferences.getDefaultBannerRes()

    val defaultImageRes = AuthPreferences.getDefaultImageRes()

    val defaultAvatarRes = AuthPreferences.getDefaultImageRes()

    val banner = Transformations.map(profileData) { it?.banner }

    val image = Transformations.map(profileData) { it?.image }

    private val cardsRepository = CardRepository.getStreamForProfile(type, userId)

    val cardsLoading = Transformations.map(cardsRepository.getStateLiveData()) { it == CardRepository.LoadState.LOADING }

    val cards = cardsRepository.getCards()

    /**
     * Bookmarks are fetched only on the own profile; otherwise ownCardsLoading and ownCards stay
     * null.
     */
    private val ownCardsRepository = if (isOwnProfile) {
        CardRepository.getStream(CardRepository.StreamType.BookmarksType)
    } else {
        null
    }

    val ownCardsLoading =
        ownCardsRepository?.let { Transformations.map(it.getStateLiveData()) { state -> state == CardRepository.LoadState.LOADING } }

    val ownCards = ownCardsRepository?.getCards()

    /**
     * Null enableChat counts as disabled, and chat is never offered on the own profile.
     */
    val chatEnabled = Transformations.map(profileData) { it is UserProfile && it.id != UserData.oneUserId && it.enableChat == true }

    val contactEmail = Transformations.map(profileData) {
        if (it is UserProfile && it.id != UserData.oneUserId && !it.contactEmail.isNullOrBlank()) {
            it.contactEmail
        } else {
            null
        }
    }

    val emailAvailable = Transformations.map(contactEmail) { it != null }

    val phone = Transformations.map(profileData) {
        if (it is UserProfile && it.id != UserData.oneUserId && !it.phone.isNullOrBlank()) {
            it.phone
        } else {
            null
        }
    }

    val phoneAvailable = Transformations.map(phone) { it != null }

    /**
     * Refreshes run in order: bookmarks start only after the profile cards refresh returns.
     */
    fun refreshCards(): Job = dataScope.launch {
        cardsRepository.refresh()
        ownCardsRepository?.refresh()
    }

    fun toggleSubscribe() {
        subscribeInProgressMutable.value = false
        // A null current value counts as not subscribed, so the first toggle subscribes. Example:
        // subscribed true gives subscribe false; the UI shows unsubscribed at once, and a false
        // result restores true.
        val subscribe = subscribed.value != true
        subscribedMutable.value = subscribe
        dataScope.launch {
            val result = repository.toggleSubscribe(userId, subscribe)
            // Revert the optimistic state when the request failed
            if (!result) {
                subscribedMutable.value = !subscribe
            }
            subscribeInProgressMutable.value = true
        }
    }

    /**
     * The forever observer would otherwise keep this view model referenced after clearing;
     * cancelling parentJob stops pending refreshes and toggles.
     */
    override fun onCleared() {
        super.onCleared()
        profileLoaded.removeObserver(reloadObserver)
        parentJob.cancel()
    }

    class ProfileViewModelFactory(private val userId: Long, private val type: ProfileType) : ViewModelProvider.Factory {

        /**
         * Builds a ProfileViewModel whatever modelClass is asked for, via an unchecked cast.
         */
        override fun <T : ViewModel?> create(modelClass: Class<T>): T = ProfileViewModel(userId, type) as T
    }
}
