/*
 * Bottom sheet that shows the strings of R.array.emojis in one row. Tapping one hands that string
 * to the listener from setEmojiListener and closes the sheet.
 */
package com.galvetor.MagicWard.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galvetor.MagicWard.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class EmojiFragment : BottomSheetDialogFragment() {

    fun interface EmojiListener {
        fun onEmojiClick(emojiUnicode: String)
    }

    /**
     * Null until setEmojiListener is called; a tap then still dismisses the sheet but reports
     * nothing.
     */
    private var mEmojiListener: EmojiListener? = null

    fun setEmojiListener(emojiListener: EmojiListener) {
        mEmojiListener = emojiListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val row = LinearLayout(context)
        for (emoji in resources.getStringArray(R.array.emojis)) {
            val item = TextView(context)
            item.text = emoji
            item.textSize = 32f
            item.setOnClickListener {
                mEmojiListener?.onEmojiClick(emoji)
                dismiss()
            }
            // Width 0 with weight 1 splits the row equally, so every emoji gets the same share
            // however many there are.
            row.addView(item, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        return row
    }
}
