/*
 * Hosts the search overlay. Pressing the keyboard's search action sends the trimmed text to
 * CardRepository.search. The fragment observes CardRepository.searchResults to fill a
 * CardStreamAdapter and to show or hide the empty text. Opening the view hides the bottom
 * navigation through the activity's MainViewModel. Destroying the view clears the shared results
 * and shows the navigation again, so a later overlay starts empty. Taps on result cards start
 * activities through this fragment, so their results come back to it.
 */
package com.prilavik.one.search.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.cards.view.ui.SummaryCard
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.main.dataaccess.CardRepository
import com.prilavik.one.main.view.adapter.CardStreamAdapter
import com.prilavik.one.main.viewmodels.MainViewModel

/**
 * The search overlay of the main screen: the user types a text, and the cards the server finds
 * for it are listed as summary cards. While it is open the bottom navigation is hidden.
 */
class SearchFragment : Fragment() {

    /**
     * Taken from the activity, not the fragment, so the flag set here lives on the same instance
     * the activity and its other fragments get.
     */
    private val mainViewModel: MainViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
    }

    /**
     * Routes card-started activities through the fragment's startActivityForResult, so the result
     * arrives in this fragment's onActivityResult.
     */
    private val starter = object : SummaryCard.IntentStarter() {
        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            this@SearchFragment.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val input = view.findViewById<EditText>(R.id.search_text)
        val list = view.findViewById<RecyclerView>(R.id.search_results)
        val empty = view.findViewById<TextView>(R.id.search_empty)

        val adapter = CardStreamAdapter(requireActivity() as PrilavikActivity, list, starter, trackItemVisibility = false)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        // Returning true consumes the search action even for blank text, which sends no request;
        // other actions return false and keep their default handling.
        input.setOnEditorActionListener { field, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val query = field.text.toString().trim()
                if (query.isNotEmpty()) {
                    CardRepository.search(query)
                }
                true
            } else {
                false
            }
        }

        // Null means "no search yet" (or a failed one): then neither results nor the empty text.
        CardRepository.searchResults.observe(viewLifecycleOwner, Observer { results ->
            adapter.setData(results.orEmpty())
            empty.visibility = if (results != null && results.isEmpty()) View.VISIBLE else View.GONE
        })

        mainViewModel.bottomNavVisible.value = false
        input.requestFocus()
    }

    override fun onDestroyView() {
        CardRepository.clearSearchResults()
        mainViewModel.bottomNavVisible.value = true
        super.onDestroyView()
    }

    companion object {
        /** A new, empty search overlay. */
        fun newInstance(): SearchFragment = SearchFragment()
    }
}
