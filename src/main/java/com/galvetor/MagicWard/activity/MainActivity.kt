/*
 * MainActivity runs a photo editing screen that loads a picture from the camera or gallery into a
 * PhotoEditorView, routes sticker, emoji, brush, tool and filter choices to one PhotoEditor, and
 * saves the result as a PNG under the public Pictures folder. It also uses a Google Play
 * BillingClient to keep the isSub flag current, refreshing it when billing setup finishes, on
 * every resume, and after purchases, and it redraws the tool list each time the flag changes. A
 * network callback stores the last time a network became available, and onResume uses that time to
 * make subscribed users go online. initView must run before initBilling, because checkSub reads
 * mRvTools, and createImageFile must set currentPhotoPath before a camera result is read.
 */
package com.galvetor.MagicWard.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.gson.Gson
import com.galvetor.MagicWard.R
import com.galvetor.MagicWard.filter.FilterListener
import com.galvetor.MagicWard.filter.FilterViewAdapter
import com.galvetor.MagicWard.fragment.EmojiFragment
import com.galvetor.MagicWard.fragment.PropertiesFragment
import com.galvetor.MagicWard.fragment.StickerFragment
import com.galvetor.MagicWard.subscription.SkuListAdapter
import com.galvetor.MagicWard.subscription.SkuListener
import com.galvetor.MagicWard.tool.EditingToolsAdapter
import com.galvetor.MagicWard.util.SharedPrefUtil

