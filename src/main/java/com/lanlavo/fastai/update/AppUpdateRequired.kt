/*
 * Carries the message and the required version code and name that AppUpdateGate builds.
 */
package com.lanlavo.fastai.update

data class AppUpdateRequired(
    val message: String,
    val requiredVersionCode: Int,
    val requiredVersionName: String,
)
