package id.talteto.hsmmobile.update

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import id.talteto.hsmmobile.config.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Komponen update aplikasi internal (bukan Play Store).
 *
 * Alur:
 * 1. [check] → ambil update.json dari server di background thread
 * 2. Bandingkan versionCode dengan versi APK yang terinstal
 * 3. Jika lebih tinggi → tampilkan dialog
 * 4. Jika user setuju → download APK via [DownloadManager]
 * 5. Setelah download selesai → buka installer Android ([Intent.ACTION_VIEW])
 *
 * Thread-safety: [check] berjalan di [executor] (background thread).
 * Semua akses UI dibungkus [Activity.runOnUiThread].
 */
class HsmUpdater(private val activity: Activity) {

    private val executor = Executors.newSingleThreadExecutor()

    /** ID download aktif. -1 jika belum ada download. */
    private var downloadId: Long = -1L

    /** Flag untuk melacak apakah BroadcastReceiver sudah terdaftar. */
    private var receiverRegistered = false

    /**
     * Update info yang ditunda untuk dilanjutkan setelah user aktifkan
     * "Allow from this source" di halaman settings.
     */
    private var pendingUpdate: UpdateInfo? = null

    /**
     * BroadcastReceiver yang menangkap notifikasi selesai download.
     * Terdaftar saat [downloadApk] dipanggil, didaftarkan lewat [ContextCompat.registerReceiver]
     * dengan [ContextCompat.RECEIVER_EXPORTED].
     *
     * Setelah menerima [DownloadManager.ACTION_DOWNLOAD_COMPLETE], langsung
     * panggil [openApkInstaller] untuk membuka installer.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val completedId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            if (completedId != downloadId) return
            openApkInstaller(completedId)
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Memulai proses pengecekan update.
     * Aman dipanggil dari main thread; operasi jaringan berjalan di [executor].
     */
    fun check() {
        executor.execute {
            try {
                val info = requestUpdateInformation()
                val currentVersionCode = getCurrentVersionCode()
                if (info.versionCode > currentVersionCode) {
                    activity.runOnUiThread { showUpdateDialog(info) }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Cek update gagal: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    // ── Network ───────────────────────────────────────────────────────────────

    private fun requestUpdateInformation(): UpdateInfo {
        val connection = (URL(AppConfig.UPDATE_JSON_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }

        try {
            connection.connect()

            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }

            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(response)
            val changelog = root.optJSONArray("changelog")
            val items = mutableListOf<String>()

            if (changelog != null) {
                for (i in 0 until changelog.length()) {
                    items.add(changelog.optString(i))
                }
            }

            val apkUrl = root.getString("apkUrl")
            if (!URL(apkUrl).protocol.equals("https", ignoreCase = true)) {
                throw IllegalStateException("URL APK harus menggunakan HTTPS")
            }

            return UpdateInfo(
                versionCode = root.getLong("versionCode"),
                versionName = root.optString("versionName", "-"),
                apkUrl = apkUrl,
                forceUpdate = root.optBoolean("forceUpdate", false),
                changelog = items
            )
        } finally {
            connection.disconnect()
        }
    }

    // ── UI ────────────────────────────────────────────────────────────────────

    private fun showUpdateDialog(updateInfo: UpdateInfo) {
        if (activity.isFinishing || activity.isDestroyed) return

        val currentVersionName = getCurrentVersionName()
        val changelogText =
            if (updateInfo.changelog.isEmpty()) {
                "Peningkatan dan perbaikan aplikasi."
            } else {
                updateInfo.changelog.joinToString("\n") { "• $it" }
            }

        val message = """
Versi saat ini
$currentVersionName

Versi terbaru
${updateInfo.versionName}

Perubahan

$changelogText
""".trimIndent()

        val messageView = TextView(activity).apply {
            text = message
            textSize = 16f
            gravity = Gravity.START
            setPadding(60, 40, 60, 10)
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle("🚀 Versi Baru Tersedia")
            .setView(messageView)
            .setPositiveButton("Update Sekarang") { _, _ ->
                startUpdate(updateInfo)
            }

        if (!updateInfo.forceUpdate) {
            builder.setNegativeButton("Nanti") { dialog, _ -> dialog.dismiss() }
        } else {
            builder.setCancelable(false)
        }

        builder.show()
    }

    private fun startUpdate(updateInfo: UpdateInfo) {
        pendingUpdate = updateInfo

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                openUnknownAppsPermission()
                return
            }
        }

        downloadApk(updateInfo)
    }

    private fun openUnknownAppsPermission() {
        Toast.makeText(
            activity,
            "Aktifkan izin instal aplikasi dari sumber ini, lalu kembali ke aplikasi.",
            Toast.LENGTH_LONG
        ).show()

        try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
    }

    /**
     * Melanjutkan download yang tertunda setelah user kembali dari
     * halaman settings izin instal.
     */
    fun resumePendingUpdate() {
        val updateInfo = pendingUpdate ?: return

        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            return
        }

        pendingUpdate = null
        downloadApk(updateInfo)
    }

    // ── Download & Install ────────────────────────────────────────────────────

    /**
     * Mengunduh APK ke folder publik Downloads menggunakan [DownloadManager].
     *
     * Proses asinkron: hasil download akan diterima lewat [downloadReceiver].
     * Notifikasi status download ditampilkan di notification bar sistem.
     */
    private fun downloadApk(updateInfo: UpdateInfo) {
        registerDownloadReceiver()

        val apkFileName = "HSM Mobile-${updateInfo.versionName}.apk"
            .replace(" ", "-")

        val request = DownloadManager.Request(Uri.parse(updateInfo.apkUrl)).apply {
            setTitle("Update HSM Mobile")
            setDescription("Mengunduh versi ${updateInfo.versionName}")
            setMimeType(APK_MIME_TYPE)
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            setAllowedOverMetered(true)
            setAllowedOverRoaming(false)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName)
        }

        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = manager.enqueue(request)

        Toast.makeText(activity, "Update mulai diunduh.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Mendaftarkan [BroadcastReceiver] untuk menangkap notifikasi selesai download.
     * Aman dipanggil berkali-kali karena ada flag [receiverRegistered].
     */
    private fun registerDownloadReceiver() {
        if (receiverRegistered) return

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

        ContextCompat.registerReceiver(
            activity,
            downloadReceiver,
            filter,
            // Broadcast selesai download dikirim oleh proses DownloadManager sistem, bukan aplikasi ini.
            ContextCompat.RECEIVER_EXPORTED
        )

        receiverRegistered = true
    }

    /**
     * Membuka installer Android untuk file APK yang sudah berhasil diunduh.
     *
     * Mengambil URI file dari [DownloadManager], validasi status download,
     * lalu buat [Intent.ACTION_VIEW] dengan flag [Intent.FLAG_GRANT_READ_URI_PERMISSION]
     * agar installer bisa membaca file di folder Downloads.
     */
    private fun openApkInstaller(completedDownloadId: Long) {
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(completedDownloadId)

        manager.query(query).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) {
                showMessage("File update tidak ditemukan.")
                return
            }

            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (cursor.getInt(statusIndex) != DownloadManager.STATUS_SUCCESSFUL) {
                showMessage("Download update gagal.")
                return
            }
        }

        val apkUri = manager.getUriForDownloadedFile(completedDownloadId)
        if (apkUri == null) {
            showMessage("File APK tidak dapat dibuka.")
            return
        }

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            activity.startActivity(installIntent)
        } catch (e: Exception) {
            showMessage("Installer Android tidak dapat dibuka.")
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun getCurrentVersionCode(): Long {
        val packageInfo =
            activity.packageManager.getPackageInfo(activity.packageName, 0)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
    }

    private fun getCurrentVersionName(): String {
        return activity.packageManager
            .getPackageInfo(activity.packageName, 0)
            .versionName
            ?: "-"
    }

    /**
     * Membersihkan resource saat [Activity] dihancurkan.
     * Shutdown executor thread, lalu melepas pendaftaran
     * [BroadcastReceiver] jika masih terdaftar.
     */
    fun destroy() {
        executor.shutdownNow()
        if (receiverRegistered) {
            try {
                activity.unregisterReceiver(downloadReceiver)
            } catch (_: Exception) {
            }
            receiverRegistered = false
        }
    }

    private fun showMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    // ── Data Classes ──────────────────────────────────────────────────────────

    /**
     * Representasi konten file update.json yang diambil dari server.
     *
     * @property versionCode Bilangan bulat yang terus naik — digunakan untuk perbandingan versi.
     * @property versionName Nama versi yang ditampilkan ke user (mis. "2.3.0").
     * @property apkUrl      URL langsung ke file APK untuk diunduh.
     * @property forceUpdate Jika true, user tidak bisa menutup dialog tanpa update.
     * @property changelog   Daftar poin perubahan untuk ditampilkan di dialog.
     */
    private data class UpdateInfo(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val forceUpdate: Boolean,
        val changelog: List<String>
    )

    // ── Constants ─────────────────────────────────────────────────────────────

    companion object {
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
