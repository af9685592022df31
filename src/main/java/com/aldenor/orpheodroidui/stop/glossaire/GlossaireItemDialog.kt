/*
 * Opens a dialog for one glossary word, looked up by its keycode. showDialog checks that the word
 * exists before creating the dialog, and only the id travels in the arguments. onCreateView looks
 * the word up again from those arguments, which the fragment manager keeps when it recreates the
 * dialog.
 */
package com.aldenor.orpheodroidui.stop.glossaire

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.aldenor.orpheodroidui.FontSize
import com.aldenor.orpheodroidui.databinding.DialogGlossaireItemBinding

/**
 * Shows one glossary word and its definition, as opened by a glossaire://<id> link.
 */
class GlossaireItemDialog : DialogFragment() {

    companion object {
        private const val ARG_GLOSSAIRE_ITEM_ID = "ARG_GLOSSAIRE_ITEM_ID"
        /**
         * Tag under which the dialog is added to the fragment manager.
         */
        private const val TAG = "GlossaireItemDialog"

        @JvmStatic
        fun showDialog(fragmentManager: FragmentManager, glossaireItemId: Int) {
            // No word under this id in the current tour: nothing to show
            GlossaireUtils.findGlossaireItem(glossaireItemId) ?: return
            val dialog = GlossaireItemDialog()
            // Only the integer id is stored; the Stop itself is found again when the view is
            // built.
            dialog.arguments = bundleOf(ARG_GLOSSAIRE_ITEM_ID to glossaireItemId)
            dialog.show(fragmentManager, TAG)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogGlossaireItemBinding.inflate(inflater, container, false)
        binding.glossaireItemTxtWord.setTextSize(FontSize.H6)
        binding.glossaireItemTxtDefinition.setTextSize(FontSize.body1)
        // If no word matches the id any more when the view is built, the title and the definition
        // stay as the layout leaves them.
        GlossaireUtils.findGlossaireItem(requireArguments().getInt(ARG_GLOSSAIRE_ITEM_ID))?.let { item ->
            binding.glossaireItemTxtWord.text = item.title
            binding.glossaireItemTxtDefinition.text = HtmlCompat.fromHtml(
                GlossaireUtils.getDefinition(item), HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        }
        // The close image dismisses the dialog.
        binding.glossaireItemImgClose.setOnClickListener { dismiss() }
        return binding.root
    }
}
