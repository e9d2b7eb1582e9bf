/*
 * Joins separate video and audio files into one MP4, reads media duration, ties a scheduler volume
 * to the alarm stream, and brings the main activity forward. muxAudioVideo picks one track per
 * input with findTrackByMime, then copies samples in timestamp order until both inputs run out.
 * The observer field holds the single volume observer, which each registerVolumeObserver call
 * replaces or removes.
 */
package app.media

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.server.AppScheduler
import java.io.File
import java.nio.ByteBuffer
import vn.dqs.jawavex.MainActivity

object MediaUtils {
  /**
   * Returns the first track whose MIME type starts with the prefix, or null if none match.
   */
  fun findTrackByMime(extractor: MediaExtractor, mimePrefix: String): Int? {
    for (i in 0 until extractor.trackCount) {
      val format = extractor.getTrackFormat(i)
      if (format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) return i
    }
    return null
  }

  fun muxAudioVideo(
    video: File,
    audio: File,
    out: File,
    cancelled: () -> Boolean,
  ) {
    val vExtractor = MediaExtractor()
    val aExtractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    try {
      vExtractor.setDataSource(video.path)
      aExtractor.setDataSource(audio.path)
      val vIdx = findTrackByMime(vExtractor, "video/")
        ?: throw IllegalStateException("Luồng hình không đọc được")
      val aIdx = findTrackByMime(aExtractor, "audio/")
        ?: throw IllegalStateException("Luồng tiếng không đọc được")
      vExtractor.selectTrack(vIdx)
      aExtractor.selectTrack(aIdx)
      val vFormat = vExtractor.getTrackFormat(vIdx)
      val aFormat = aExtractor.getTrackFormat(aIdx)
      out.delete()
      muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      // Tracks must be added before start(), and samples are written with the returned muxer
      // indices.
      val vOut = muxer.addTrack(vFormat)
      val aOut = muxer.addTrack(aFormat)
      muxer.start()

      fun maxInputSize(f: MediaFormat) = if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
        f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0
      // One buffer is reused for every sample, and it is at least 2048 * 1024 = 2,097,152 bytes.
      val buffer =
        ByteBuffer.allocateDirect(maxOf(maxInputSize(vFormat), maxInputSize(aFormat), 2048 * 1024))
      val info = MediaCodec.BufferInfo()

      var vDone = false
      var aDone = false
      while (!vDone || !aDone) {
        if (cancelled()) throw InterruptedException()
        // The lower timestamp goes first. An exhausted extractor reports sampleTime -1, so video
        // at 40000 against finished audio picks audio, and the failed read then marks audio done.
        val pickVideo = !vDone && (aDone || vExtractor.sampleTime <= aExtractor.sampleTime)
        val ex = if (pickVideo) vExtractor else aExtractor
        buffer.clear()
        val n = ex.readSampleData(buffer, 0)
        if (n < 0) {
          if (pickVideo) vDone = true else aDone = true
          continue
        }
        info.offset = 0
        info.size = n
        info.presentationTimeUs = ex.sampleTime
        info.flags =
          if ((ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
            MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        muxer.writeSampleData(if (pickVideo) vOut else aOut, buffer, info)
        ex.advance()
      }
      muxer.stop()
    } catch (e: Exception) {
      // Cancellation arrives here as InterruptedException, and any failure deletes the partial
      // output before rethrowing.
      out.delete()
      throw e
    } finally {
      try {
        muxer?.release()
      } catch (e: Exception) {
      }
      vExtractor.release()
      aExtractor.release()
    }
  }

  /**
   * Returns the longest track duration in ms from the microsecond KEY_DURATION, so 2,500,000 gives
   * 2500. A track without a duration counts as 0, and a file with no tracks gives 0.
   */
  fun getDurationMs(file: File): Long {
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(file.path)
      var max: Long? = null
      for (i in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(i)
        val d = if (format.containsKey(MediaFormat.KEY_DURATION))
          format.getLong(MediaFormat.KEY_DURATION) / 1000 else 0L
        max = if (max == null || max < d) d else max
      }
      return max ?: 0L
    } finally {
      extractor.release()
    }
  }

  var observer: VolumeObserver? = null

  /**
   * If managed is false (the default is true), the observer is removed. Otherwise the volume syncs
   * once now and a new observer replaces the old one.
   */
  fun registerVolumeObserver(context: Context, prefs: AppPrefs) {
    val app = context.applicationContext
    if (!prefs.store.getBoolean("managed", true)) {
      observer?.let { app.contentResolver.unregisterContentObserver(it) }
      observer = null
      return
    }
    val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val alarmStream = AudioManager.STREAM_ALARM
    // Tỉ lệ âm lượng báo thức, đồng thời ghi vào prefs
    val ratio: () -> Float = {
      val max = am.getStreamMaxVolume(alarmStream)
      val r = if (max != 0) am.getStreamVolume(alarmStream) / max.toFloat() else 0f
      prefs.edit { putFloat(AppPrefs.VOLUME_STREAM, r) }
      r
    }

    // >=0.5 → 10; <0.5 → 0
    val sync: () -> Unit = {
      AppScheduler.setVolume(if (ratio() >= 0.5f) 10 else 0)
    }

    // With a max of 7, volume 4 gives 0.57 and sets 10, while volume 3 gives 0.43 and sets 0. A
    // max of 0 counts as ratio 0.
    sync()
    observer?.let { app.contentResolver.unregisterContentObserver(it) }
    // The observer watches Settings.System and its descendant URIs, using a main-looper handler.
    observer = VolumeObserver(sync, Handler(Looper.getMainLooper())).also {
      app.contentResolver.registerContentObserver(
        Settings.System.CONTENT_URI,
        true,
        it,
      )
    }
  }

  fun launchMainActivity(context: Context) {
    // NEW_TASK allows starting from a non-activity context, and the other flags bring an existing
    // instance forward. Start failures are swallowed.
    val intent =
      Intent(context, MainActivity::class.java)
        .addFlags(
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
    try {
      context.startActivity(intent)
    } catch (_: Exception) {
    }
  }
}
