/*
 * Turns a tapped tool into editor state on MainActivity. Without isSub, a premium tool goes to
 * purchaseSub instead. Otherwise brush turns drawing on and opens the properties sheet, emoji and
 * sticker open their sheets, and filter shows the filter row.
 */
package com.galvetor.MagicWard.activity

import com.galvetor.MagicWard.R
import com.galvetor.MagicWard.tool.EditingToolsAdapter
import com.galvetor.MagicWard.tool.ToolType

class EditingToolsSelectedListener(private val activity: MainActivity) : EditingToolsAdapter.OnItemSelected {

    override fun onToolSelected(toolType: ToolType) = with(activity) {
        // This is checked before the when, so an unsubscribed user's premium tap opens and
        // relabels nothing.
        if (toolType.isPremium && !isSub) {
            purchaseSub()
            return
        }
        when (toolType) {
            ToolType.BRUSH -> {
                mPhotoEditor.setBrushDrawingMode(true)
                mTxtCurrentTool.setText(R.string.label_brush)
                mPropertiesFragment.show(supportFragmentManager, mPropertiesFragment.tag)
            }
            ToolType.EMOJI -> mEmojiFragment.show(supportFragmentManager, mEmojiFragment.tag)
            ToolType.STICKER -> mStickerFragment.show(supportFragmentManager, mStickerFragment.tag)
            ToolType.FILTER -> {
                mTxtCurrentTool.setText(R.string.label_filter)
                showFilter(true)
            }
        }
    }
}
