package com.ellania.update

import android.content.Context
import android.os.Build
import android.util.Log
import com.ellania.network.ApiClient
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** Asks the update service for the latest release. */
object UpdateChecker {
    private const val TAG = "UpdateChecker"

    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** The latest release when its version code is above the installed one; null otherwise or on any error. */
    suspend fun checkForUpdate(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url(ApiClient.UPDATE_BASE_URL + "latest").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val info = Gson().fromJson(response.body?.string(), UpdateInfo::class.java)
                if (info != null && info.versionCode > installedVersionCode(context)) info else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Update check failed: ${e.message}")
            null
        }
    }

    private fun installedVersionCode(context: Context): Long {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
    }
}
