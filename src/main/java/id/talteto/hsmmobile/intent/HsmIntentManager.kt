/*
 * Decides, for a URL the WebView is about to load, whether the app should open it itself or send
 * it to another app. Special schemes and known hosts (dialer, email, SMS, maps, WhatsApp, YouTube,
 * Play Store, intent: links) become Android intents. Plain http and https links to other hosts are
 * left to the WebView. Every launch goes through a helper that turns a missing target app into a
 * short toast instead of a crash.
 */
package id.talteto.hsmmobile.intent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.URISyntaxException
import java.util.Locale

class HsmIntentManager(
    private val activity: Activity
) {
    /**
     * Returns true when the URL was handed off to another app or answered with a toast, and false
     * only when the WebView should load it itself.
     */
    fun handleUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // A URL without a host yields an empty string, so none of the host checks below match it.
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()

        return when {
            scheme == "tel" -> {
                openDialer(uri)
                true
            }

            scheme == "mailto" -> {
                openEmail(uri)
                true
            }

            scheme == "sms" || scheme == "smsto" -> {
                openSms(uri)
                true
            }

            scheme == "geo" -> {
                openExternal(uri)
                true
            }

            scheme == "market" -> {
                openPlayStore(uri)
                true
            }

            scheme == "intent" -> {
                openIntentUrl(url)
                true
            }

            scheme == "whatsapp" -> {
                openExternal(uri)
                true
            }

            host == "wa.me" || host == "api.whatsapp.com" || host.endsWith(".whatsapp.com") -> {
                openExternal(uri)
                true
            }

            host == "maps.google.com" ||
                host == "maps.app.goo.gl" ||
                (host == "goo.gl" && url.contains("maps", ignoreCase = true)) -> {
                openExternal(uri)
                true
            }

            host == "youtube.com" ||
                host == "www.youtube.com" ||
                host == "m.youtube.com" ||
                host == "youtu.be" -> {
                openExternal(uri)
                true
            }

            host == "play.google.com" -> {
                openPlayStoreWebUrl(uri)
                true
            }

            scheme == "http" || scheme == "https" -> false

            else -> {
                openExternal(uri)
                true
            }
        }
    }

    private fun openDialer(uri: Uri) {
        val intent = Intent(Intent.ACTION_DIAL, uri)
        startSafely(intent, "Aplikasi telepon tidak tersedia.")
    }

    private fun openEmail(uri: Uri) {
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        startSafely(intent, "Aplikasi email tidak tersedia.")
    }

    private fun openSms(uri: Uri) {
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        startSafely(intent, "Aplikasi SMS tidak tersedia.")
    }

    private fun openPlayStore(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startSafely(intent, "Google Play Store tidak tersedia.")
    }

    private fun openPlayStoreWebUrl(uri: Uri) {
        val packageName = uri.getQueryParameter("id")

        if (!packageName.isNullOrBlank()) {
            val marketUri = Uri.parse("market://details?id=$packageName")

            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, marketUri))
                return
            } catch (e: ActivityNotFoundException) {
                // Fallback ke browser.
            }
        }

        openExternal(uri)
    }

    private fun openIntentUrl(url: String) {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // Halaman web hanya boleh membuka activity yang menerima tautan dari browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Dropping the explicit component and the selector means the intent can only resolve
            // through intent filters, so the BROWSABLE category added above actually limits which
            // activities can receive it.
            intent.component = null
            intent.selector = null

            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // The fallback extra comes from the intent: URL itself, so a page can name a web
                // address to open when the target app is not installed.
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")

                if (!fallbackUrl.isNullOrBlank()) {
                    openExternal(Uri.parse(fallbackUrl))
                } else {
                    showMessage("Aplikasi tujuan tidak tersedia.")
                }
            }
        } catch (e: URISyntaxException) {
            showMessage("Format tautan tidak valid.")
        }
    }

    private fun openExternal(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startSafely(intent, "Tidak ada aplikasi yang dapat membuka tautan ini.")
    }

    /**
     * A missing handler shows the caller's specific message; any other exception thrown by the
     * launch gets a generic message instead.
     */
    private fun startSafely(intent: Intent, errorMessage: String) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showMessage(errorMessage)
        } catch (e: Exception) {
            showMessage("Tautan gagal dibuka.")
        }
    }

    private fun showMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
