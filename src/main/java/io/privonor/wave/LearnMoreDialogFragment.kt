/*
 * Shows a dialog whose text view displays the string given at construction, minus its first
 * character. The text is read back from the fragment arguments when needed. The binding is created
 * in onCreateView before onViewCreated fills it.
 */
package io.privonor.wave

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import io.privonor.wave.databinding.DialogTcfLearnMoreBinding

public class LearnMoreDialogFragment() : DialogFragment() {
    // The text travels in the arguments, so the FragmentManager can recreate the dialog, e.g.
    // after a rotation.
    constructor(illustrations: String) : this() {
        arguments = Bundle().apply { putString("illustrations", illustrations) }
    }

    /**
     * Throws if the fragment has no arguments or lacks this key, as happens with the no-argument
     * constructor alone.
     */
    private val illustrations: String get() = requireArguments().getString("illustrations")!!

    override fun getTheme(): Int = R.style.DialogTheme

    private lateinit var binding: DialogTcfLearnMoreBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogTcfLearnMoreBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.logInfo("LearnMoreDialog#onViewCreated: new view")
        // substring(1) requires at least one character; an empty string would throw here.
        binding.consentIllustrations.text = illustrations.substring(1)
    }
}
