/*
 * Hands a file URL to the system DownloadManager so it lands in the public Downloads folder with a
 * completion notification. The request carries the WebView's cookies, its user agent and the
 * current page as Referer. A toast reports whether the download was queued or why it failed.
 */
package id.talteto.hsmmobile.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

class HsmDownloadManager(
    private val context: Context,
    private val webView: WebView
) {
    /**
     * The parameters match what a WebView download listener supplies; any of the three nullable
     * values may be missing.
     */
    fun download(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        try {
            // The name comes from the Content-Disposition header if present, otherwise from the
            // URL path and MIME type; it is used both as the notification title and the saved file
            // name.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(fileName)
                setDescription("Mengunduh file...")
                setMimeType(mimeType ?: "application/octet-stream")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )
            }

            // DownloadManager fetches the file itself, outside the WebView, so session cookies
            // must be copied in or pages behind a login would return an error page instead of the
            // file.
            val cookies = CookieManager.getInstance().getCookie(url)
            if (!cookies.isNullOrBlank()) {
                request.addRequestHeader("Cookie", cookies)
            }

            // Falls back to the WebView's own user agent when the caller passes none, so the
            // server sees the same client identity as the page.
            val safeUserAgent = userAgent ?: webView.settings.userAgentString
            if (!safeUserAgent.isNullOrBlank()) {
                request.addRequestHeader("User-Agent", safeUserAgent)
            }

            val pageUrl = webView.url
            if (!pageUrl.isNullOrBlank()) {
                request.addRequestHeader("Referer", pageUrl)
            }

            val manager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            manager.enqueue(request)

            Toast.makeText(
                context,
                "Download dimulai: $fileName",
                Toast.LENGTH_LONG
            ).show()
        } catch (error: Exception) {
            Toast.makeText(
                context,
                "Download gagal: ${error.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
