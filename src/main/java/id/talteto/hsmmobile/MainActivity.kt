/*
 * Hosts the portal in one WebView configured from AppConfig flags. Links go to HsmIntentManager,
 * downloads go to HsmDownloadManager, and file inputs go to a system picker that may also offer
 * the camera. The picker works in two steps: openFileChooser keeps the page's callback and a new
 * MediaStore photo row, and onActivityResult later settles both. HsmUpdater, when enabled, checks
 * once on create, resumes on each onResume and is released in onDestroy.
 */
package id.talteto.hsmmobile

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import id.talteto.hsmmobile.config.AppConfig
import id.talteto.hsmmobile.download.HsmDownloadManager
import id.talteto.hsmmobile.intent.HsmIntentManager
import id.talteto.hsmmobile.update.HsmUpdater

class MainActivity : Activity() {

    private lateinit var webView: WebView
    /**
     * Stays null when auto update is off, so onResume and onDestroy skip it through the safe
     * calls.
     */
    private var updater: HsmUpdater? = null

    /** Callback file chooser dari halaman yang menunggu hasil picker. */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /** Uri tujuan foto kamera untuk picker yang sedang terbuka. */
    private var cameraUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = AppConfig.ENABLE_JAVASCRIPT
            domStorageEnabled = AppConfig.ENABLE_DOM_STORAGE
            cacheMode = if (AppConfig.ENABLE_CACHE) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_NO_CACHE
            setSupportZoom(AppConfig.ENABLE_ZOOM)
            builtInZoomControls = AppConfig.ENABLE_ZOOM
            // Appends to the engine's default agent string after one space instead of replacing
            // it; the launch test checks exactly this ending.
            userAgentString = "$userAgentString ${AppConfig.USER_AGENT_SUFFIX}"
        }

        val intentManager = HsmIntentManager(this)
        webView.webViewClient = object : WebViewClient() {
            // The result of handleUrl decides loading: true keeps the WebView from opening the
            // URL, and false lets the page load in place.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                intentManager.handleUrl(url)
        }

        if (AppConfig.ENABLE_DOWNLOAD) {
            val downloadManager = HsmDownloadManager(this, webView)
            webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                downloadManager.download(url, userAgent, contentDisposition, mimeType)
            }
        }

        if (AppConfig.ENABLE_FILE_UPLOAD) {
            webView.webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    view: WebView,
                    callback: ValueCallback<Array<Uri>>,
                    params: FileChooserParams
                ): Boolean = openFileChooser(callback, params)
            }
        }

        // Loading starts only after the clients and listener are attached, so links and downloads
        // on the first page already go through them.
        webView.loadUrl(AppConfig.BASE_URL)

        if (AppConfig.ENABLE_AUTO_UPDATE) {
            updater = HsmUpdater(this).also { it.check() }
        }
    }

    private fun openFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // A picker opened while another is pending first answers the old callback with null, so no
        // earlier page request is left waiting.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback

        val chooser = Intent.createChooser(params.createIntent(), params.title)
        // Tanpa izin penyimpanan (Android 9 ke bawah) pilihan kamera dilewati.
        cameraUri = if (!AppConfig.ENABLE_CAMERA) null else runCatching {
            // The row is inserted before the picker opens so the camera app has a target; if
            // insert throws or returns null, no camera entry is added.
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        }.getOrNull()
        cameraUri?.let {
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, it)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        }

        return try {
            // Returning true tells the WebView that the callback will be answered later, in
            // onActivityResult.
            startActivityForResult(chooser, FILE_CHOOSER_REQUEST)
            true
        } catch (e: ActivityNotFoundException) {
            // With no activity started, nothing would answer the callback, so it is dropped, and
            // false reports that no chooser was shown.
            fileCallback = null
            false
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != FILE_CHOOSER_REQUEST) return

        // For example, a gallery pick returns OK with a data Uri, and that Uri is the result. A
        // camera shot returns OK with no data, so the result falls back to the camera Uri. A
        // cancel gives null from both.
        val result = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            ?: cameraUri?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) }
        // Baris foto yang tidak terpakai dihapus dari galeri.
        cameraUri?.takeIf { result?.contains(it) != true }?.let { contentResolver.delete(it, null, null) }
        // Each callback is answered once and then cleared, so a later result never reaches an old
        // page request.
        fileCallback?.onReceiveValue(result)
        fileCallback = null
    }

    override fun onResume() {
        super.onResume()
        // Lets the updater continue an update it left waiting, such as after the user comes back
        // from the install-permission settings.
        updater?.resumePendingUpdate()
    }

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onBackPressed() {
        when {
            webView.canGoBack() -> webView.goBack()
            // Only the positive button finishes; the negative button has no listener and just
            // closes the dialog.
            AppConfig.ENABLE_BACK_CONFIRM -> AlertDialog.Builder(this)
                .setTitle(AppConfig.APP_NAME)
                .setMessage("Keluar dari aplikasi?")
                .setPositiveButton("Keluar") { _, _ -> finish() }
                .setNegativeButton("Batal", null)
                .show()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        updater?.destroy()
        super.onDestroy()
    }

    companion object {
        private const val FILE_CHOOSER_REQUEST = 1001
    }
}
