/*
 * Logs each add and remove the photo editor reports, with the count of added items the editor
 * passes after the change.
 */
package com.galvetor.MagicWard.activity

import android.util.Log
import ja.burhanrashid52.photoeditor.OnPhotoEditorListener

class PhotoEditorListener(activity: MainActivity) : OnPhotoEditorListener {

    override fun onViewAdded(numberOfAddedViews: Int) {
        Log.i("MagicWard", "view added, count:[" + numberOfAddedViews + "]")
    }

    override fun onViewRemoved(numberOfAddedViews: Int) {
        Log.i("MagicWard", "view removed, count:[" + numberOfAddedViews + "]")
    }
}
