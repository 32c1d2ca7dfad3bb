package id.talteto.hsmmobile

import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric

/** MainActivity dibuka seperti oleh launcher. */
fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** WebView portal yang menjadi konten MainActivity. */
val MainActivity.portal: WebView
    get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
