/*
 * Backs a settings screen by mirroring stored preferences (a custom TMDB API key, a connection
 * flag and a preferred quality) into StateFlows, and by running a device-code login against the
 * OAuth endpoints under ApiClient.REAL_DEBRID_BASE_URL. startRdDeviceAuth fetches a device code,
 * exposes the user code and verification URL, then launches pollForCredentials, which asks for
 * client credentials every interval until they arrive or the code expires. Once credentials
 * arrive, exchangeForTokens posts them for access and refresh tokens, stores everything through
 * AppPreferences and sets the connected flag. The login steps share the private rd* fields and
 * authPollingJob, and a new start, cancelAuth, disconnectRd and onCleared each cancel the running
 * poll.
 */
package com.ellania.viewmodel

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.ellania.data.local.QualityPreference
import com.ellania.network.ApiClient

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for settings screen
 */
class SettingsViewModel : ViewModel() {

    companion object {
        private const val TAG = "SettingsViewModel"
        private const val RD_CLIENT_ID = "YOUR_RD_CLIENT_ID"

        /**
         * Body of the device-code reply, parsed with Gson by requestDeviceCode; expiresIn and
         * interval are in seconds, and pollForCredentials turns them into milliseconds.
         */
        data class DeviceCodeResponse(
            @SerializedName("device_code") val deviceCode: String,
            @SerializedName("user_code") val userCode: String,
            @SerializedName("verification_url") val verificationUrl: String,
            @SerializedName("expires_in") val expiresIn: Int,
            @SerializedName("interval") val interval: Int
        )

        /**
         * Body of a credentials poll; requestCredentials also builds one with both fields null for
         * a 403 reply, and the poll treats a null clientSecret as still pending.
         */
        data class CredentialsResponse(
            @SerializedName("client_id") val clientId: String?,
            @SerializedName("client_secret") val clientSecret: String?
        )

        /**
         * Token reply read by exchangeForTokens, which stores only the access and refresh tokens;
         * expiresIn and tokenType are parsed but not kept.
         */
        data class TokenResponse(
            @SerializedName("access_token") val accessToken: String,
            @SerializedName("refresh_token") val refreshToken: String,
            @SerializedName("expires_in") val expiresIn: Int,
            @SerializedName("token_type") val tokenType: String
        )
    }

    private val gson = Gson()
    private val context = com.ellania.AggregatorApplication.appContext

    private val _customTmdbApiKey = MutableStateFlow<String?>(null)
    val customTmdbApiKey: StateFlow<String?> = _customTmdbApiKey.asStateFlow()

    private val _rdIsConnected = MutableStateFlow(false)
    val rdIsConnected: StateFlow<Boolean> = _rdIsConnected.asStateFlow()

    private val _rdUserCode = MutableStateFlow<String?>(null)
    val rdUserCode: StateFlow<String?> = _rdUserCode.asStateFlow()

    private val _rdVerificationUrl = MutableStateFlow<String?>(null)
    val rdVerificationUrl: StateFlow<String?> = _rdVerificationUrl.asStateFlow()

    private val _rdError = MutableStateFlow<String?>(null)
    val rdError: StateFlow<String?> = _rdError.asStateFlow()

    private val _preferredQuality = MutableStateFlow(QualityPreference.ASK)
    val preferredQuality: StateFlow<QualityPreference> = _preferredQuality.asStateFlow()

    /**
     * Login state shared by startRdDeviceAuth, the poll loop and exchangeForTokens; rdDeviceCode
     * also serves as the loop's keep-going flag, and the client id and secret are filled only once
     * a credentials poll returns a secret.
     */
    private var rdDeviceCode: String? = null
    private var rdInterval: Int = 5
    private var rdExpiresIn: Int = 0
    private var rdClientId: String? = null
    private var rdClientSecret: String? = null
    /**
     * Handle of the running poll, cancelled before a new login starts and on cancel, disconnect,
     * success and clearing, so an older loop is stopped before a new one takes over these fields.
     */
    private var authPollingJob: Job? = null

    init {
        loadSettings()
    }

