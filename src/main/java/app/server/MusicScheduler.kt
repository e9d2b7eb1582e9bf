package app.server

import java.io.File
import java.util.concurrent.locks.ReentrantLock

object MusicScheduler {
  class Entry(val fileName: String)

  // Folder of cached media files, set when MainActivity starts.
  lateinit var dir: File
  // Guards cache.
  val lock = ReentrantLock()
  val cache = mutableMapOf<String, Entry>()
  // Only plain names with a served extension, so no path reaches another file.
  val mediaPattern = Regex("""[A-Za-z0-9_-]+\.(mp4|m4a|webm)""")
}
