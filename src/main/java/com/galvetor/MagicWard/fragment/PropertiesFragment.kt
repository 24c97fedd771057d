/*
 * Bottom sheet for brush settings: a row of colour swatches from R.array.brush_colors and two seek
 * bars. Each change goes straight to the PropertiesChangeListener and nothing is stored here.
 * Changes made before setPropertiesChangeListener is called are dropped.
 */
package com.galvetor.MagicWard.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import com.galvetor.MagicWard.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PropertiesFragment : BottomSheetDialogFragment(), SeekBar.OnSeekBarChangeListener {

    interface PropertiesChangeListener {
        fun onColorChanged(colorCode: Int)
        fun onOpacityChanged(opacity: Int)
        fun onBrushSizeChanged(brushSize: Int)
    }

    private var mPropertiesChangeListener: PropertiesChangeListener? = null

    fun setPropertiesChangeListener(propertiesChangeListener: PropertiesChangeListener) {
        mPropertiesChangeListener = propertiesChangeListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_properties, container, false)
        val colors = view.findViewById<LinearLayout>(R.id.colors)
        for (colorCode in resources.getIntArray(R.array.brush_colors)) {
            val swatch = View(context)
            swatch.setBackgroundColor(colorCode)
            // Each swatch's lambda captures its own colour int, so a tap reports exactly that
            // colour.
            swatch.setOnClickListener { mPropertiesChangeListener?.onColorChanged(colorCode) }
            colors.addView(swatch, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        view.findViewById<SeekBar>(R.id.sbOpacity).setOnSeekBarChangeListener(this)
        view.findViewById<SeekBar>(R.id.sbSize).setOnSeekBarChangeListener(this)
        return view
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Any seek bar other than sbOpacity counts as size. Both report raw progress, and fromUser
        // is not checked, so progress set in code is reported too.
        if (seekBar.id == R.id.sbOpacity) {
            mPropertiesChangeListener?.onOpacityChanged(progress)
        } else {
            mPropertiesChangeListener?.onBrushSizeChanged(progress)
        }
    }

    /**
     * Only live progress matters, so the start and end of a drag need no handling.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
