/*
 * Shows the terms of use that TermsViewModel loads, and reports accept or cancel to the host
 * activity through FragmentResultListener. The view model's LiveData fields drive the data-bound
 * layout: loading and accepting control the spinner and its text, terms fills the content, failed
 * shows the error state and retryButtonTint colors the retry button. Terms HTML has its list tags
 * renamed so that ListTagHandler draws them; if parsing fails, the raw text is shown instead. The
 * full-auth flag is read from arguments in onCreate and returned as 1 or 0 when acceptance
 * completes.
 */
package com.prilavik.one.auth.view.ui

import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.widget.ImageViewCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.auth.viewmodels.TermsViewModel
import com.prilavik.one.databinding.FragmentTermsBinding
import com.prilavik.one.html.ListTagHandler
import com.prilavik.one.utils.Logger

class TermsFragment : Fragment() {

    private lateinit var binding: FragmentTermsBinding
    /**
     * The view model is created on first use, in onViewCreated. The onAccepted lambda reads
     * isFullAuth when it runs, so it always sees the value set in onCreate.
     */
    private val viewModel: TermsViewModel by lazy {
        val onAccepted: () -> Unit = {
            (activity as FragmentResultListener?)?.onFragmentResult(
                this,
                true,
                if (isFullAuth) 1 else 0
            )
        }
        // The callback is set again on a view model that outlives an earlier fragment.
        ViewModelProviders
            .of(this, TermsViewModel.Factory(onAccepted)).get(TermsViewModel::class.java).also { it.onAccepted = onAccepted }
    }
    /**
     * Stays false when the fragment has no arguments, for example if it was built without
     * newInstance.
     */
    private var isFullAuth = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The key must match the one written in newInstance, or the flag always reads false.
            isFullAuth = arguments?.getBoolean("com.prilavik.one.ARG_IS_FULL_AUTH") ?: false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_terms, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.setAcceptListener(View.OnClickListener { viewModel.accept() })
        binding.setCancelListener(View.OnClickListener {
            (activity as FragmentResultListener?)?.onFragmentResult(
                this@TermsFragment,
                false
            )
        })
        binding.setRetryListener(View.OnClickListener { viewModel.retry() })

        // Loading and accepting both set the same loading flag, so the most recent emission
        // decides the spinner. For example, accepting emitting false hides the spinner even if
        // loading is still true.
        viewModel.loading.observe(this, Observer {
            val isLoading = it == true
            binding.setLoading(isLoading)
            if (isLoading) {
                binding.setLoadingText(getString(R.string.terms_loading_text))
            }
        })
        viewModel.accepting.observe(this, Observer {
            val isAccepting = it == true
            binding.setLoading(isAccepting)
            if (isAccepting) {
                binding.setLoadingText(getString(R.string.terms_accepting_text))
            }
        })
        viewModel.terms.observe(this, Observer {
            if (it != null) {
                // The tags are renamed so the parser passes them to ListTagHandler as unknown
                // tags. For example, "<li>" becomes "<sli>" and "</ul>" becomes "</sul>".
                var source = it.content
                    .replace(Regex("<(/?)((?:li)|(?:ul)|(?:ol))>"), "<$1s$2>") //this make list items show
                try {
                    @Suppress("DEPRECATION")
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        binding.setTerms(
                            Html.fromHtml(
                                source,
                                null,
                                ListTagHandler()
                            ) as Spannable
                        )
                    } else {
                        binding.setTerms(
                            Html.fromHtml(
                                source,
                                Html.FROM_HTML_MODE_LEGACY,
                                null,
                                ListTagHandler()
                            ) as Spannable
                        )
                    }
                } catch (e: Exception) {
                    // Any exception, including the cast to Spannable, is logged with the whole
                    // HTML source, and then the raw marked-up text is shown as plain text.
                    Logger.d("There was an error converting Terms of Use HTML.\n$source", e, "TermsFragment")
                    // On error, show plain text.
                    binding.setTerms(Spannable.Factory().newSpannable(source))
                }
                // The content is made visible on both the parsed path and the fallback path.
                binding.setContentVisible(true)
            }
        })
        // A null value counts as not failed and hides the error view.
        viewModel.failed.observe(this, Observer { binding.setErrorVisible(it == true) })
        // A null tint leaves the retry button's current tint unchanged.
        viewModel.retryButtonTint.observe(this, Observer<Int?> {
            it?.let { tint ->
                ImageViewCompat.setImageTintList(
                    requireView().findViewById<ImageButton>(R.id.retry_button),
                    ColorStateList.valueOf(tint)
                )
            }
        })
    }

    companion object {

        /**
         * Stores the flag in the arguments Bundle so that onCreate can read it.
         */
        fun newInstance(isFullAuth: Boolean): TermsFragment {
            return TermsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("com.prilavik.one.ARG_IS_FULL_AUTH", isFullAuth)
                }
            }
        }
    }
}