    /**
     * Starts three collectors in viewModelScope that run until the ViewModel is cleared, so each
     * stored change to the key, connection flag or quality flows into the matching StateFlow.
     */
    private fun loadSettings() {
        viewModelScope.launch {
            com.ellania.data.local.AppPreferences.getCustomTmdbApiKey(context).collect { key ->
                _customTmdbApiKey.value = key
            }
        }
        viewModelScope.launch {
            com.ellania.data.local.AppPreferences.isRdConnected(context).collect { isConnected ->
                _rdIsConnected.value = isConnected
            }
        }
        viewModelScope.launch {
            com.ellania.data.local.AppPreferences.getPreferredQuality(context).collect { quality ->
                _preferredQuality.value = quality
            }
        }
    }

    suspend fun saveCustomTmdbApiKey(key: String) {
        com.ellania.data.local.AppPreferences.setCustomTmdbApiKey(context, key)
        // Set directly as well, so the screen shows the new key without waiting for the collector
        // started in loadSettings.
        _customTmdbApiKey.value = key
    }

    suspend fun clearCustomTmdbApiKey() {
        com.ellania.data.local.AppPreferences.setCustomTmdbApiKey(context, "")
        _customTmdbApiKey.value = null
    }

    /**
     * On a failed save the error is logged and swallowed, and preferredQuality keeps its old value
     * because the assignment after the write is skipped.
     */
    suspend fun setPreferredQuality(quality: QualityPreference) {
        try {
            com.ellania.data.local.AppPreferences.setPreferredQuality(context, quality)
            _preferredQuality.value = quality
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to save preferred quality", t)
        }
    }

    suspend fun startRdDeviceAuth() {
        // Stops any earlier poll first, so it does not keep polling with a device code this call
        // is about to replace.
        authPollingJob?.cancel()
        try {
            // Network errors and non-200 replies throw here and land in the catch, which clears
            // the shown code and address and sets rdError instead of propagating.
            val deviceCodeResponse = requestDeviceCode()
            rdDeviceCode = deviceCodeResponse.deviceCode
            rdExpiresIn = deviceCodeResponse.expiresIn
            rdInterval = deviceCodeResponse.interval
            _rdUserCode.value = deviceCodeResponse.userCode
            _rdVerificationUrl.value = deviceCodeResponse.verificationUrl
            // The fields above are set before the launch because pollForCredentials reads
            // rdExpiresIn, rdInterval and rdDeviceCode as soon as it runs.
            authPollingJob = viewModelScope.launch {
                pollForCredentials()
            }
            _rdError.value = null
        } catch (e: Exception) {
            Log.e(TAG, "RD auth failed: ${e.message}")
            _rdUserCode.value = null
            _rdVerificationUrl.value = null
            _rdError.value = "Connection failed: ${e.javaClass.simpleName}: ${e.message}"
        }
    }

    suspend fun disconnectRd() {
        // Clears the stored tokens first, then resets the exposed state and also stops any pending
        // login and hides its code.
        com.ellania.data.local.AppPreferences.clearRdTokens(context)
        _rdIsConnected.value = false
        _rdError.value = null
        authPollingJob?.cancel()
        authPollingJob = null
        _rdUserCode.value = null
        _rdVerificationUrl.value = null
    }

    /** Stops a pending login: the poll ends and the device code, user code and address are dropped. */
    fun cancelAuth() {
        authPollingJob?.cancel()
        authPollingJob = null
        rdDeviceCode = null
        _rdUserCode.value = null
        _rdVerificationUrl.value = null
    }

