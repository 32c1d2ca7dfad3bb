/*
 * Holds compile-time constants: the app name, the portal base URL and domain, the update manifest
 * URL, a user-agent suffix, and on/off switches for WebView features such as uploads, downloads,
 * camera, zoom, caching and auto-update.
 */
package id.talteto.hsmmobile.config

object AppConfig {
    const val APP_NAME = "HSM Mobile"
    const val BASE_URL = "https://portal.example/"
    const val DOMAIN = "portal.example"

    const val UPDATE_JSON_URL = "https://portal.example/app-update/update.json"

    const val ENABLE_PULL_REFRESH = false
    const val ENABLE_BACK_CONFIRM = true
    const val ENABLE_FILE_UPLOAD = true
    const val ENABLE_DOWNLOAD = true
    const val ENABLE_CAMERA = true
    const val ENABLE_ZOOM = false
    const val ENABLE_JAVASCRIPT = true
    const val ENABLE_DOM_STORAGE = true
    const val ENABLE_CACHE = true
    const val ENABLE_AUTO_UPDATE = true

    const val USER_AGENT_SUFFIX = "HSM-Mobile/1.0"
}
