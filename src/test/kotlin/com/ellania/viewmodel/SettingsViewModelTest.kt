/*
 * Runs SettingsViewModel inside one runBlocking body. The custom TMDb key and quality round-trip
 * through AppPreferences. A Real-Debrid device login against StandInServer must then wait for the
 * verification page, followed by a disconnect and a cancelled login that must stop polling. Polls
 * are counted from the server's request log, and awaitMain runs the main looper, where the view
 * model's polling resumes.
 */
package com.ellania.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.ellania.AggregatorApplication
import com.ellania.data.local.AppPreferences
import com.ellania.data.local.QualityPreference
import com.ellania.stubs.StandInServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<AggregatorApplication>()

    init { StandInServer.start() }

    private fun credentialPolls() = StandInServer.requests.count { it.contains("/realdebrid/oauth/v2/device/credentials") }

    @Test
    fun keyQualityAndRealDebridLoginDisconnectAndCancel() = runBlocking {
        val vm = SettingsViewModel()
        vm.saveCustomTmdbApiKey("my-key")
        assertEquals("my-key", AppPreferences.getCurrentTmdbApiKey(app).first())
        vm.clearCustomTmdbApiKey()
        assertNull(vm.customTmdbApiKey.value)
        // With the custom key cleared, the current key falls back to this value.
        assertEquals("YOUR_TMDB_API_KEY", AppPreferences.getCurrentTmdbApiKey(app).first())
        vm.setPreferredQuality(QualityPreference.FHD)
        assertEquals(QualityPreference.FHD, vm.preferredQuality.value)
        assertEquals(QualityPreference.FHD, AppPreferences.getPreferredQuality(app).first())

        // Login: the code is shown and refused until its verification page is opened.
        vm.startRdDeviceAuth()
        assertNotNull(vm.rdUserCode.value)
        val polls = credentialPolls()
        // At least two more credential polls, each refused by the server because no code has been
        // granted yet.
        assertTrue(awaitMain { credentialPolls() >= polls + 2 })
        assertFalse(vm.rdIsConnected.value)
        URL(vm.rdVerificationUrl.value).readText()
        assertTrue(awaitMain { vm.rdIsConnected.value && vm.rdUserCode.value == null })
        assertFalse(AppPreferences.getRdAccessToken(app).first().isNullOrBlank())

        vm.disconnectRd()
        assertFalse(vm.rdIsConnected.value)
        // Disconnecting removes the token altogether rather than blanking it.
        assertNull(AppPreferences.getRdAccessToken(app).first())

        // A cancelled login stops polling and is not completed by a later approval.
        vm.startRdDeviceAuth()
        val url = vm.rdVerificationUrl.value
        vm.cancelAuth()
        assertNull(vm.rdUserCode.value)
        assertNull(vm.rdVerificationUrl.value)
        val pollsAtCancel = credentialPolls()
        URL(url).readText()
        // The condition never holds, so this just runs the looper for about 3 s, enough time for
        // further polls to show up if polling had continued.
        awaitMain(3) { false }
        assertEquals(pollsAtCancel, credentialPolls())
        assertFalse(vm.rdIsConnected.value)
    }
}
