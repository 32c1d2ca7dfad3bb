/*
 * Tests how HsmIntentManager routes portal links by calling the WebView client's
 * shouldOverrideUrlLoading directly. True means the link was handed to another app or reported,
 * and false means the page loads in the WebView. The first test checks the intents started for
 * phone, store and intent links, and checks that portal pages stay. The second makes unresolvable
 * intents fail, so toasts and browser fallbacks appear.
 */
package id.talteto.hsmmobile.intent

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import id.talteto.hsmmobile.launchMain
import id.talteto.hsmmobile.portal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class HsmIntentManagerTest {

    private val activity = launchMain()
    private val client = shadowOf(activity.portal).webViewClient

    private fun open(url: String) = client.shouldOverrideUrlLoading(activity.portal, url)

    @Test
    fun linksGoToTheirAppsAndPortalPagesStay() {
        assertTrue(open("tel:0211234567"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // A tel link is expected to become ACTION_DIAL with the same Uri.
        assertEquals(Uri.parse("tel:0211234567"), dial.data)

        assertTrue(open("https://play.google.com/store/apps/details?id=id.talteto.hsmmobile"))
        // A store web link is expected to be rewritten to the market scheme.
        assertEquals(Uri.parse("market://details?id=id.talteto.hsmmobile"), shadowOf(activity).nextStartedActivity.data)

        assertTrue(open("intent://scan/#Intent;scheme=zxing;component=com.example.scanner/.ScanActivity;end"))
        val scan = shadowOf(activity).nextStartedActivity
        // The explicit component in the intent link is expected to be removed and the BROWSABLE
        // category added.
        assertEquals(null, scan.component)
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE))

        assertFalse(open("https://portal.example/berita"))
        // A portal page starts no activity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linksNoAppCanTakeTellTheUser() {
        // From here startActivity throws ActivityNotFoundException for any intent that nothing
        // resolves.
        shadowOf(activity.application).checkActivities(true)

        assertTrue(open("tel:0211234567"))
        assertTrue(ShadowToast.showedToast("Aplikasi telepon tidak tersedia."))

        val fallback = "https://portal.example/scan"
        // Only the fallback web URL gets a resolver, so the target package cannot be found and the
        // fallback opens instead.
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(fallback)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=app.missing;S.browser_fallback_url=https%3A%2F%2Fportal.example%2Fscan;end"))
        assertEquals(Uri.parse(fallback), shadowOf(activity).nextStartedActivity.data)

        // A malformed intent link is still consumed, and a toast reports it.
        assertTrue(open("intent:#Intent;X.rusak=1;end"))
        assertTrue(ShadowToast.showedToast("Format tautan tidak valid."))
    }
}
