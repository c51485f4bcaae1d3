/*
 * Asks for notification permission only when the check finds it missing. The answer comes back in
 * the activity's onRequestPermissionsResult.
 */
package downloader

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * After a download is enqueued, asks the user for leave to post the download notifications where
 * the system wants it asked (Android 13 and later) and it was not given yet.
 */
object EnqueueActivityHandler {
    /**
     * Matches the permission result to this request.
     */
    const val REQUEST_CODE = 0x0d1

    fun onEnqueued(activity: Activity) {
        // Below API 33 the permission is not asked for at runtime, so nothing happens.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }
}
