/*
 * A CameraX analyzer that sends each frame with an image through an ML Kit scanner limited to QR
 * codes. The first frame that contains any code is passed to the callback together with its
 * still-open ImageProxy. After that, scanned stays nonzero, so later frames are only closed.
 */
package com.lorrerio.attivitapp_tablet

import android.annotation.SuppressLint
import android.util.Log

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

@SuppressLint("UnsafeOptInUsageError")
class QrCodeAnalyzer(

    private val onQrCodesDetected: (List<Barcode>, ImageProxy) -> Unit

) : ImageAnalysis.Analyzer {

    private val options = BarcodeScannerOptions.Builder()
    .setBarcodeFormats(
        Barcode.FORMAT_QR_CODE
    )
    .build()

    private val scanner = BarcodeScanning.getClient(options)

    /**
     * This class never resets it, so it has to be set back to 0 to allow another detection.
     */
    var scanned = 0

    override fun analyze(image: ImageProxy) {
        // Analizza l'immagine.
        val mediaImage = image.image
        if (mediaImage != null) {
            val inputImage = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
            val result = scanner.process(inputImage)
            result.addOnSuccessListener { barcodes ->
                if (barcodes.size > 0 && scanned == 0) {
                    scanned++
                    Log.d("Lorrerio", "onSuccess qrCode found")
                    // The image is not closed here, so the callback owns it and must close it
                    // before CameraX delivers more frames.
                    onQrCodesDetected(barcodes, image)
                } else {
                    image.close()
                }
            }
            result.addOnFailureListener {
                image.close()
            }
        }
    }
}
