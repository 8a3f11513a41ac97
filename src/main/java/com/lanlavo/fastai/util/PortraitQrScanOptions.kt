package com.lanlavo.fastai.util

import com.journeyapps.barcodescanner.ScanOptions

/** Скенер само за QR, в изправен екран, без звук, с [prompt] под визьора. */
fun portraitQrScanOptions(prompt: String): ScanOptions =
    ScanOptions()
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt(prompt)
        .setOrientationLocked(false)
        .setBeepEnabled(false)
