/*
 * Tests HsmUpdater end to end as MainActivity starts it. The test serves update.json, then follows
 * the dialog, the install permission, the APK download and the installer launch through
 * Robolectric shadows. Each launch gets its own server, and stopServers shuts all of them down
 * after the test. The check finishes off the UI thread, so launchServing polls the main looper
 * until a new dialog or toast appears. One test may launch several times, each time with a new
 * activity.
 */
package id.talteto.hsmmobile.update

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import id.talteto.hsmmobile.MainActivity
import id.talteto.hsmmobile.config.AppConfig
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The update server is MockWebServer over HTTPS for the host of UPDATE_JSON_URL, reached as the JVM's https proxy. */
@RunWith(RobolectricTestRunner::class)
class HsmUpdaterTest {

    private val servers = mutableListOf<MockWebServer>()

    @After
    fun stopServers() = servers.forEach { it.shutdown() }

    /**
     * With the expectations below, versionCode 1 brings no offer and 2 brings one.
     */
    private fun update(versionCode: Int, apkUrl: String = "https://portal.example/hsm.apk", force: Boolean = false) =
        MockResponse().setBody(
            """{"versionCode":$versionCode,"versionName":"1.1","apkUrl":"$apkUrl","forceUpdate":$force,
               "changelog":["Menu baru","Perbaikan login"]}"""
        )

    /**
     * Serves [response] as update.json, launches MainActivity and waits (bounded) until
     * the check has shown a new dialog or toast on the UI thread.
     */
    private fun launchServing(response: MockResponse): ActivityController<MainActivity> {
        val host = Uri.parse(AppConfig.UPDATE_JSON_URL).host!!
        // The update host is the subject alternative name, so hostname checks for that host pass
        // inside the tunnel.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(host).build()
        val server = MockWebServer().also { servers.add(it) }
        // The true flag makes the server act as a tunnelling proxy that expects CONNECT first.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        // The first response answers CONNECT and then switches the socket to TLS; the second is
        // the real update.json answer.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        server.enqueue(response)
        server.start()
        // These properties are process-wide, so each launchServing call points later HTTPS
        // connections at its own server.
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        // Trusts only this server's certificate, for every HttpsURLConnection opened afterwards.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )

        // Snapshots the latest dialog and the toast count so that only new ones count as the check
        // finishing.
        val dialogBefore = dialog()
        val toastsBefore = ShadowToast.shownToastCount()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits at most 100 rounds of 20 ms, about two seconds; on timeout the controller is
        // returned anyway and the assertions decide.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (dialog() !== dialogBefore || ShadowToast.shownToastCount() > toastsBefore) return controller
            Thread.sleep(20)
        }
        return controller
    }

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun completeDownload(activity: MainActivity, status: Int) {
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        shadowOf(downloads.getRequest(0)).setStatus(status)
        // Relies on the first enqueued request having id 0.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndInstalled() {
        val controller = launchServing(update(2))
        val activity = controller.get()
        val message = (shadowOf(dialog()).view as TextView).text.toString()
        // The message should show the current and latest version names and one bullet per
        // changelog entry.
        assertTrue(message.contains("Versi saat ini\n1.0\n\nVersi terbaru\n1.1"))
        assertTrue(message.contains("• Menu baru\n• Perbaikan login"))
        // The first recorded request is the CONNECT for the tunnel, so it is skipped.
        servers[0].takeRequest()
        val get = servers[0].takeRequest()
        // The Host header plus the path rebuilds the URL that was fetched.
        assertEquals(AppConfig.UPDATE_JSON_URL, "https://" + get.getHeader("Host") + get.path)

        // With install permission denied, the positive button is expected to open the
        // unknown-sources settings for this package.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:id.talteto.hsmmobile"), settings.data)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Pause and resume trigger resumePendingUpdate, which should now enqueue the APK download
        // because permission is granted.
        controller.pause().resume()
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        assertEquals(Uri.parse("https://portal.example/hsm.apk"), shadowOf(downloads.getRequest(0)).uri)

        val receiver = shadowOf(activity.application).registeredReceivers.single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        // Only the exported flag bit is checked.
        assertEquals(Context.RECEIVER_EXPORTED, receiver.flags and Context.RECEIVER_EXPORTED)
        completeDownload(activity, DownloadManager.STATUS_SUCCESSFUL)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // A successful download should start a VIEW intent with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun answersThatOfferNoOrdinaryUpdate() {
        launchServing(update(1))
        // An equal versionCode offers nothing.
        assertNull(dialog())

        launchServing(update(1, apkUrl = "http://portal.example/hsm.apk"))
        // A plain http APK URL is rejected with a toast.
        assertTrue(ShadowToast.showedToast("Cek update gagal: URL APK harus menggunakan HTTPS"))

        launchServing(MockResponse().setResponseCode(500))
        // A server error is reported with its status code.
        assertTrue(ShadowToast.showedToast("Cek update gagal: HTTP 500"))

        val activity = launchServing(update(2, force = true)).get()
        // A forced update hides the negative button and cannot be cancelled.
        assertFalse(dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        assertFalse(shadowOf(dialog()).isCancelable)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        completeDownload(activity, DownloadManager.STATUS_FAILED)
        assertTrue(ShadowToast.showedToast("Download update gagal."))
        // A failed download shows a toast and starts no installer.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
