/*
 * Bottom sheet with one row of three built-in sticker drawables. Tapping one decodes it into a
 * Bitmap, hands that to the listener from setStickerListener and closes the sheet.
 */
package com.galvetor.MagicWard.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.galvetor.MagicWard.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class StickerFragment : BottomSheetDialogFragment() {

    interface StickerListener {
        fun onStickerClick(bitmap: Bitmap)
    }

    private val stickers = intArrayOf(R.drawable.sticker_circle, R.drawable.sticker_square, R.drawable.sticker_triangle)
    private var mStickerListener: StickerListener? = null

    fun setStickerListener(stickerListener: StickerListener) {
        mStickerListener = stickerListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val row = LinearLayout(context)
        for (sticker in stickers) {
            val item = ImageView(context)
            item.setImageResource(sticker)
            item.setOnClickListener {
                // The sticker is decoded again on each tap, so every added sticker gets its own
                // Bitmap. With no listener set, the decode still runs and its result is dropped.
                mStickerListener?.onStickerClick(BitmapFactory.decodeResource(resources, sticker))
                dismiss()
            }
            // 160 is a height in pixels, not dp; the weight shares the width equally.
            row.addView(item, LinearLayout.LayoutParams(0, 160, 1f))
        }
        return row
    }
}
