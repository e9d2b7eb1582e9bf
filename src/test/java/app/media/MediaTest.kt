/*
 * Robolectric tests for serving cached media to the WebView with HTTP ranges, for muxing separate
 * audio and video files, and for reading durations. track writes bytes to a file and registers
 * them with ShadowMediaExtractor as one track of a MIME type and optional duration.
 */
package app.media

import android.media.MediaFormat
import android.webkit.WebResourceResponse
import app.server.MusicScheduler
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import vn.dqs.jawavex.request
import vn.dqs.jawavex.startApp
import vn.dqs.jawavex.web

@RunWith(RobolectricTestRunner::class)
class MediaTest {
  @Test
  fun servesCachedMedia() {
    val web = startApp().get().web()
    // Each byte holds the low eight bits of its index, so slices can be checked by position.
    val bytes = ByteArray(1000) { it.toByte() }
    File(MusicScheduler.dir, "a1.mp4").writeBytes(bytes)
    MusicScheduler.cache["k"] = MusicScheduler.Entry("a1.mp4")
    // Sends a request through the client's intercept hook, adding a Range header only when range
    // is given.
    fun get(name: String, range: String? = null, method: String = "GET"): WebResourceResponse? =
      web.webViewClient.shouldInterceptRequest(
        web,
        request("https://media.jawavex.local/$name", method = method, headers = range?.let { mapOf("Range" to it) } ?: emptyMap()),
      )

    assertEquals(204, get("a1.mp4", method = "OPTIONS")!!.statusCode)
    assertEquals(404, get("b2.mp4")!!.statusCode)
    val full = get("a1.mp4")!!
    assertEquals(200, full.statusCode)
    assertEquals("1000", full.responseHeaders["Content-Length"])
    assertArrayEquals(bytes, full.data.readBytes())
    // End 2000 lies past the last byte, so it is clipped to 999 and 100 bytes return.
    val part = get("a1.mp4", "bytes=900-2000")!!
    assertEquals(206, part.statusCode)
    assertEquals("bytes 900-999/1000", part.responseHeaders["Content-Range"])
    assertArrayEquals(bytes.copyOfRange(900, 1000), part.data.readBytes())
    // A suffix range of -100 means the last 100 bytes, the same 900-999 slice.
    assertArrayEquals(bytes.copyOfRange(900, 1000), get("a1.mp4", "bytes=-100")!!.data.readBytes())
    // LimitedStream stops at the range's end.
    assertArrayEquals(bytes.copyOfRange(0, 10), get("a1.mp4", "bytes=0-9")!!.data.readBytes())
    // Start 1000 equals the length, so nothing fits and 416 reports the total size.
    val outside = get("a1.mp4", "bytes=1000-")!!
    assertEquals(416, outside.statusCode)
    assertEquals("bytes */1000", outside.responseHeaders["Content-Range"])
    assertNull(web.webViewClient.shouldInterceptRequest(web, request("https://example.org/a1.mp4")))
  }

  fun track(file: File, mime: String, data: ByteArray, durationUs: Long? = null) {
    file.writeBytes(data)
    val format = MediaFormat()
    format.setString(MediaFormat.KEY_MIME, mime)
    durationUs?.let { format.setLong(MediaFormat.KEY_DURATION, it) }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, data)
  }

  @Test
  fun muxesAudioAndVideo() {
    val dir = startApp().get().filesDir
    val video = File(dir, "v.mp4")
    val audio = File(dir, "a.m4a")
    val silent = File(dir, "s.mp4")
    val out = File(dir, "out.mp4")
    track(video, "video/avc", "VIDEO".toByteArray())
    track(audio, "audio/mp4a-latm", "AUDIO".toByteArray())
    track(silent, "video/avc", "NONE".toByteArray())

    // The lambda answers whether to stop; false lets muxing finish with both payloads in out.
    MediaUtils.muxAudioVideo(video, audio, out) { false }
    val written = out.readText()
    assertTrue(written, "VIDEO" in written && "AUDIO" in written)

    // Answering true aborts with InterruptedException and leaves no output file.
    assertThrows(InterruptedException::class.java) { MediaUtils.muxAudioVideo(video, audio, out) { true } }
    assertFalse(out.exists())
    // The audio file holds only a video track, so IllegalStateException is expected and out is
    // gone.
    assertThrows(IllegalStateException::class.java) { MediaUtils.muxAudioVideo(video, silent, out) { false } }
    assertFalse(out.exists())
  }

  @Test
  fun durationOfLongestTrack() {
    val dir = startApp().get().filesDir
    val media = File(dir, "d.mp4")
    // Durations are in microseconds; the longer, 5,500,000, gives 5500 ms.
    track(media, "video/avc", byteArrayOf(1), 5_500_000)
    track(media, "audio/mp4a-latm", byteArrayOf(2), 3_000_000)
    assertEquals(5500, MediaUtils.getDurationMs(media))
    val bare = File(dir, "n.mp4")
    // A track without a duration key yields 0.
    track(bare, "audio/mp4a-latm", byteArrayOf(1))
    assertEquals(0, MediaUtils.getDurationMs(bare))
  }
}