    private suspend fun requestDeviceCode(): DeviceCodeResponse {
        return withContext(Dispatchers.IO) {
            val url = URL("${ApiClient.REAL_DEBRID_BASE_URL}oauth/v2/device/code?client_id=$RD_CLIENT_ID&new_credentials=yes")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            // Reading responseCode sends the GET; only 200 is parsed, and any other status is
            // logged with the error body and thrown as a plain Exception.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                gson.fromJson(response, DeviceCodeResponse::class.java)
            } else {
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error"
                Log.e(TAG, "Device code request failed: $responseCode - $error")
                throw Exception("Failed to get device code: $responseCode")
            }
        }
    }

    private suspend fun requestCredentials(): CredentialsResponse {
        return withContext(Dispatchers.IO) {
            val url = URL("${ApiClient.REAL_DEBRID_BASE_URL}oauth/v2/device/credentials?client_id=$RD_CLIENT_ID&code=$rdDeviceCode")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            val responseCode = connection.responseCode
            // Three outcomes: 200 gives the credentials, 403 means the code is not approved yet
            // and returns an all-null response so the poll waits another interval, and anything
            // else throws, which the poll logs before trying again.
            when (responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    gson.fromJson(response, CredentialsResponse::class.java)
                }
                HttpURLConnection.HTTP_FORBIDDEN -> {
                    Log.d(TAG, "Credentials pending (403)")
                    CredentialsResponse(clientId = null, clientSecret = null)
                }
                else -> {
                    val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error"
                    Log.e(TAG, "Credentials request failed: $responseCode - $error")
                    throw Exception("Failed to get credentials: $responseCode")
                }
            }
        }
    }

    private suspend fun exchangeForTokens() {
        // Fails with IllegalArgumentException unless a device code and both credentials are set;
        // the poll's catch logs it like any other error.
        require(rdDeviceCode != null && rdClientId != null && rdClientSecret != null)
        val tokenResponse = withContext(Dispatchers.IO) {
            val url = URL("${ApiClient.REAL_DEBRID_BASE_URL}oauth/v2/token")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.doOutput = true

            // Form body carrying the client credentials, the device code as code and the device
            // grant type.
            val params = "client_id=${rdClientId}&client_secret=${rdClientSecret}&code=${rdDeviceCode}&grant_type=http://oauth.net/grant_type/device/1.0"
            connection.outputStream.bufferedWriter().use { writer ->
                writer.write(params)
            }

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                gson.fromJson(response, TokenResponse::class.java)
            } else {
                val error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "Unknown error"
                Log.e(TAG, "Token exchange failed: $responseCode - $error")
                throw Exception("Token exchange failed: $responseCode")
            }
        }

        // The tokens and client credentials are persisted before the state turns to connected, and
        // clearing rdDeviceCode is what ends the while condition in pollForCredentials; the break
        // after this call ends the loop as well.
        com.ellania.data.local.AppPreferences.setRdAccessToken(context, tokenResponse.accessToken)
        com.ellania.data.local.AppPreferences.setRdRefreshToken(context, tokenResponse.refreshToken)
        com.ellania.data.local.AppPreferences.setRdClientId(context, rdClientId!!)
        com.ellania.data.local.AppPreferences.setRdClientSecret(context, rdClientSecret!!)
        _rdIsConnected.value = true
        _rdError.value = null
        _rdUserCode.value = null
        _rdVerificationUrl.value = null
        rdDeviceCode = null
        authPollingJob?.cancel()
        authPollingJob = null
        Log.d(TAG, "Real-Debrid authentication successful")
    }

    /**
     * Polls until rdDeviceCode becomes null, which a successful exchangeForTokens does, or until the
     * code expires (rdExpiresIn seconds), which ends the login with an error. It waits before every request, so with an interval of 5 the first check comes 5000 ms after
     * launch. Any exception, including a failed token exchange, is logged and the loop keeps
     * polling with the same device code.
     */
    internal suspend fun pollForCredentials() {
        // Fixed once at the start: with expiresIn 600 and interval 5, requests go out at about 5,
        // 10, and so on up to 600 seconds, roughly 120 in all, before the check at the top ends
        // the loop.
        val expiresAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(rdExpiresIn.toLong())
        while (rdDeviceCode != null) {
            if (System.currentTimeMillis() >= expiresAt) {
                rdDeviceCode = null
                _rdUserCode.value = null
                _rdVerificationUrl.value = null
                _rdError.value = "Device code expired"
                break
            }
            delay(TimeUnit.SECONDS.toMillis(rdInterval.toLong()))
            try {
                val credentialsResponse = requestCredentials()
                // The id is copied as received; exchangeForTokens then requires both it and the
                // secret to be non-null before posting.
                if (credentialsResponse.clientSecret != null) {
                    rdClientId = credentialsResponse.clientId
                    rdClientSecret = credentialsResponse.clientSecret
                    exchangeForTokens()
                    break
                }
            } catch (e: Exception) {
                Log.e(TAG, "Polling error", e)
            }
        }
    }

    /**
     * Overrides the protected callback as public and stops the poll job when the ViewModel is
     * cleared.
     */
    public override fun onCleared() {
        super.onCleared()
        authPollingJob?.cancel()
    }
}
