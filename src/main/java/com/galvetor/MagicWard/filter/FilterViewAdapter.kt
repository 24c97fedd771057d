/*
 * Lists every PhotoFilter by enum name, in declaration order, and passes a tapped one to the
 * FilterListener.
 */
package com.galvetor.MagicWard.filter

import com.galvetor.MagicWard.util.TextListAdapter
import ja.burhanrashid52.photoeditor.PhotoFilter

class FilterViewAdapter(listener: FilterListener) : TextListAdapter<PhotoFilter>(PhotoFilter.values().toList(), { it.name }, listener::onFilterSelected)
