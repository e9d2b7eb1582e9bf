/*
 * Forwards each observed content change to the supplied sync callback.
 */
package app.media

import android.database.ContentObserver
import android.os.Handler

class VolumeObserver(val sync: () -> Unit, handler: Handler) : ContentObserver(handler) {
  override fun onChange(selfChange: Boolean) = sync()
}
