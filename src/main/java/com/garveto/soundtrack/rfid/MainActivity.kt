/*
 * Hosts the Compose scan screen and gets its view model from the application's shared container.
 * At launch it requests the reader's nearby-device permissions, and once all are granted it asks
 * the view model to retry the reader connection.
 */
package com.garveto.soundtrack.rfid

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat

import com.garveto.soundtrack.rfid.ui.ScanViewModel
import com.garveto.soundtrack.rfid.ui.SoundTrackRfidRoot

class MainActivity : ComponentActivity() {
    /**
     * Casts application to SoundTrackRfidApp, so the manifest must declare that class or this
     * throws ClassCastException.
     */
    private val viewModel: ScanViewModel by viewModels( 
        factoryProducer = { 
            val container = (application as SoundTrackRfidApp).container
            ScanViewModel.Factory(container.repository, container.audioFeedback)
        },
    )

    /**
     * This is a field initializer because launchers must be registered before the activity is
     * started.
     */
    private val readerPermission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.isNotEmpty() && grants.values.all { it }) {
                viewModel.retryReaderConnection()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        requestNearbyDeviceAccess()
        setContent {
            SoundTrackRfidRoot(viewModel)
        }
    }

    override fun onPause() {
        viewModel.triggerUp()
        super.onPause()
    }

    private fun requestNearbyDeviceAccess() {
        // From Android 12 (S), Bluetooth needs its own runtime permissions; before that, scanning
        // needs fine location.
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val missing = required.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) readerPermission.launch(missing.toTypedArray())
    }
}
