package com.ellania.update

/** Where a forced update stands: asked, downloading the APK, handed to the installer, or failed. */
enum class UpdateState { PROMPT, DOWNLOADING, INSTALLING, FAILED }
