/*
 * Callback that receives the PhotoFilter a user picks from the filter list.
 */
package com.galvetor.MagicWard.filter

import ja.burhanrashid52.photoeditor.PhotoFilter

interface FilterListener {
    fun onFilterSelected(photoFilter: PhotoFilter)
}
