/*
 * Stores and reads longs in one private preferences file. setProperty saves through apply, which
 * writes in the background, and getLongProperty gives the default for a missing key.
 */
package com.galvetor.MagicWard.util

import android.content.Context

object SharedPrefUtil {

    private fun prefs(context: Context) = context.getSharedPreferences("MagicWard", Context.MODE_PRIVATE)

    fun setProperty(context: Context, key: String, value: Long) = prefs(context).edit().putLong(key, value).apply()

    fun getLongProperty(context: Context, key: String, default: Long) = prefs(context).getLong(key, default)
}
