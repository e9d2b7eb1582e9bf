/*
 * Sets up the activity: stores any server URL given as intent data, creates the media folder,
 * registers the volume observer and shows a JavaScript-enabled WebView with MediaWebViewClient.
 */
package vn.dqs.jawavex

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import app.media.AppPrefs
import app.media.MediaUtils
import app.media.MediaWebViewClient
import app.server.MusicScheduler
import java.io.File

class MainActivity : Activity() {
  val handler = Handler(Looper.getMainLooper())
  lateinit var prefs: AppPrefs

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    prefs = AppPrefs(this)
    // Địa chỉ máy chủ được truyền qua data của intent (am start -d URL).
    intent.dataString?.let { url -> prefs.edit { putString("serverUrl", url) } }
    MusicScheduler.dir = File(filesDir, "media").apply { mkdirs() }
    MediaUtils.registerVolumeObserver(this, prefs)
    val web = WebView(this)
    web.settings.javaScriptEnabled = true
    web.webViewClient = MediaWebViewClient(this)
    setContentView(web)
    // Reads back the saved URL, so a launch without intent data reuses the last one; if none was
    // ever saved, nothing loads.
    prefs.store.getString("serverUrl", null)?.let(web::loadUrl)
  }
}