import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import ja.burhanrashid52.photoeditor.SaveSettings

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : BaseActivity() {

    private val gson = Gson()
    /**
     * Subscription product ids, used both to query purchasable SKUs and to match owned purchases
     * in checkSub.
     */
    private val skuIdList = mutableListOf("magicbox.magicward.subscription.6m", "magicbox.magicward.subscription.12m")
    /**
     * Request codes that tell camera and gallery results apart in onActivityResult; they must
     * differ from each other.
     */
    private val CAMERA_REQUEST_CODE = 10
    private val PICK_IMAGE_REQUEST_CODE = 11
    /**
     * Shared preferences key holding the epoch millis of the last time a network became available.
     */
    private val sharedPrefLastOnline = "last_online"

    lateinit var mPhotoEditorView: PhotoEditorView
    private lateinit var mRvTools: RecyclerView
    private lateinit var mRvFilters: RecyclerView
    lateinit var mTxtCurrentTool: TextView
    private lateinit var mRootView: androidx.constraintlayout.widget.ConstraintLayout
    /**
     * Tracks whether the filter strip is slid in, so onBackPressed closes the strip before leaving
     * the screen.
     */
    private var mIsFilterVisible:Boolean = false
    lateinit var mPropertiesFragment: PropertiesFragment
    lateinit var mEmojiFragment: EmojiFragment
    lateinit var mStickerFragment: StickerFragment

    private lateinit var billingClient: BillingClient
    /**
     * Absolute path of the temp file handed to the camera app; it is read back in onActivityResult
     * and adjustOrientation.
     */
    private lateinit var currentPhotoPath: String
    /**
     * Subscription flag, set by checkSub and handlePurchase; the tools adapter is notified after
     * each change.
     */
    var isSub = false

    lateinit var mPhotoEditor: PhotoEditor
    private lateinit var networkCallback: NetworkCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_main)
        // Restores the camera target path, because the activity can be recreated while the camera
        // app is in front.
        savedInstanceState?.getString("currentPhotoPath")?.let { currentPhotoPath = it }

        // The order matters: initView creates mRvTools, which checkSub (reached from billing
        // setup) notifies.
        initView()
        initBilling()
        initNetworkCallback()
    }

    /**
     * Unregisters the network callback on API N and above, ignoring any exception it throws, then
     * returns the default description.
     */
    override fun onCreateDescription(): CharSequence? {
        var connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {

            }
        }

        return super.onCreateDescription()
    }

    /**
     * Binds the views, connects each fragment and list callback to the editor, and builds the
     * PhotoEditor last; the callbacks read mPhotoEditor only when they fire, so building it after
     * them is fine.
     */
    private fun initView() {
        mTxtCurrentTool = findViewById(R.id.txtCurrentTool)
        mPhotoEditorView = findViewById(R.id.photoEditorView)
        mRvTools = findViewById(R.id.rvConstraintTools)
        mRvFilters = findViewById(R.id.rvFilterView)

        mPropertiesFragment = PropertiesFragment()
        mStickerFragment = StickerFragment()
        mEmojiFragment = EmojiFragment()

        mStickerFragment.setStickerListener(object : StickerFragment.StickerListener{
            override fun onStickerClick(bitmap: Bitmap) {
                mPhotoEditor.addImage(bitmap)
                mTxtCurrentTool.setText(R.string.label_sticker)
            }

        })
        // Choosing an emoji or sticker adds it to the canvas and updates the label that names the
        // current tool.
        mEmojiFragment.setEmojiListener(EmojiFragment.EmojiListener {
            emojiItem -> mPhotoEditor.addEmoji(emojiItem)
            mTxtCurrentTool.setText(R.string.label_emoji)
        })
        // Colour, opacity and size changes go straight to the editor's brush, and each one labels
        // the current tool as the brush.
        mPropertiesFragment.setPropertiesChangeListener(object : PropertiesFragment.PropertiesChangeListener{
            override fun onColorChanged(colorCode: Int) {
                mPhotoEditor.setBrushColor(colorCode)
                mTxtCurrentTool.setText(R.string.label_brush)
            }

            override fun onOpacityChanged(opacity: Int) {
                mPhotoEditor.setOpacity(opacity)
                mTxtCurrentTool.setText(R.string.label_brush)
            }

            override fun onBrushSizeChanged(brushSize: Int) {
                mPhotoEditor.setBrushSize(brushSize.toFloat())
                mTxtCurrentTool.setText(R.string.label_brush)
            }

        })

        var llmTools = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mRvTools.setLayoutManager(llmTools)
        var toolsAdapter = EditingToolsAdapter(this, EditingToolsSelectedListener(this))
        mRvTools.setAdapter(toolsAdapter)

        var llmFilters = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mRvFilters.setLayoutManager(llmFilters)
        // Choosing a filter applies it to the whole image right away; there is no preview step.
        var filterAdapter = FilterViewAdapter(object :FilterListener{
            override fun onFilterSelected(photoFilter: PhotoFilter) {
                mPhotoEditor.setFilterEffect(photoFilter)
            }
        })
        mRvFilters.setAdapter(filterAdapter)

        // Pinch scaling is turned on so added text can be resized with two fingers.
        mPhotoEditor = PhotoEditor.Builder(this, mPhotoEditorView).setPinchTextScalable(true).build()
        mPhotoEditor.setOnPhotoEditorListener(PhotoEditorListener(this))

    }

    /**
     * Builds the billing client with a purchases-updated listener, then connects it; purchases are
     * only checked once setup has finished.
     */
    private fun initBilling() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    Log.i("MagicWard", "billing result:" + billingResult + ", purchases:" + purchases)
                    // A successful update hands each purchase to handlePurchase, which hides the
                    // loading indicator itself; on a cancel or an error the indicator is hidden
                    // here instead.
                    if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (purchase in purchases) {
                            handlePurchase(purchase)
                        }
                    } else {
                        hideLoading()
                    }
                }.build()

        // Start the connection after initializing the billing client
        billingClient.startConnection(object : BillingClientStateListener {
            // Runs checkSub whatever the setup result; if the client is not ready, checkSub
            // returns early and isSub stays unchanged.
            override fun onBillingSetupFinished(billingResult: BillingResult?) {
                Log.i("MagicWard", "Billing setup finished. result:[" + billingResult + "]")
                checkSub()
            }

            override fun onBillingServiceDisconnected() {
                Log.i("MagicWard", "billing disconnected")
            }

        })
    }

    /**
     * Asks asynchronously for SUBS-type details of both product ids; the listener gets the
     * response code and the details list, which may be null.
     */
    fun querySku(listener: SkuDetailsResponseListener ) {
        // Query the details of the products
        val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuIdList)
                .setType(BillingClient.SkuType.SUBS)
                .build()

        Log.i("MagicWard", "query sku details async")

        billingClient.querySkuDetailsAsync(params, listener)
    }

    /**
     * On API N and above, listens for cellular or Wi-Fi networks and records the current time
     * whenever one becomes available.
     */
    private fun initNetworkCallback() {
        var connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            var networkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build()
            networkCallback = object : NetworkCallback() {
                override fun onAvailable(network: Network?) {
                    super.onAvailable(network)
                    Log.i("MagicWard", "available online")
                    // This timestamp is the only value that onResume compares against the
                    // seven-day limit.
                    SharedPrefUtil.setProperty(this@MainActivity, sharedPrefLastOnline, System.currentTimeMillis())
                }

                override fun onLost(network: Network?) {
                    super.onLost(network)
                    Log.i("MagicWard", "lost")
                }

                override fun onUnavailable() {
                    super.onUnavailable()
                    Log.i("MagicWard", "unavailable")
                }

            }
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)

        }
    }

    /**
     * Rechecks the subscription, then, for subscribers only, shows a blocking dialog when more
     * than seven days have passed since a network was last seen and the device is offline now.
     */
    override fun onResume() {
        super.onResume()
        checkSub()
        if (isSub) {
            // The default of 0 means a subscriber with no recorded online time is always past the
            // limit.
            val lastOnlineTime = SharedPrefUtil.getLongProperty(this, sharedPrefLastOnline, 0)
            val currentTime = System.currentTimeMillis()
            // 1000*60*60*24*7 = 604,800,000 ms, which still fits in an Int. For example, last
            // online 8 days ago gives about 691,200,000 ms, which is over the limit.
            if (currentTime - lastOnlineTime!! > 1000 * 60 * 60 * 24 * 7 ) {
                if (!isOnline()) {
                    forceOnline()
                }
            }

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The lateinit guard skips saving when no photo has been taken yet, because reading the
        // property unset would throw.
        if (::currentPhotoPath.isInitialized) outState.putString("currentPhotoPath", currentPhotoPath)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing service connection started in initBilling.
        billingClient.endConnection()
    }


    /**
     * Handles only RESULT_OK results: camera results are read from the temp file, gallery results
     * from the returned content URI. Both paths clear overlays before the new image replaces the
     * source.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_REQUEST_CODE) {
                // Overlays are cleared before the existence check, so they are gone even if the
                // photo file is missing.
                mPhotoEditor.clearAllViews()
                var photoFile = File(currentPhotoPath)
                if (!photoFile.exists()) {
                    return
                }
                // The authority must match the one used in takePhoto to build the capture URI.
                var photoURI = FileProvider.getUriForFile(this, "com.galvetor.MagicWard.fileprovider", photoFile)
                var photoBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoURI)

                // The camera writes the rotation into EXIF rather than the pixels, so the bitmap
                // is turned upright before it is shown.
                photoBitmap = adjustOrientation(photoBitmap)
                mPhotoEditorView.source.setImageBitmap(photoBitmap)
            } else if (requestCode == PICK_IMAGE_REQUEST_CODE) {
                try {
                    mPhotoEditor.clearAllViews()
                    var uri = data?.getData()
                    // Only IOException is caught here; the camera branch has no catch.
                    var bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri)

                    mPhotoEditorView.source.setImageBitmap(bitmap)
                } catch (e: IOException) {
                    // Log the exception
                    Log.e("MagicWard", e.message, e)
                }

            }
        }

    }

    /**
     * Reads the EXIF orientation of the file at currentPhotoPath, so it applies only to camera
     * photos. For example, ORIENTATION_ROTATE_90 turns a 4000x3000 bitmap into a 3000x4000 one;
     * unknown or transposed values return the bitmap unchanged.
     */
    private fun adjustOrientation(bitmap: Bitmap): Bitmap {
        val orientation = ExifInterface(currentPhotoPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(bitmap, true, false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(bitmap, false, true)
            else -> bitmap
        }
    }
    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        // With a matrix, createBitmap moves the rotated result back to the origin, so width and
        // height swap for 90 and 270 degrees.
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        // A scale of -1 on an axis mirrors it; for example, (-1, 1) flips left to right.
        val matrix = Matrix().apply { preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Recomputes isSub from locally cached SUBS purchases. It counts only a purchase whose sku is
     * in skuIdList, whose state is PURCHASED and which is acknowledged, so pending or
     * unacknowledged purchases leave the flag false.
     */
    private fun checkSub() {
        val isReady = billingClient.isReady
        Log.i("MagicWard", "billing ready:[" + isReady + "]")
        if (!isReady) {
            return
        }

        // queryPurchases is synchronous and reads the Play Store cache, so it works offline once
        // billing is connected.
        var result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        Log.i("MagicWard", "purchase result response:[" + result.responseCode + "]")
        var billingResult = result.getBillingResult()
        Log.i("MagicWard", "purchase billing result response:[" + billingResult.responseCode + "]")

        var subIsActive = false
        for (purchase in result.purchasesList) {
            Log.i("MagicWard", "purchase json:[" + purchase.originalJson + "]")
            for (skuId in skuIdList) {
                if (skuId == purchase.sku) {
                    Log.i("MagicWard", "purchase state:[" + purchase.purchaseState + "]")
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (purchase.isAcknowledged) {
                            subIsActive = true
                            break
                        }
                    }

                }
            }
        }

        isSub = subIsActive

        Log.i("MagicWard", "isSub:[" + isSub + "]")

        // Redraws the tool list so that items which depend on the subscription reflect the new
        // flag.
        mRvTools.adapter?.notifyDataSetChanged()

    }

    /**
     * Shows an explanation dialog; pressing OK queries the SKUs and opens the plan picker, or
     * shows a not-supported toast when the response is not OK or the list is null, or a generic
     * error toast when the result itself is null.
     */
    fun purchaseSub() {
        MaterialDialog(this).show {
            title(R.string.premium_feature_title)
            message(R.string.premium_feature_content)
            positiveButton(R.string.ok) {
                querySku { billingResult, skuDetailsList ->
                    if (billingResult != null) {
                        Log.i("MagicWard", "querying sku result:[" + gson.toJson(billingResult) +"]" )
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList == null) {
                                Toast.makeText(this@MainActivity, R.string.purchase_not_support, Toast.LENGTH_SHORT).show()
                            } else {
                                showSkuSelectionDialog(skuDetailsList)
                            }

                        } else {
                            Toast.makeText(this@MainActivity, R.string.purchase_not_support, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@MainActivity, R.string.common_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            negativeButton(R.string.cancel)
        }

    }

    /**
     * Shows the SKUs in a bottom sheet list. Picking one closes the sheet and launches the Play
     * purchase flow; the loading indicator is shown only if the launch returns OK, and the
     * purchases listener later hides it.
     */
    fun showSkuSelectionDialog(subSkuList: List<SkuDetails>) {
        val skuDialog = MaterialDialog(this, BottomSheet(LayoutMode.WRAP_CONTENT))
                .customView(R.layout.dialog_skulist)
        var skuList = skuDialog.getCustomView().findViewById<RecyclerView>(R.id.sub_list)
        skuList.adapter = SkuListAdapter(subSkuList, object :SkuListener{
            override fun onSkuSelected(skuDetails: SkuDetails) {
                skuDialog.dismiss()
                val billingflowParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()
                val response = billingClient.launchBillingFlow(this@MainActivity, billingflowParams)
                if (response.responseCode == BillingClient.BillingResponseCode.OK) {
                    showLoading(R.string.processing)
                }

            }

        })
        skuList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        skuDialog.show()

    }

    /**
     * Finishes a purchase from the update listener. A purchase not in the PURCHASED state, such as
     * a pending one, only hides loading. An unacknowledged purchase is acknowledged first, and
     * isSub then follows the acknowledgement result, so a failed acknowledgement sets it false. An
     * already acknowledged purchase sets isSub true straight away.
     */
    private fun handlePurchase(purchase: Purchase) {
        Log.i("MagicWard", "handling purchase:[" + purchase.originalJson + "]")
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            hideLoading()
            return
        }
        // here to process with purchased products
        // Acknowledge purchase if required
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, object : AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult?) {
                    Log.i("MagicWard",
                            "acknowledge result:[" + billingResult?.responseCode +
                                    "], msg:[" + billingResult?.debugMessage + "]");
                    hideLoading()
                    isSub = billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    mRvTools.adapter?.notifyDataSetChanged()
                    if (isSub) {
                        Toast.makeText(this@MainActivity, R.string.purchase_success, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } else {
            hideLoading()
            Toast.makeText(this, R.string.purchase_success, Toast.LENGTH_SHORT).show()
            isSub = true
            mRvTools.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Dispatches button clicks by view id; ids that are not listed and a null view do nothing.
     */
    fun onClick(view: View?) {
        when (view?.id) {
            R.id.imgUndo -> mPhotoEditor.undo()
            R.id.imgRedo -> mPhotoEditor.redo()
            R.id.imgSave -> saveImage()
            R.id.imgClose -> onBackPressed()
            R.id.imgCamera -> {
                takePhoto()
            }
            R.id.imgGallery -> {

                var intent = Intent()
                intent.setType("image/*")
                intent.setAction(Intent.ACTION_GET_CONTENT)
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST_CODE)
            }

        }

    }

    /**
     * Creates a uniquely named .jpg in the app-specific external Pictures directory.
     * createTempFile adds random characters after the timestamp prefix and, when storageDir is
     * null, falls back to the system temp directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        var timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        var imageFileName = "JPEG_" + timeStamp + "_"
        var storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */
        )

        // Remember the path so the captured photo can be loaded afterwards
        currentPhotoPath = image.absolutePath
        // The caller hands this file to the camera app as its output target.
        return image
    }

    /**
     * Starts the camera only if an app can handle the capture intent and the target file could be
     * created; otherwise nothing happens and no error is shown.
     */
    private fun takePhoto() {
        var takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File

            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                var photoURI = FileProvider.getUriForFile(this, "com.galvetor.MagicWard.fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE)
            }
        }
    }

    /**
     * Broadcasts a media scan for the saved file so gallery apps can list it.
     */
    private fun galleryAddPic(path: String) {
        var mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        var f = File(path)
        var contentUri = Uri.fromFile(f)
        mediaScanIntent.setData(contentUri)
        sendBroadcast(mediaScanIntent)
    }

    /**
     * Returns whether the permission is already granted. If it is not, this starts the system
     * request and returns false, and onRequestPermissionsResult later resumes the action.
     */
    fun requestPermission(permission: String): Boolean {

        val isGranted = ContextCompat.checkSelfPermission(this,
                permission) == PackageManager.PERMISSION_GRANTED
        if (!isGranted) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(permission),
                    readWriteStorageRequestCode
            )
        }
        return isGranted
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The result arrays are empty when the request was interrupted
        if (requestCode == readWriteStorageRequestCode && grantResults.isNotEmpty() && permissions.isNotEmpty()) {
            // Only the first permission is checked, since requestPermission always asks for
            // exactly one.
            isPermissionGranted(grantResults[0] == PackageManager.PERMISSION_GRANTED, permissions[0])
        }
    }

    /**
     * A granted storage write permission retries the save that requested it; denials and other
     * permissions are ignored.
     */
    fun isPermissionGranted(isGranted: Boolean, permission: String) {
        if (isGranted) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE == permission) {
                saveImage()
            }
        }
    }

    /**
     * Saves the canvas, overlays included, as a PNG named with the current millis under
     * Pictures/<app name>, creating the folder if needed. It does nothing when permission must
     * first be requested, and shows a toast when there is no image.
     */
    @SuppressLint("MissingPermission")
    internal fun saveImage() {
        if (requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            var source = mPhotoEditorView.source
            if (source.drawable == null) {
                Toast.makeText(this, R.string.image_empty, Toast.LENGTH_SHORT).show()
            } else {
                showLoading(R.string.saving)
                var saveDir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                var mSaveImagePath: String = saveDir.absolutePath + File.separator + getString(R.string.app_name)
                Log.i("MagicWard", "save to path: [" + mSaveImagePath + "]")
                if (!File(mSaveImagePath).exists()) {
                    File(mSaveImagePath).mkdirs()
                }
                var file = File(mSaveImagePath + File.separator + System.currentTimeMillis().toString() + ".png")
                try {
                    file.createNewFile()
                    // Transparency is kept and quality is 100 for a lossless PNG; cleared views
                    // mean overlays are removed after saving.
                    var saveSettings = SaveSettings.Builder()
                            .setClearViewsEnabled(true)
                            .setTransparencyEnabled(true)
                            .setCompressFormat(Bitmap.CompressFormat.PNG)
                            .setCompressQuality(100)
                            .build()

                    mPhotoEditor.saveAsFile(file.absolutePath, saveSettings, object : PhotoEditor.OnSaveListener{
                        override fun onFailure(exception: Exception) {
                            hideLoading()
                            showSnackbar("Failed to save Image")
                        }

                        override fun onSuccess(imagePath: String) {
                            hideLoading()
                            showSnackbar("Image Saved Successfully")
                            // After a successful save, the source shows the saved file, so the
                            // flattened result becomes the new base image.
                            mPhotoEditorView.getSource().setImageURI(Uri.fromFile(File(imagePath)))
                            galleryAddPic(file.absolutePath)

                        }

                    })

                } catch (e: IOException) {
                    e.printStackTrace()
                    hideLoading()
                    e.message?.let { showSnackbar(it) }
                }
            }
        }
    }

    /**
     * Slides the filter strip in or out by rewiring its horizontal constraints. When visible, it
     * is pinned to both parent edges; when hidden, its start edge is tied to the parent's end, so
     * it sits just off the right side. The change is animated over 350 ms with an
     * anticipate-overshoot tension of 1.0.
     */
    fun showFilter(isVisible: Boolean) {
        mIsFilterVisible = isVisible;
        var constraintSet = ConstraintSet()
        // The root view is looked up on each call; mRootView is set only here.
        mRootView = findViewById(R.id.mainview)
        constraintSet.clone(mRootView)

        if (isVisible) {
            constraintSet.clear(mRvFilters.id, ConstraintSet.START)
            constraintSet.connect(mRvFilters.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            constraintSet.connect(mRvFilters.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        } else {
            constraintSet.connect(mRvFilters.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END)
            constraintSet.clear(mRvFilters.id, ConstraintSet.END)
        }

        var changeBound = ChangeBounds()
        changeBound.setDuration(350)
        changeBound.setInterpolator(AnticipateOvershootInterpolator(1.0f))
        TransitionManager.beginDelayedTransition(mRootView, changeBound)
        constraintSet.applyTo(mRootView)
    }

    /**
     * Reports true when the active network is connected or still connecting, and false when there
     * is no active network.
     */
    fun isOnline(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    /**
     * Shows a dialog that cannot be dismissed by back or an outside touch. Pressing OK while still
     * offline opens a new copy, so the user can only continue once online.
     */
    private fun forceOnline() {
        val dialog = MaterialDialog(this)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.title(R.string.force_online_title)
        dialog.message(R.string.force_online_content)
        dialog.positiveButton(R.string.ok) {
            if (!isOnline()) {
                forceOnline()
            }
        }
        dialog.show()
    }

    /**
     * Back closes an open filter strip first. Otherwise it asks before discarding unsaved editor
     * changes, and only with an empty editor cache does it fall through to the default behaviour.
     */
    override fun onBackPressed() {
        if (mIsFilterVisible) {
            showFilter(false)
            mTxtCurrentTool.setText(R.string.app_name)
        } else if (!mPhotoEditor.isCacheEmpty) {
            MaterialDialog(this).show {
                message(R.string.discard_change)
                positiveButton(R.string.yes) {
                    finish()
                }
                negativeButton(R.string.no) {
                    dismiss()
                }
            }
        } else {
            super.onBackPressed()
        }
    }

}
