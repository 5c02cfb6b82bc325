/*
 * Scans the pairing code for the onboarding: a full-screen QrScanScreen over a CameraX preview
 * (front camera when the device has one, as the tablet faces the person showing the code), with
 * each frame read by an ML Kit QR scanner. The first code read is returned to the caller as the
 * string extra "extra_code" with RESULT_OK; closing the screen returns RESULT_CANCELED.
 */
package com.lorrerio.restlibrary.onboarding.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.lorrerio.restlibrary.ui.theme.LorrerioTheme
import com.lorrerio.restlibrary.utils.Logger

class QrScanActivity : ComponentActivity() {

    private lateinit var previewView: PreviewView
    private var cameraProvider: ProcessCameraProvider? = null
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    )
    /** Set by the first code read, so later frames return nothing more. */
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        previewView = PreviewView(this)
        setContent {
            LorrerioTheme {
                QrScanScreen(previewView) {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                cameraProvider = future.get()
                bindCamera(cameraProvider!!)
            } catch (e: Exception) {
                Logger.info("QrScanActivity camera failed: " + e.message)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCamera(provider: ProcessCameraProvider) {
        val selector = if (provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else CameraSelector.DEFAULT_BACK_CAMERA
        val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        analysis.setAnalyzer(ContextCompat.getMainExecutor(this)) { analyze(it) }
        provider.unbindAll()
        provider.bindToLifecycle(this, selector, preview, analysis)
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun analyze(image: ImageProxy) {
        val mediaImage = image.image
        if (mediaImage == null || done) {
            image.close()
            return
        }
        scanner.process(InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees))
            .addOnSuccessListener { barcodes ->
                barcodes.firstNotNullOfOrNull { it.rawValue }?.let { onCode(it) }
            }
            .addOnCompleteListener { image.close() }
    }

    private fun onCode(code: String) {
        if (done) return
        done = true
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_CODE, code))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraProvider?.unbindAll()
        scanner.close()
    }

    companion object {
        const val EXTRA_CODE = "extra_code"
    }
}
