/*
 * Drives GaitViewModel's cloud features against an in-process CloudBackend under Robolectric. The
 * features covered are session upload and revision upload, the server version gate, and the update
 * check, download and install hand-off. Each test first sets fields on the backend, such as the
 * token, version codes, messages and the APK file, and then calls the view model. Results are
 * polled with waitUntil because the view model finishes its work asynchronously. Assertions read
 * both the view model's state values and what the backend recorded in requests and objects.
 * tearDown stops the backend and calls forgetProcessSingletons, so the next test starts from
 * scratch.
 */
package com.brilano.gait.viewmodel

import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import cloud.CloudBackend
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.forgetProcessSingletons
import com.brilano.gait.row
import com.brilano.gait.savedSession
import com.brilano.gait.waitUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    private val app: GaitMonitorApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance gets a new backend, and its endpoint() is the address saved into the view
     * model's cloud config.
     */
    private val cloud = CloudBackend(0)

    @After
    fun tearDown() {
        // Two tests stop the backend mid-test to simulate the server going down, and tearDown
        // calls stop() after every test as well.
        cloud.stop()
        forgetProcessSingletons()
    }

    @Test
    fun sessionsAreUploadedOnceThenAsARevisionAfterAnEdit() {
        val (vm, session) = savedSession(app, 20.0)
        vm.uploadSession(session)
        // With no endpoint configured, the upload is refused at once. The message is set before
        // any wait, and the backend sees no request.
        assertEquals("还没有配置云端上传地址", vm.uploadMessage.value)
        assertTrue(cloud.requests.isEmpty())

        // The token saved in the config must match the backend's token. When a mismatched token is
        // saved later, the signing step returns 401.
        cloud.token = "secret"
        vm.saveCloudConfig(cloud.endpoint(), "secret")
        vm.uploadSession(session)
        // Here uploadState 2 marks a finished upload and 3 a failed one, as asserted after the
        // wrong-token attempt. An empty uploadProgress means no upload is still in flight.
        waitUntil { row(vm, session.id)!!.uploadState == 2 && vm.uploadProgress.value.isEmpty() }
        val uploaded = row(vm, session.id)!!
        assertEquals(1, uploaded.uploadVersion)
        // The session has no subject name, so the object key falls under the unnamed-subject
        // folder, followed by the raw CSV file name.
        assertEquals("uploads/未署名/${session.rawCsvName}", uploaded.remoteKey)
        // The stored object must be byte-identical to the raw CSV under filesDir/sessions.
        assertArrayEquals(File(app.filesDir, "sessions/${session.rawCsvName}").readBytes(), cloud.objects[uploaded.remoteKey])
        assertEquals("已上传：${session.rawCsvName}", vm.uploadMessage.value)

        // Uploading the unchanged, already-uploaded row again is refused with a message. The
        // request count stays at one, so no second presign goes out.
        vm.uploadSession(uploaded)
        waitUntil { vm.uploadMessage.value!!.startsWith("这条记录已经上传过了") }
        assertEquals(1, cloud.requests.size)

        var edited: com.brilano.gait.data.GaitSession? = null
        // Editing the record info after the upload is what allows a revision upload. The callback
        // returns the edited session, which carries the renamed raw CSV.
        vm.saveRecordInfo(uploaded, SubjectProfile(userName = "王五", healthStatus = "健康"), "", "") { edited = it }
        waitUntil { edited != null }
        // With the wrong token the presign call fails with 401. The row moves to the failed state,
        // and the error text is kept both on the row and in the message.
        vm.saveCloudConfig(cloud.endpoint(), "wrong")
        vm.uploadSession(edited!!)
        waitUntil { row(vm, session.id)!!.uploadState == 3 && vm.uploadProgress.value.isEmpty() }
        assertTrue(row(vm, session.id)!!.uploadError.startsWith("签名服务返回 401"))
        assertTrue(vm.uploadMessage.value!!.startsWith("上传失败：签名服务返回 401"))
        vm.saveCloudConfig(cloud.endpoint(), "secret") // tried again, it still goes as the revision
        vm.uploadSession(edited!!)
        // The retry still counts as a revision, so uploadVersion goes from 1 to 2. The last
        // presign request carries a file name with a revision suffix, revision 1 and the new
        // subject name.
        waitUntil { row(vm, session.id)!!.uploadVersion == 2 && vm.uploadProgress.value.isEmpty() }
        val presign = cloud.requests.last()
        assertEquals(edited!!.rawCsvName.removeSuffix(".csv") + "（新版）.csv", presign["fileName"])
        assertEquals(1L, presign["revision"])
        assertEquals("王五", presign["subject"])
        assertArrayEquals(File(app.filesDir, "sessions/${edited!!.rawCsvName}").readBytes(), cloud.objects[row(vm, session.id)!!.remoteKey])
    }

    @Test
    fun serverGateLocksOrOffersAnUpdateAndLetsTheAppRunOtherwise() {
        // A view model with no endpoint configured skips the gate check and reports OK at once,
        // without any waiting.
        val unconfigured = GaitViewModel(app)
        unconfigured.checkServerGate()
        assertEquals(ServerGateState.OK, unconfigured.gateState.value)

        app.prefs.cloudEndpoint = cloud.endpoint()
        // The request reports this build's versionCode as 1, which is below minVersionCode 5. The
        // gate therefore locks and shows the server's lock message.
        cloud.minVersionCode = 5
        cloud.lockMessage = "此版本已停用"
        val locked = GaitViewModel(app).apply { checkServerGate() }
        waitUntil { locked.gateState.value != ServerGateState.CHECKING }
        assertEquals(ServerGateState.LOCKED, locked.gateState.value)
        assertEquals("此版本已停用", locked.gateMessage.value)
        // The gate request carries the versionCode, plus the installId from prefs sent as
        // deviceId.
        assertEquals(1L, cloud.requests.last()["versionCode"])
        assertEquals(app.prefs.installId, cloud.requests.last()["deviceId"])

        // Now the build meets the minimum, but a higher latestVersionCode exists. The result is
        // UPDATE_AVAILABLE with the server's update message.
        cloud.minVersionCode = 1
        cloud.latestVersionCode = 2
        cloud.updateMessage = "有新版本"
        val update = GaitViewModel(app).apply { checkServerGate() }
        waitUntil { update.gateState.value != ServerGateState.CHECKING }
        assertEquals(ServerGateState.UPDATE_AVAILABLE, update.gateState.value)
        assertEquals("有新版本", update.gateMessage.value)

        // An unreachable server does not block the app, because the gate falls back to OK.
        cloud.stop()
        val down = GaitViewModel(app).apply { checkServerGate() }
        waitUntil { down.gateState.value != ServerGateState.CHECKING }
        assertEquals(ServerGateState.OK, down.gateState.value)
    }

    @Test
    fun updateIsCheckedDownloadedVerifiedAndInstalled() {
        val vm = GaitViewModel(app)
        vm.checkUpdateNow()
        // Without an endpoint the check fails immediately with a message and never enters
        // Checking.
        assertEquals(UpdateCheckResult.Failed("尚未配置服务器地址"), vm.updateCheck.value)

        vm.saveCloudConfig(cloud.endpoint(), "")
        cloud.latestVersionCode = 1
        vm.checkUpdateNow()
        waitUntil { vm.updateCheck.value !is UpdateCheckResult.Checking }
        // latestVersionCode 1 equals this build's code, so the result is UpToDate with version
        // name 1.0.
        assertEquals(UpdateCheckResult.UpToDate("1.0"), vm.updateCheck.value)

        // A 200 000-byte file with a repeating byte pattern serves as the APK that the download is
        // checked against.
        val apk = File.createTempFile("new", ".apk").apply { writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
        cloud.apk = apk
        cloud.latestVersionCode = 2
        cloud.updateMessage = "修复了若干问题"
        cloud.downloadPageUrl = cloud.endpoint() + "download"
        vm.checkUpdateNow()
        waitUntil { vm.updateCheck.value !is UpdateCheckResult.Checking }
        assertEquals(UpdateCheckResult.NewerAvailable("1.0", "修复了若干问题"), vm.updateCheck.value)
        assertTrue(vm.hasDownloadableApk() && vm.hasExternalDownloadPage())

        // installs from this app not allowed yet: the settings page to allow them opens
        val cached = File(app.cacheDir, "update-2.apk")
        // The download is kept at cacheDir/update-2.apk, named after latestVersionCode 2, even
        // though the state ends as Failed.
        vm.downloadUpdateApk()
        waitUntil { vm.apkUpdate.value is ApkUpdateState.Failed }
        assertArrayEquals(apk.readBytes(), cached.readBytes())
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.brilano.gait", settings.dataString)

        // Once installs are permitted, the same download reaches Ready. An ACTION_VIEW intent then
        // starts with a FileProvider content URI for the cached file, the APK MIME type and read
        // permission granted.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        vm.downloadUpdateApk()
        waitUntil { vm.apkUpdate.value is ApkUpdateState.Ready }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.brilano.gait.fileprovider/cache/update-2.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // the file changes on the server after the check: the checksum fails and the copy goes
        apk.writeBytes(ByteArray(200_000) { 7 })
        // clearApkUpdate resets the previous Ready state, so the next download is a fresh attempt
        // with its own outcome.
        vm.clearApkUpdate()
        vm.downloadUpdateApk()
        waitUntil { vm.apkUpdate.value is ApkUpdateState.Failed }
        assertEquals(ApkUpdateState.Failed("安装包校验未通过（可能下载不完整），请重试"), vm.apkUpdate.value)
        assertFalse(cached.exists())

        // openDownloadPage starts a plain ACTION_VIEW on the downloadPageUrl the backend returned
        // in the last check.
        vm.openDownloadPage()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(cloud.endpoint() + "download", page.dataString)

        // With the backend stopped, the check ends as Failed rather than keeping the earlier
        // result.
        cloud.stop()
        vm.checkUpdateNow()
        waitUntil { vm.updateCheck.value !is UpdateCheckResult.Checking }
        assertTrue(vm.updateCheck.value is UpdateCheckResult.Failed)
    }
}
