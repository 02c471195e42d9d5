/*
 * Shows a full-screen activity whose only job is to obtain the notification permission and pass
 * the outcome to GppFirebasePush through setPermissionIsGranted. onCreate hides the system bars,
 * then checks the permission: if it is already granted, true is reported at once; otherwise the
 * system prompt is launched and its answer is reported from the launcher callback. The activity
 * finishes itself after reporting.
 */
package com.callaro.gpppushservice

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.callaro.commonlibrary.Debug

class GppPermissionActivity : AppCompatActivity() {
    val TAG = "GPPPUSH"
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; the callback receives true or false from the prompt.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { result ->
        GppFirebasePush.getInstance().setPermissionIsGranted(result)
        finish()
    }

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window is already attached before onCreate runs, so the bars can be hidden before
        // super.onCreate.
        val insetsController =
            WindowInsetsControllerCompat(this.window, this.window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.navigationBars())
        insetsController.hide(WindowInsetsCompat.Type.statusBars())

        super.onCreate(savedInstanceState)
        askNotificationPermission()
    }

    private fun askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // FCM SDK (and your app) can post notifications.
                Debug.Log(TAG, "notification permission is granted")
                GppFirebasePush.getInstance().setPermissionIsGranted(true)
                finish()
            } else {
                // Directly ask for the permission
                Debug.Log(TAG, "notification permission is granted")
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}
