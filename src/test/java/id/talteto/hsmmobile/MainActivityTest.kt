/*
 * Robolectric tests that launch MainActivity and drive its portal WebView through shadows. They
 * check the settings applied at launch, the order the back button follows, and the file-picker
 * round trip. The picker test calls the Chrome client directly and answers the started activity
 * with receiveResult, so each answer goes through MainActivity's onActivityResult. The settings
 * assertions assume AppConfig has JavaScript, DOM storage and cache on and zoom off.
 */
package id.talteto.hsmmobile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import id.talteto.hsmmobile.config.AppConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchOpensThePortalWithTheConfiguredWebView() {
        val webView = launchMain().portal

        assertEquals(AppConfig.BASE_URL, shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertEquals(WebSettings.LOAD_DEFAULT, cacheMode)
            assertFalse(supportZoom())
            assertFalse(builtInZoomControls)
            // The leading space matches the way onCreate joins the suffix to the default agent
            // string.
            assertTrue(userAgentString.endsWith(" " + AppConfig.USER_AGENT_SUFFIX))
        }
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInHistoryAndAsksBeforeLeavingTheFirstPage() {
        val activity = launchMain()
        // Faking history makes the first press take the goBack branch.
        shadowOf(activity.portal).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.portal).goBackInvocations)
        // No dialog yet shows that history wins over the exit confirmation.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        shadowOf(activity.portal).setCanGoBack(false)
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(AppConfig.APP_NAME, shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs pending main-thread work before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        // A third press, with history still empty, shows a fresh dialog for the positive-button
        // path.
        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileFieldOpensThePickerWithCameraAndHandsBackTheResult() {
        val activity = launchMain()
        val chromeClient = shadowOf(activity.portal).webChromeClient
        val received = mutableListOf<Array<Uri>?>()
        // Records every answer, null included, so received.last() is always the latest result.
        val callback = ValueCallback<Array<Uri>> { received.add(it) }

        fun choose(): Intent {
            // True means startActivityForResult succeeded and the answer will come later.
            assertTrue(chromeClient.onShowFileChooser(activity.portal, callback, PickerParams()))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        fun photoOf(picker: Intent): Uri {
            assertEquals(Intent.ACTION_CHOOSER, picker.action)
            @Suppress("DEPRECATION")
            val camera = picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            @Suppress("DEPRECATION")
            return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!
        }

        val picker = choose()
        val unusedPhoto = photoOf(picker)
        val chosen = Uri.parse("content://media/external/file/7")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(chosen))
        assertArrayEquals(arrayOf(chosen), received.last())
        // The unused photo row is the only deletion, so the chosen file itself is left alone.
        assertEquals(listOf(unusedPhoto), shadowOf(activity.contentResolver).deleteStatements.map { it.uri })

        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        // A cancel with no data gives null to the page.
        assertNull(received.last())

        val cameraPicker = choose()
        val photo = photoOf(cameraPicker)
        // OK with no data falls back to the camera Uri.
        shadowOf(activity).receiveResult(cameraPicker, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), received.last())
    }

    /**
     * Minimal params whose GET_CONTENT intent the activity wraps in a chooser; a null title is
     * allowed.
     */
    private class PickerParams : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }
}
