/*
 * Defines the four editing tools, each with its label resource and whether it needs a
 * subscription. They are listed in declaration order, and a tapped tool goes to OnItemSelected.
 * The locked label is computed at each bind, so a change of isSub shows only once the rows are
 * bound again.
 */
package com.galvetor.MagicWard.tool

import com.galvetor.MagicWard.R
import com.galvetor.MagicWard.activity.MainActivity
import com.galvetor.MagicWard.util.TextListAdapter

enum class ToolType(val label: Int, val isPremium: Boolean) {
    BRUSH(R.string.label_brush, false),
    EMOJI(R.string.label_emoji, false),
    FILTER(R.string.label_filter, true),
    STICKER(R.string.label_sticker, true)
}

/** The tools row; premium tools show locked while the user is not subscribed. */
class EditingToolsAdapter(activity: MainActivity, listener: OnItemSelected) : TextListAdapter<ToolType>(ToolType.values().toList(),
        { if (it.isPremium && !activity.isSub) activity.getString(R.string.label_locked, activity.getString(it.label)) else activity.getString(it.label) },
        listener::onToolSelected) {

    interface OnItemSelected {
        fun onToolSelected(toolType: ToolType)
    }
}
