package app.server

import java.io.InputStream

// Gives at most `left` bytes of `input`, then end of stream.
class LimitedStream(private val input: InputStream, private var left: Long) : InputStream() {
  override fun read(): Int {
    if (left <= 0) return -1
    val b = input.read()
    if (b >= 0) left--
    return b
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (left <= 0) return -1
    val n = input.read(b, off, minOf(len.toLong(), left).toInt())
    if (n > 0) left -= n
    return n
  }

  override fun close() = input.close()
}
