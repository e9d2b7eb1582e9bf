/*
 * Wraps the private SharedPreferences file named "app" and offers edit, which runs a block on an
 * editor and applies it asynchronously.
 */
package app.media

import android.content.Context
import android.content.SharedPreferences

class AppPrefs(context: Context) {
  val store: SharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)

  fun edit(block: SharedPreferences.Editor.() -> Unit) = store.edit().apply(block).apply()

  companion object {
    // Tỉ lệ âm lượng báo thức, 0..1
    const val VOLUME_STREAM = "volumeStream"
  }
}
