// Stand-in for the photo-editing library (the version that MainActivity calls is served by no registry here),
// written from MainActivity's calls: added views and brush strokes with undo and redo, colour filters, saving.
package ja.burhanrashid52.photoeditor

import android.content.Context
import android.graphics.*
import android.view.*
import android.widget.*
import java.io.FileOutputStream

interface OnPhotoEditorListener {
    fun onViewAdded(numberOfAddedViews: Int)
    fun onViewRemoved(numberOfAddedViews: Int)
}

/**
 * Only three filters, applied as colour matrices on the source image; the library's PhotoFilter
 * has many more, applied with OpenGL image effects.
 */
enum class PhotoFilter(val matrix: ColorMatrix?) {
    NONE(null),
    GRAY_SCALE(ColorMatrix().apply { setSaturation(0f) }),
    SEPIA(ColorMatrix().apply { setSaturation(0f); postConcat(ColorMatrix().apply { setScale(1f, 0.85f, 0.65f, 1f) }) })
}

class SaveSettings private constructor(val isClearViewsEnabled: Boolean,
                                       val compressFormat: Bitmap.CompressFormat, val compressQuality: Int) {
    class Builder {
        private var clearViews = true
        private var format = Bitmap.CompressFormat.PNG
        private var quality = 100
        fun setClearViewsEnabled(enabled: Boolean) = apply { clearViews = enabled }
        fun setTransparencyEnabled(enabled: Boolean) = this
        fun setCompressFormat(compressFormat: Bitmap.CompressFormat) = apply { format = compressFormat }
        fun setCompressQuality(compressQuality: Int) = apply { quality = compressQuality }
        fun build() = SaveSettings(clearViews, format, quality)
    }
}

/** Draws the finger strokes made while brush drawing is on; each finished stroke is handed to onStroke. */
class BrushDrawingView(context: Context, private val onStroke: (Pair<Path, Paint>) -> Unit) : View(context) {
    var isDrawing = false
    var brushColor = Color.BLACK
    var brushSize = 25f
    var opacity = 100
    val strokes = mutableListOf<Pair<Path, Paint>>()

    override fun onDraw(canvas: Canvas) {
        for ((path, paint) in strokes) canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isDrawing) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> strokes += Path().apply { moveTo(event.x, event.y) } to Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeWidth = brushSize
                color = brushColor
                alpha = opacity * 255 / 100
            }
            MotionEvent.ACTION_MOVE -> strokes.last().first.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> onStroke(strokes.last())
        }
        invalidate()
        return true
    }
}

class PhotoEditor private constructor(private val context: Context, private val parentView: PhotoEditorView,
                                      private val isTextPinchScalable: Boolean) {
    private val brushDrawingView = BrushDrawingView(context) { stroke -> added(stroke) }
    private val addedItems = mutableListOf<Any>()
    private val redoItems = mutableListOf<Any>()
    private var mOnPhotoEditorListener: OnPhotoEditorListener? = null

    init {
        parentView.addView(brushDrawingView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    class Builder(private val context: Context, private val parentView: PhotoEditorView) {
        private var isTextPinchScalable = false
        fun setPinchTextScalable(textPinchScalable: Boolean) = apply { isTextPinchScalable = textPinchScalable }
        fun build() = PhotoEditor(context, parentView, isTextPinchScalable)
    }

    interface OnSaveListener {
        fun onSuccess(imagePath: String)
        fun onFailure(exception: Exception)
    }

    val isCacheEmpty get() = addedItems.isEmpty()

    fun setOnPhotoEditorListener(onPhotoEditorListener: OnPhotoEditorListener) {
        mOnPhotoEditorListener = onPhotoEditorListener
    }

    fun addImage(desiredImage: Bitmap) = addView(ImageView(context).apply { setImageBitmap(desiredImage) })

    fun addEmoji(emojiName: String) = addView(TextView(context).apply { text = emojiName; textSize = 48f })

    private fun addView(view: View) {
        val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                view.scaleX *= detector.scaleFactor
                view.scaleY = view.scaleX
                return true
            }
        })
        var lastX = 0f
        var lastY = 0f
        view.setOnTouchListener { _, event ->
            if (isTextPinchScalable && view is TextView) scaleDetector.onTouchEvent(event)
            if (event.pointerCount == 1 && event.actionMasked == MotionEvent.ACTION_MOVE) {
                view.translationX += event.rawX - lastX
                view.translationY += event.rawY - lastY
            }
            lastX = event.rawX
            lastY = event.rawY
            true
        }
        parentView.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        added(view)
    }

    private fun added(item: Any) {
        addedItems += item
        redoItems.clear()
        mOnPhotoEditorListener?.onViewAdded(addedItems.size)
    }

    private fun show(item: Any, visible: Boolean) {
        if (item is View) {
            if (visible) parentView.addView(item) else parentView.removeView(item)
        } else {
            @Suppress("UNCHECKED_CAST")
            if (visible) brushDrawingView.strokes += item as Pair<Path, Paint> else brushDrawingView.strokes.remove(item)
            brushDrawingView.invalidate()
        }
    }

    fun undo(): Boolean {
        val item = addedItems.removeLastOrNull() ?: return false
        show(item, false)
        redoItems += item
        mOnPhotoEditorListener?.onViewRemoved(addedItems.size)
        return true
    }

    fun redo(): Boolean {
        val item = redoItems.removeLastOrNull() ?: return false
        show(item, true)
        addedItems += item
        mOnPhotoEditorListener?.onViewAdded(addedItems.size)
        return true
    }

    fun clearAllViews() {
        for (item in addedItems) show(item, false)
        addedItems.clear()
        redoItems.clear()
    }

    fun setBrushDrawingMode(brushDrawingMode: Boolean) {
        brushDrawingView.isDrawing = brushDrawingMode
    }

    fun setBrushColor(color: Int) {
        brushDrawingView.brushColor = color
    }

    fun setOpacity(opacity: Int) {
        brushDrawingView.opacity = opacity
    }

    fun setBrushSize(size: Float) {
        brushDrawingView.brushSize = size
    }

    fun setFilterEffect(filterType: PhotoFilter) {
        parentView.source.colorFilter = filterType.matrix?.let { ColorMatrixColorFilter(it) }
    }

    /**
     * Draws and writes on the calling thread and reports before returning; the library saves in
     * the background and reports on the main thread.
     */
    fun saveAsFile(imagePath: String, saveSettings: SaveSettings, onSaveListener: OnSaveListener) {
        try {
            val bitmap = Bitmap.createBitmap(parentView.width, parentView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            parentView.draw(canvas)
            FileOutputStream(imagePath).use { bitmap.compress(saveSettings.compressFormat, saveSettings.compressQuality, it) }
            if (saveSettings.isClearViewsEnabled) clearAllViews()
            onSaveListener.onSuccess(imagePath)
        } catch (e: Exception) {
            onSaveListener.onFailure(e)
        }
    }
}
