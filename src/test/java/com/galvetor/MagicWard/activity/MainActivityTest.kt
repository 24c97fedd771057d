/*
 * Robolectric tests that drive MainActivity through its views, dialogs and billing client. They
 * check the results in the editor's child views, rendered pixels, saved files, toasts and
 * broadcasts. Each test starts from the activity that launch builds, and most steps end with idle
 * so posted work has run before the assertions. Since the BillingClient here never completes a
 * sale, a paid state comes only from purchases a test puts in its list, followed by a pause and
 * resume that the tests expect to make MainActivity check the subscription again.
 */
package com.galvetor.MagicWard.activity

import android.Manifest
import android.app.Activity
import android.content.*
import android.content.pm.PackageManager
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.*
import android.os.*
import android.provider.MediaStore
import android.view.*
import android.widget.*
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.*
import com.afollestad.materialdialogs.actions.getActionButton
import com.android.billingclient.api.*
import com.galvetor.MagicWard.R
import ja.burhanrashid52.photoeditor.BrushDrawingView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Reads MainActivity's private billingClient by reflection, so renaming that field breaks
     * every billing test. It is read anew on each use, so it follows whichever activity launch or
     * recreate installed.
     */
    private val billing get() = MainActivity::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.get(activity) as BillingClient
    private val connectivity get() = activity.getSystemService(ConnectivityManager::class.java)

    @Before
    fun launch() {
        // setup runs create, start, postCreate, resume and visible, so views are laid out and
        // onResume has run before any test step.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Runs everything queued on the main looper. Without it, posted work such as
     * launchBillingFlow's cancelled callback stays unrun.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /**
     * Child index matches adapter position while all rows are laid out: 0 brush, 1 emoji, 2
     * filter, 3 sticker, following ToolType's order.
     */
    private fun tool(index: Int) = view<RecyclerView>(R.id.rvConstraintTools).getChildAt(index) as TextView

    private fun chooseTool(index: Int) {
        tool(index).performClick()
        idle()
    }

    /**
     * Builds the JSON that Purchase parses. The defaults give a purchased, acknowledged purchase
     * that checkSub is expected to accept.
     */
    private fun purchase(sku: String = "magicbox.magicward.subscription.6m", state: Int = Purchase.PurchaseState.PURCHASED, acknowledged: Boolean = true) =
            Purchase("""{"productId":"$sku","purchaseState":$state,"acknowledged":$acknowledged,"purchaseToken":"token"}""")

    /** Test code alone makes the billing stand-in paid. */
    private fun subscribe() {
        // The added purchase only counts after the resume, where the tests rely on MainActivity
        // querying purchases again.
        billing.purchases += purchase()
        controller.pause().resume()
    }

    /**
     * Returns the latest dialog of any kind, so a ProgressDialog shown after the MaterialDialog
     * would fail this cast.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun dialogTitle() = dialog().findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title).text.toString()

    private fun press(which: WhichButton) {
        dialog().getActionButton(which).performClick()
        idle()
    }

    /**
     * A solid blue photo gives a filter a known input colour to change.
     */
    private fun photo(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }

    private fun sourceBitmap() = (activity.mPhotoEditorView.source.drawable as BitmapDrawable).bitmap

    /**
     * Renders the whole editor view, source and overlays, into a fresh bitmap and reads one pixel
     * from it.
     */
    private fun pixel(x: Int, y: Int): Int {
        val screen = Bitmap.createBitmap(activity.mPhotoEditorView.width, activity.mPhotoEditorView.height, Bitmap.Config.ARGB_8888)
        activity.mPhotoEditorView.draw(Canvas(screen))
        return screen.getPixel(x, y)
    }

    /**
     * The filter row counts as hidden when its left edge is at or past the main view's right edge,
     * that is, off screen to the right.
     */
    private fun filterRowHidden() = view<View>(R.id.rvFilterView).left >= view<View>(R.id.mainview).width

    @Test
    fun opensEditor() {
        for (id in intArrayOf(R.id.photoEditorView, R.id.imgClose, R.id.imgUndo, R.id.imgRedo, R.id.imgSave, R.id.imgCamera, R.id.imgGallery)) {
            assertNotNull(view<View>(id))
        }
        assertEquals("MagicWard", view<TextView>(R.id.txtCurrentTool).text)
        assertTrue(filterRowHidden())
        // Exactly one network callback is expected to be registered once the activity has started.
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        assertTrue(billing.isReady)
    }

    /** Robolectric's shadows play the gallery and the camera: a bitmap of the size hinted for the URI. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun galleryImageBecomesSource() {
        // The emoji is added first, so the final isCacheEmpty check shows that loading a new photo
        // clears earlier edits.
        activity.mPhotoEditor.addEmoji("😀")
        click(R.id.imgGallery)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val picked = Uri.parse("content://gallery/images/1")
        // 30 by 10 is the hinted size, so a source width of 30 shows the picked URI became the
        // source.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 30, 10)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(30, sourceBitmap().width)
        assertTrue(activity.mPhotoEditor.isCacheEmpty)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun cameraPhotoIsTurnedByExif() {
        // Registers a camera activity that matches ACTION_IMAGE_CAPTURE in the DEFAULT category,
        // so the capture intent resolves and is started.
        val camera = ComponentName("camera.app", "camera.app.Camera")
        shadowOf(activity.packageManager).addActivityIfNotPresent(camera)
        shadowOf(activity.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        click(R.id.imgCamera)
        val capture = shadowOf(activity).nextStartedActivity
        // The activity is recreated before the result arrives. The rotated size checked at the end
        // therefore also shows that the pending output file outlived the recreation.
        activity = controller.recreate().get()
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.galvetor.MagicWard.fileprovider", output.authority)
        // single() requires that exactly one file was created for the capture in the app's
        // external Pictures folder.
        val file = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file)
        // ROTATE_90 swaps the sides, so the 40 by 20 image must load 20 wide and 40 high.
        ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        ShadowBitmapFactory.provideWidthAndHeightHints(output, 40, 20)
        // A capture result carries no data intent; the image is read from the EXTRA_OUTPUT file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(20, sourceBitmap().width)
        assertEquals(40, sourceBitmap().height)
    }

    @Test
    fun brushPropertiesReachEditorAndStrokesDraw() {
        chooseTool(0)
        assertEquals("Brush", view<TextView>(R.id.txtCurrentTool).text)
        val sheet = activity.mPropertiesFragment.view!!
        // The third swatch; the pixel check below expects this colour's red to read 0xE5.
        sheet.findViewById<LinearLayout>(R.id.colors).getChildAt(2).performClick()
        // Setting progress in code still fires onProgressChanged, which PropertiesFragment
        // forwards without checking fromUser.
        sheet.findViewById<SeekBar>(R.id.sbSize).progress = 40
        sheet.findViewById<SeekBar>(R.id.sbOpacity).progress = 50
        // Child 1 of the editor view is taken to be the BrushDrawingView that PhotoEditor adds in
        // its init.
        val brush = activity.mPhotoEditorView.getChildAt(1) as BrushDrawingView
        // Values arrive unscaled: progress 40 gives 40f, and 50 stays 50, which each new stroke
        // turns into alpha 50*255/100 = 127.
        assertEquals(40f, brush.brushSize)
        assertEquals(50, brush.opacity)
        val time = SystemClock.uptimeMillis()
        // Down at (20,20), then move and up at (80,80): a diagonal through the sampled pixel
        // (50,50). The up hands the stroke to PhotoEditor as an undoable item.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 80f)) {
            brush.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at, at, 0))
        }
        assertFalse(activity.mPhotoEditor.isCacheEmpty)
        val drawn = pixel(50, 50)
        assertEquals(0xE5, Color.red(drawn))
        // The expected alpha is 127 from opacity 50; the tolerance of 2 allows for rounding in
        // drawing.
        assertEquals(127f, Color.alpha(drawn).toFloat(), 2f)
    }

    @Test
    fun emojiIsAddedOnPhoto() {
        chooseTool(1)
        (activity.mEmojiFragment.view!! as LinearLayout).getChildAt(0).performClick()
        idle()
        // Child 2, because the first two children exist before any item is added.
        assertEquals("😀", (activity.mPhotoEditorView.getChildAt(2) as TextView).text)
        assertEquals("Emoji", view<TextView>(R.id.txtCurrentTool).text)
        // The sheet dismisses itself after a tap.
        assertFalse(activity.mEmojiFragment.isAdded)
    }

    @Test
    fun stickerIsAddedOnceSubscribed() {
        // Sticker is premium, so without this the tap would open the subscription dialog instead.
        subscribe()
        chooseTool(3)
        (activity.mStickerFragment.view!! as LinearLayout).getChildAt(0).performClick()
        idle()
        assertNotNull(((activity.mPhotoEditorView.getChildAt(2) as ImageView).drawable as BitmapDrawable).bitmap)
        assertEquals("Sticker", view<TextView>(R.id.txtCurrentTool).text)
    }

    @Test
    fun filterRowChangesColoursAndBackClosesIt() {
        // Gives the filter colours to change at the view's centre.
        activity.mPhotoEditorView.source.setImageBitmap(photo(10, 10))
        subscribe()
        chooseTool(2)
        assertEquals("Filter", view<TextView>(R.id.txtCurrentTool).text)
        assertFalse(filterRowHidden())
        (view<RecyclerView>(R.id.rvFilterView).getChildAt(1) as TextView).apply { assertEquals("GRAY_SCALE", text) }.performClick()
        // Saturation 0 makes red, green and blue equal, so the blue photo's red 0 and blue 255
        // meet at one grey value.
        val gray = pixel(activity.mPhotoEditorView.width / 2, activity.mPhotoEditorView.height / 2)
        assertEquals(Color.red(gray), Color.blue(gray))
        // With the filter row open, back must close the row and reset the label rather than finish
        // the activity.
        activity.onBackPressed()
        idle()
        assertTrue(filterRowHidden())
        assertEquals("MagicWard", view<TextView>(R.id.txtCurrentTool).text)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun undoRemovesAndRedoRestores() {
        // One emoji makes three children; undo drops back to the two the editor starts with, and
        // redo restores the third.
        activity.mPhotoEditor.addEmoji("😀")
        click(R.id.imgUndo)
        assertEquals(2, activity.mPhotoEditorView.childCount)
        click(R.id.imgRedo)
        assertEquals(3, activity.mPhotoEditorView.childCount)
    }

    @Test
    fun saveAsksPermissionThenWritesPng() {
        // The first save runs with nothing on the photo, so it only asks for the permission.
        click(R.id.imgSave)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric does not answer permission requests itself, so the test grants the
        // permission and delivers the result by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // With no image, saving stops with the image_empty toast.
        assertEquals(activity.getString(R.string.image_empty), ShadowToast.getTextOfLatestToast())

        // With a photo and an emoji, save goes ahead without asking again, since the permission is
        // now granted.
        activity.mPhotoEditorView.source.setImageBitmap(photo(10, 10))
        activity.mPhotoEditor.addEmoji("😀")
        click(R.id.imgSave)
        // Exactly one file in Pictures/MagicWard, so the earlier empty attempt wrote nothing.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MagicWard").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png"))
        assertNotNull(BitmapFactory.decodeFile(saved.absolutePath))
        // The loading dialog shown while saving must be dismissed once the save has finished.
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing)
        // The saved file must be announced to the media scanner with its file URI.
        assertEquals(Uri.fromFile(saved), shadowOf(activity.application).broadcastIntents.single { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.data)
    }

    @Test
    fun closeAsksBeforeDiscardingChanges() {
        // An edit makes close ask first: negative keeps the activity, positive finishes it.
        activity.mPhotoEditor.addEmoji("😀")
        click(R.id.imgClose)
        press(WhichButton.NEGATIVE)
        assertFalse(activity.isFinishing)
        click(R.id.imgClose)
        press(WhichButton.POSITIVE)
        assertTrue(activity.isFinishing)

        // A fresh activity with no edits must finish on close without asking.
        launch()
        click(R.id.imgClose)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun premiumToolOffersSubscriptionAndStandInAnswersUnpaid() {
        // While unsubscribed, the filter tool shows its locked label.
        assertEquals("Filter 🔒", tool(2).text)
        chooseTool(2)
        assertTrue(filterRowHidden())
        // The premium-feature dialog must open in place of the filter row.
        assertEquals(activity.getString(R.string.premium_feature_title), dialogTitle())
        press(WhichButton.POSITIVE)
        val skus = dialog().findViewById<RecyclerView>(R.id.sub_list)
        // The list is measured and laid out by hand so its rows exist as children for getChildAt.
        skus.measure(0, 0)
        skus.layout(0, 0, 1000, 1000)
        // Two skus are listed, and each row shows its id, because SkuDetails here takes its title
        // from the sku.
        assertEquals(2, skus.adapter!!.itemCount)
        assertEquals("magicbox.magicward.subscription.12m", (skus.getChildAt(1) as TextView).text)
        skus.getChildAt(0).performClick()
        // Tapping a sku shows a processing dialog until the USER_CANCELED callback, posted to the
        // main looper, runs during idle.
        val processing = ShadowProgressDialog.getLatestDialog()
        assertTrue(processing.isShowing)
        idle()
        assertFalse(processing.isShowing)
        // The cancelled flow leaves the user unsubscribed and the tool still locked.
        assertFalse(activity.isSub)
        assertEquals("Filter 🔒", tool(2).text)
    }

    @Test
    fun checkSubAcceptsOnlyAcknowledgedPurchasesOfListedSkus() {
        // Each is to be rejected: an unlisted sku, a purchaseState of 2 rather than PURCHASED (1),
        // and an unacknowledged purchase.
        for (other in listOf(purchase(sku = "other"), purchase(state = 2), purchase(acknowledged = false))) {
            // Cleared each round, so only the purchase under test is seen.
            billing.purchases.clear()
            billing.purchases += other
            controller.pause().resume()
            assertFalse(activity.isSub)
        }
        subscribe()
        assertTrue(activity.isSub)
        // Lets the tool row rebind so the unlocked label shows.
        idle()
        assertEquals("Filter", tool(2).text)
    }

    @Test
    fun purchaseFromListenerIsAcknowledgedAndUnlocks() {
        val bought = purchase(acknowledged = false)
        billing.purchases += bought
        // Calls the purchase listener directly with an OK result. The purchase must also be in the
        // client's list, or acknowledgePurchase cannot find it by token.
        billing.listener.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), mutableListOf(bought))
        // Acknowledgement happens before the listener call returns, so it can be checked at once.
        assertTrue(bought.isAcknowledged)
        assertTrue(activity.isSub)
        assertEquals(activity.getString(R.string.purchase_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subscriberLongOfflineMustGoOnline() {
        subscribe()
        // With no active network, resuming shows the force_online dialog to a subscriber.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        controller.pause().resume()
        assertEquals(activity.getString(R.string.force_online_title), dialogTitle())
        val first = dialog()
        press(WhichButton.POSITIVE)
        // Pressing positive while still offline must bring up a fresh dialog that is showing.
        assertTrue(dialog() !== first && dialog().isShowing)

        // A network arriving through the single registered callback ends the demand.
        shadowOf(connectivity).networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        // Cleared so that a null latest dialog proves none was shown after the network came back.
        ShadowDialog.reset()
        controller.pause().resume()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
