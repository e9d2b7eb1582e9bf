/*
 * Serves local media files to the WebView under one fixed host, with CORS headers and byte-range
 * support, and keeps navigation on the configured server host. shouldInterceptRequest answers
 * preflight requests and refuses files that MusicScheduler's cache does not list. It returns
 * either the whole file or one requested slice wrapped in LimitedStream. A renderer crash
 * recreates the activity, and a main-frame load error reloads after a delay.
 */
package app.media

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.server.LimitedStream
import app.server.MusicScheduler
import java.io.File
import kotlin.concurrent.withLock
import kotlin.io.extension
import vn.dqs.jawavex.MainActivity

class MediaWebViewClient(val activity: MainActivity) : WebViewClient() {
  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    // WebView chết → tạo lại activity.
    activity.recreate()
    // Returning true reports the crash as handled, so the app process is not killed.
    return true
  }

  override fun onReceivedError(
    view: WebView,
    request: WebResourceRequest,
    error: WebResourceError,
  ) {
    if (!request.isForMainFrame) return
    // Lỗi khung chính: xử lý lại sau 10 giây
    activity.handler.postDelayed({ view.reload() }, 10_000L)
  }

  override fun shouldInterceptRequest(
    view: WebView,
    request: WebResourceRequest,
  ): WebResourceResponse? {
    val url = request.url
    // Returning null lets the WebView load every other host normally.
    if (url.host != "media.jawavex.local") return null
    val headers =
      mutableMapOf(
        "Access-Control-Allow-Origin" to "*",
        // Xin Range (siết <video>) phải preflight qua mới được thả GET kèm Range
        "Access-Control-Allow-Headers" to "range",
        "Cache-Control" to "no-cache",
      )
    if (request.method.equals("OPTIONS", true))
      // A preflight request gets an empty 204 response that carries the CORS headers.
      return WebResourceResponse("text/plain", null, 204, "No Content", headers, null)

    val fileName = url.lastPathSegment ?: ""
    // A file is served only if its name matches mediaPattern and some cache entry still names it.
    // The cache is checked under the scheduler lock.
    val fresh = MusicScheduler.mediaPattern.matches(fileName) && MusicScheduler.lock.withLock {
      MusicScheduler.cache.values.any { it.fileName == fileName }
    }
    val media = File(MusicScheduler.dir, fileName)
    if (!fresh || !media.isFile)
      return WebResourceResponse(
        "text/plain",
        "utf-8",
        404,
        "Not Found",
        headers,
        null,
      )

    val total = media.length()
    val ext = media.extension
    val mime =
      when (ext) {
        "mp4" -> "video/mp4"
        "m4a" -> "audio/mp4"
        "webm" -> "audio/webm"
        else -> "application/octet-stream"
      }
    headers["Accept-Ranges"] = "bytes"

    // Xin một khúc → nhả đúng khúc.
    val range =
      request.requestHeaders.entries
        .firstOrNull { it.key.equals("Range", true) }
        ?.value
        ?.trim()
        ?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it) }
    fun full(): WebResourceResponse {
      headers["Content-Length"] = total.toString()
      return WebResourceResponse(mime, null, 200, "OK", headers, media.inputStream())
    }

    // If the Range header is missing, unusable or a bare bytes=-, the whole file is sent with
    // status 200.
    if (range == null || (range.groupValues[1].isEmpty() && range.groupValues[2].isEmpty()))
      return full()
    val start: Long
    var end: Long
    // With a total of 1000, bytes=200- gives 200–999 and bytes=900-2000 is clamped to 900–999. The
    // suffix form bytes=-300 gives 700–999.
    if (range.groupValues[1].isNotEmpty()) {
      start = range.groupValues[1].toLong()
      end = if (range.groupValues[2].isNotEmpty()) range.groupValues[2].toLong() else total - 1
      end = minOf(end, total - 1)
    } else {
      // bytes=-N: N byte cuối
      start = maxOf(0L, total - range.groupValues[2].toLong())
      end = total - 1
    }
    // This also catches bytes=-0 (start 1000 > end 999) and any start past the end. Both get a 416
    // that reports the total size.
    if (start > end || start >= total) {
      headers["Content-Range"] = "bytes */$total"
      return WebResourceResponse(mime, null, 416, "Range Not Satisfiable", headers, null)
    }
    val len = end - start + 1
    headers["Content-Range"] = "bytes $start-$end/$total"
    headers["Content-Length"] = len.toString()
    val fis = media.inputStream()
    var skipped = 0L
    // Advances the stream to start, stopping early if skip makes no progress.
    while (skipped < start) skipped += fis.skip(start - skipped).takeIf { it > 0 } ?: break
    return WebResourceResponse(mime, null, 206, "Partial Content", headers, LimitedStream(fis, len))
  }

  // Link khác host máy chủ → chặn, WebView không nạp.
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    val server = Uri.parse(activity.prefs.store.getString("serverUrl", null) ?: "")
    // Returns true, which blocks the load, whenever the hosts differ. With no saved server URL the
    // parsed host is null, so any URL that has a host is blocked.
    return request.url.host != server.host
  }
}
