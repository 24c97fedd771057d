/*
 * Gives subclasses an indeterminate progress dialog and short snackbars on the content view.
 * hideLoading dismisses only the dialog from the latest showLoading, and does nothing before the
 * first one.
 */
package com.galvetor.MagicWard.activity

import android.app.ProgressDialog
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar

open class BaseActivity : AppCompatActivity() {

    private var mProgressDialog: ProgressDialog? = null

    fun showLoading(@StringRes message: Int) {
        mProgressDialog = ProgressDialog.show(this, null, getString(message), true)
    }

    fun hideLoading() {
        mProgressDialog?.dismiss()
    }

    fun showSnackbar(message: String) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()
    }

    val readWriteStorageRequestCode = 52
}
