package com.ellania.update

/**
 * The latest release as the update service describes it. Every field has a default so that Gson
 * fills a missing one with it instead of null.
 */
data class UpdateInfo(
    val versionCode: Long = 0,
    val versionName: String = "",
    val releaseNotes: String = "",
    val apkUrl: String = "",
)
