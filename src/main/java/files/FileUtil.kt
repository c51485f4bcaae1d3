/*
 * Writes text to an app-specific file.
 */
package files

import android.content.Context
import android.os.Environment
import java.io.File

object FileUtil {
    /** Saves [content] in the app's downloads folder and returns the file's path. */
    fun saveFile(context: Context, content: String, fileName: String, mimeType: String): String {
        // Falls back to internal storage when external storage is unavailable. An existing file
        // with that name is overwritten.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        return File(dir, fileName).apply { writeText(content) }.path
    }
}
