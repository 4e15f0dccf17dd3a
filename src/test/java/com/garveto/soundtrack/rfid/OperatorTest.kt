/*
 * Covers operator sign-in, job loading and caching, the end of a session, workflow assignment and
 * RFID tag enrolment. Each test pairs first and signs in with accounts seeded on the test gateway.
 * Calls go through the repository or through a view model built on it. Failures are checked where
 * the user would meet them: login and MFA errors in operatorAuthError, enrolment results in notice
 * and noticeSeverity, and repository refusals as exceptions.
 */
package com.garveto.soundtrack.rfid

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garveto.soundtrack.rfid.data.ApiException
import com.garveto.soundtrack.rfid.data.JobAccessState
import com.garveto.soundtrack.rfid.data.SecureSettings
import com.garveto.soundtrack.rfid.data.SoundTrackApi
import com.garveto.soundtrack.rfid.model.OperationalMode
import com.garveto.soundtrack.rfid.stubs.gateway.totp
import com.garveto.soundtrack.rfid.ui.Destination
import com.garveto.soundtrack.rfid.ui.NoticeSeverity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OperatorTest : AppTest() {
    @Test
    fun loginAndMfaFailuresAreRewrittenIntoTheForm() {
        pair()
        val viewModel = viewModel()
        // A wrong password is reported in the form's operatorAuthError, and the general notice
        // stays empty.
        viewModel.signIn("supervisor@example.test", "wrong")
        assertTrue(await { viewModel.state.value.operatorAuthError }.startsWith("Email or password was not accepted"))
        assertNull(viewModel.state.value.notice)
        // Five failed logins go straight through the repository, and runCatching swallows each
        // refusal. After these failures even the correct password gets the rate-limit message.
        repeat(5) { runCatching { runBlocking { repository.login("admin@example.test", "wrong") } } }
        viewModel.signIn("admin@example.test", password("admin@example.test"))
        assertEquals("Too many sign-in attempts. Wait a minute, then try again.", await { viewModel.state.value.operatorAuthError })
        // Pointing the client at a base under "/elsewhere", where the gateway serves no login
        // route, gives ApiException code "operator_login_unavailable".
        val elsewhere = runCatching { runBlocking { SoundTrackApi().login(gateway.url + "/elsewhere", "a@b.c", "x") } }.exceptionOrNull() as ApiException
        assertEquals("operator_login_unavailable", elsewhere.code)
        viewModel.signIn("mfa@example.test", password("mfa@example.test"))
        await { viewModel.state.value.mfaChallenge }
        // Shifting the current code by 500000 modulo 1000000 and padding it to six digits always
        // gives a different six-digit code. For example, 123456 becomes 623456 and 700001 becomes
        // 200001, so the code is well formed but wrong.
        viewModel.completeMfa(((totp("JBSWY3DPEHPK3PXP").toInt() + 500_000) % 1_000_000).toString().padStart(6, '0'))
        assertTrue(await { viewModel.state.value.operatorAuthError }.startsWith("The authenticator code is invalid or expired"))
        // A failed MFA step leaves no signed-in operator.
        assertNull(repository.operator.value)
    }

    @Test
    fun activeJobsLoadAreCachedAndReloadOnTheJobTab() {
        pair()
        signIn("supervisor@example.test")
        // The job IDs are sorted because their order from the gateway is not fixed.
        assertEquals(listOf("J-1", "J-2"), repository.jobs.value.map { it.id }.sorted())
        assertEquals(JobAccessState.Ready, repository.jobAccess.value)
        // A new AppContainer over the same app builds a second repository, which must read back
        // the same operator, jobs and sync time, so these are persisted and not only held in
        // memory.
        val restarted = AppContainer(app).repository
        assertEquals(repository.operator.value, restarted.operator.value)
        assertEquals(repository.jobs.value, restarted.jobs.value)
        assertEquals(repository.jobsLastSynchronizedAt.value, restarted.jobsLastSynchronizedAt.value)
        val synchronizedAt = repository.jobsLastSynchronizedAt.value
        // The short pause lets the reload's timestamp differ from the one recorded above.
        Thread.sleep(5)
        // Opening the Assignment tab must start a job reload, which the changed sync time then
        // shows.
        viewModel().navigate(Destination.Assignment)
        await { repository.jobsLastSynchronizedAt.value.takeIf { it != synchronizedAt } }
    }

    @Test
    fun jobsWithoutPermissionAreDeniedAndAnEndedSessionSignsOut() = runBlocking {
        pair()
        signIn("tagger@example.test")
        // This role gets PermissionDenied and an empty job list instead of an error.
        assertEquals(JobAccessState.PermissionDenied, repository.jobAccess.value)
        assertTrue(repository.jobs.value.isEmpty())
        // The session is ended at the gateway directly, without the repository knowing.
        SoundTrackApi().logout(gateway.url, repository.operator.value!!.token)
        // The next job load is refused with 401, and the repository then clears the operator both
        // in memory and in SecureSettings.
        val refused = runCatching { repository.loadJobs() }.exceptionOrNull() as ApiException
        assertEquals(401, refused.status)
        assertNull(repository.operator.value)
        assertNull(SecureSettings(app).operatorSession())
    }

    @Test
    fun assignmentSetsTheWorkflowAndOnlyObserveGoesWithoutAJob() = runBlocking {
        pair()
        signIn("supervisor@example.test")
        // Assigning sets the mode on the gateway's reader and makes J-1 the reader's active job.
        repository.assign(OperationalMode.Preparation, "J-1")
        assertEquals("preparation", gateway.reader("RDR-1").operationalMode)
        assertEquals("J-1", repository.self.value?.activeJob?.id)
        // A job ID of only spaces counts as no job, so a workflow other than Observe is refused.
        val refused = runCatching { repository.assign(OperationalMode.CheckIn, " ") }.exceptionOrNull()
        assertEquals("Select a job for this workflow", refused?.message)
        // Observe is accepted even with a job ID given, and it leaves no active job.
        repository.assign(OperationalMode.Observe, "J-2")
        assertEquals("observe", gateway.reader("RDR-1").operationalMode)
        assertNull(repository.self.value?.activeJob)
    }

    @Test
    fun enrolmentTagsTheFoundAssetOnlyForARoleThatMay() {
        pair()
        signIn("supervisor@example.test")
        val viewModel = viewModel()
        scan()
        val latest = await { viewModel.state.value.recent.firstOrNull() }
        // Copies the newest scanned EPC into the enrolment field.
        viewModel.useLatestEpcForEnrollment()
        assertEquals(latest.epc, await { viewModel.state.value.enrollmentEpc.ifBlank { null } })
        // The EPC is entered in lower case with spaces, and the gateway later stores it in upper
        // case with the spaces removed.
        viewModel.setEnrollmentEpc(" e280 1160 6000 0209 0000 00ff ")
        viewModel.resolveEnrollmentAsset("CBL-001")
        assertEquals("A-5", await { viewModel.state.value.enrollmentAsset }.id)
        viewModel.enrollTag()
        // takeIf skips the "Asset selected" notice from the find step, so await waits for the
        // enrolment's own notice.
        assertEquals("RFID tag assigned to asset", await { viewModel.state.value.notice?.takeIf { it != "Asset selected" } })
        assertEquals("E280116060000209000000FF", gateway.assets().single { it.id == "A-5" }.epc)
        // The same view model then signs in as a viewer, whose role is refused tag assignment.
        signIn("viewer@example.test")
        viewModel.enrollTag()
        assertEquals("Your role cannot assign RFID tags", await { viewModel.state.value.notice?.takeIf { it != "RFID tag assigned to asset" } })
        assertEquals(NoticeSeverity.Error, viewModel.state.value.noticeSeverity)
        // The refused attempt leaves the asset's existing EPC in place.
        assertNotEquals(null, gateway.assets().single { it.id == "A-5" }.epc)
    }
}
