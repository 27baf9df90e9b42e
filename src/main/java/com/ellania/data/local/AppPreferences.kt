package com.ellania.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Single source of truth for everything the app persists:
 * - User TMDB API key override.
 * - Real-Debrid credentials + connected flag.
 * - Verified Real-Debrid ids.
 * - Player quality preference.
 *
 * Stored in a single Preferences DataStore. Exposed as [Flow]s from the get* helpers and
 * suspending setters that take a [Context] per call.
 */
object AppPreferences {

    //region Keys
    private val CUSTOM_TMDB_API_KEY = stringPreferencesKey("custom_tmdb_api_key")
    /**
     * These strings are the on-disk names, so changing one orphans values that are already saved.
     */
    private val RD_ACCESS_TOKEN = stringPreferencesKey("rd_access_token")
    private val RD_REFRESH_TOKEN = stringPreferencesKey("rd_refresh_token")
    private val RD_CLIENT_ID = stringPreferencesKey("rd_client_id")
    private val RD_CLIENT_SECRET = stringPreferencesKey("rd_client_secret")
    private val RD_IS_CONNECTED = booleanPreferencesKey("rd_is_connected")
    private val PREFERRED_QUALITY = stringPreferencesKey("preferred_quality")
    private val VERIFIED_IDS_CSV = stringPreferencesKey("verified_ids_csv")
    //endregion

    //region TMDB
    /**
     * Returns user's custom key if present and not blank, otherwise the built-in default key.
     */
    fun getCurrentTmdbApiKey(context: Context): Flow<String> =
        getCustomTmdbApiKey(context).map { custom ->
            if (custom.isNullOrBlank()) "YOUR_TMDB_API_KEY" else custom
        }

    fun getCustomTmdbApiKey(context: Context): Flow<String?> =
        context.dataStore.data.map { it[CUSTOM_TMDB_API_KEY] }

    /**
     * The key is stored untrimmed and may be blank. A blank value makes getCurrentTmdbApiKey fall
     * back to the built-in key.
     */
    suspend fun setCustomTmdbApiKey(context: Context, key: String) {
        context.dataStore.edit { it[CUSTOM_TMDB_API_KEY] = key }
    }
    //endregion

    //region Real-Debrid
    fun getRdAccessToken(context: Context): Flow<String?> =
        context.dataStore.data.map { it[RD_ACCESS_TOKEN] }

    suspend fun setRdAccessToken(context: Context, token: String) {
        val trimmed = token.trim()
        context.dataStore.edit {
            it[RD_ACCESS_TOKEN] = trimmed
            // Both values change in one edit, so readers never see a token without the matching
            // flag. A whitespace-only token is stored as "" and marks the account disconnected.
            it[RD_IS_CONNECTED] = trimmed.isNotEmpty()
        }
    }

    fun getRdRefreshToken(context: Context): Flow<String?> =
        context.dataStore.data.map { it[RD_REFRESH_TOKEN] }

    suspend fun setRdRefreshToken(context: Context, token: String) {
        context.dataStore.edit { it[RD_REFRESH_TOKEN] = token.trim() }
    }

    fun getRdClientId(context: Context): Flow<String?> =
        context.dataStore.data.map { it[RD_CLIENT_ID] }

    suspend fun setRdClientId(context: Context, clientId: String) {
        context.dataStore.edit { it[RD_CLIENT_ID] = clientId.trim() }
    }

    fun getRdClientSecret(context: Context): Flow<String?> =
        context.dataStore.data.map { it[RD_CLIENT_SECRET] }

    suspend fun setRdClientSecret(context: Context, secret: String) {
        context.dataStore.edit { it[RD_CLIENT_SECRET] = secret.trim() }
    }

    fun isRdConnected(context: Context): Flow<Boolean> =
        context.dataStore.data.map { it[RD_IS_CONNECTED] ?: false }

    /** Wipe all stored Real-Debrid credentials and mark the account as disconnected. */
    suspend fun clearRdTokens(context: Context) {
        context.dataStore.edit {
            it.remove(RD_ACCESS_TOKEN)
            it.remove(RD_REFRESH_TOKEN)
            it.remove(RD_CLIENT_ID)
            it.remove(RD_CLIENT_SECRET)
            // The flag is written as false rather than removed. A missing flag also reads as
            // false.
            it[RD_IS_CONNECTED] = false
        }
    }
    //endregion

    //region Player quality preference
    fun getPreferredQuality(context: Context): Flow<QualityPreference> =
        context.dataStore.data.map { prefs ->
            val raw = prefs[PREFERRED_QUALITY]
            QualityPreference.fromStored(raw)
        }

    suspend fun setPreferredQuality(context: Context, value: QualityPreference) {
        // Failures to persist are ignored.
        runCatching {
            // The enum constant's name is what gets stored, so renaming a constant changes the
            // string that fromStored receives.
            context.dataStore.edit { it[PREFERRED_QUALITY] = value.name }
        }
    }
    //endregion

    //region Verified RD ids
    /**
     * Returns the set of verified ids, stored as a comma-separated list.
     * Entries that are not valid integers are skipped.
     */
    fun getVerifiedIds(context: Context): Flow<Set<Int>> =
        context.dataStore.data.map { prefs ->
            val csv = prefs[VERIFIED_IDS_CSV]
            // Null or blank reads as an empty set. "1, x,2,2" yields {1, 2}: entries are trimmed,
            // non-integers are dropped and duplicates collapse.
            if (csv.isNullOrBlank()) emptySet()
            else csv.split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        }

    suspend fun setVerifiedIds(context: Context, ids: Collection<Int>) {
        // Failures to persist are ignored.
        runCatching {
            // An empty collection stores "", which reads back as an empty set. [3, 7, 3] stores
            // "3,7,3" and reads back as {3, 7}.
            val csv = ids.joinToString(",")
            context.dataStore.edit { it[VERIFIED_IDS_CSV] = csv }
        }
    }
    //endregion
}
