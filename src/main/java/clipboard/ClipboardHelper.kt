/*
 * Puts plain text under a label on the system clipboard, replacing the current primary clip.
 */
package clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardHelper {
    fun copy(context: Context, text: String, label: String) {
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
