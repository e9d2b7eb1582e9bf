/*
 * Robolectric tests for MainActivity and its WebView client, with shared helpers: request builds a
 * stub WebResourceRequest, startApp launches the activity with a localhost URL as intent data, and
 * web returns its WebView. Tests cover the first load, link handling, error and crash recovery,
 * alarm volume syncing and relaunching.
 */
package vn.dqs.jawavex

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.media.AppPrefs
import app.media.MediaUtils
import app.media.MediaWebViewClient
import app.server.AppScheduler
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Never a redirect or gesture; main defaults to true, so a request counts as a main-frame load
 * unless told otherwise.
 */
fun request(url: String, main: Boolean = true, method: String = "GET", headers: Map<String, String> = emptyMap()) =
  object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = headers
  }

/**
 * setup() drives the activity through create, start and resume, so onCreate has already stored and
 * loaded the URL.
 */
fun startApp() = Robolectric.buildActivity(
  MainActivity::class.java,
  Intent(Intent.ACTION_MAIN, Uri.parse("http://localhost:8080/")),
).setup()

fun MainActivity.web() = shadowOf(this).contentView as WebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun start() {
    val web = startApp().get().web()
    assertEquals("http://localhost:8080/", shadowOf(web).lastLoadedUrl)
    assertTrue(web.webViewClient is MediaWebViewClient)
  }

  @Test
  fun linksStayOnTheServer() {
    val web = startApp().get().web()
    // Same-server links return false so the WebView follows them; other hosts return true and are
    // not loaded there.
    assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, request("http://localhost:8080/next")))
    assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("http://example.org/")))
  }

  @Test
  fun recoversFromFailures() {
    val controller = startApp()
    val activity = controller.get()
    val web = activity.web()
    val error = object : WebResourceError() {
      override fun getErrorCode() = WebViewClient.ERROR_CONNECT
      override fun getDescription() = "down"
    }
    // The two errors should yield exactly one reload, due after 10,000 ms: none at 9,999 ms, one a
    // millisecond later.
    web.webViewClient.onReceivedError(web, request("http://localhost:8080/a.js", main = false), error)
    web.webViewClient.onReceivedError(web, request("http://localhost:8080/"), error)
    ShadowLooper.idleMainLooper(9_999, TimeUnit.MILLISECONDS)
    assertEquals(0, shadowOf(web).reloadInvocations)
    ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
    assertEquals(1, shadowOf(web).reloadInvocations)

    val gone = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    // Returning true marks the crash as handled; once the looper runs, the controller holds a
    // different activity instance.
    assertTrue(web.webViewClient.onRenderProcessGone(web, gone))
    ShadowLooper.idleMainLooper()
    assertNotSame(activity, controller.get())
  }

  @Test
  fun alarmVolumeToScheduler() {
    val activity = startApp().get()
    val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
    // Registering reads the volume at once: full alarm volume gives level 10 and a stored ratio of
    // 1.
    MediaUtils.registerVolumeObserver(activity, activity.prefs)
    assertEquals(10, AppScheduler.level)
    assertEquals(1f, activity.prefs.store.getFloat(AppPrefs.VOLUME_STREAM, 0f))

    am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
    // Later changes arrive as a Settings.System notification, handled when the main looper idles.
    activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
    ShadowLooper.idleMainLooper()
    assertEquals(0, AppScheduler.level)

    // With managed false, registering leaves no observer, so level stays 0 even at full volume.
    activity.prefs.edit { putBoolean("managed", false) }
    am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
    MediaUtils.registerVolumeObserver(activity, activity.prefs)
    activity.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
    ShadowLooper.idleMainLooper()
    assertEquals(0, AppScheduler.level)
    assertNull(MediaUtils.observer)
  }

  @Test
  fun launchMainActivity() {
    val activity = startApp().get()
    // The intent must target MainActivity and include these three flags; the mask ignores any
    // others.
    MediaUtils.launchMainActivity(activity)
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component?.className)
    val flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP or
      Intent.FLAG_ACTIVITY_NEW_TASK
    assertEquals(flags, started.flags and flags)
  }
}
