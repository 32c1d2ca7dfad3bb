/*
 * Tests the download listener that MainActivity attaches. Each test calls onDownloadStart on the
 * portal's shadow, then checks the queued system DownloadManager requests and the toasts shown.
 * The fields are built for each test instance, so every test starts with a freshly launched
 * activity and an empty queue.
 */
package id.talteto.hsmmobile.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.util.Pair
import android.webkit.CookieManager
import id.talteto.hsmmobile.config.AppConfig
import id.talteto.hsmmobile.launchMain
import id.talteto.hsmmobile.portal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HsmDownloadManagerTest {

    private val activity = launchMain()
    private val listener = shadowOf(activity.portal).downloadListener
    private val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Test
    fun downloadFromThePortalIsEnqueuedWithThePageHeaders() {
        val url = "https://portal.example/files/laporan?id=3"
        // Sets a cookie for that URL so the test can check that it is copied into the request's
        // Cookie header.
        CookieManager.getInstance().setCookie(url, "sesi=abc")

        listener.onDownloadStart(url, "UA/1", "attachment; filename=\"laporan.pdf\"", "application/pdf", 10L)

        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        // The title is expected to come from the filename in Content-Disposition.
        assertEquals("laporan.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        // Expected headers in order: the page cookie, the given agent, then BASE_URL as the
        // referer.
        assertEquals(
            listOf(Pair("Cookie", "sesi=abc"), Pair("User-Agent", "UA/1"), Pair("Referer", AppConfig.BASE_URL)),
            request.requestHeaders
        )
        assertTrue(ShadowToast.showedToast("Download dimulai: laporan.pdf"))
    }

    @Test
    fun aLinkDownloadManagerRefusesIsReportedAndNotEnqueued() {
        // An ftp link with a null disposition is expected to enqueue nothing and show a failure
        // toast.
        listener.onDownloadStart("ftp://portal.example/a.zip", "UA/1", null, "application/zip", 10L)

        assertEquals(0, downloads.requestCount)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download gagal: "))
    }
}
