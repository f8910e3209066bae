/*
 * Robolectric tests that drive MainActivity's "yjt/apkupdate" channel the way Dart would, through
 * the shared send helper. Before each test, v1.apk from the test resources is made the installed
 * app. Each reply is a list whose first entry is the outcome, so [1] picks either the returned
 * value or an error's code. The tests cover hashing the installed APK, the cache folder, checking
 * a candidate APK, starting the installer and applying a binary patch.
 */
package com.fenlavan.app

import android.content.Context
import android.content.Intent
import android.provider.Settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ApkDeltaTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own freshly set-up activity,
     * built before install() runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val apks = "src/test/resources/apk/"
    /**
     * Paths are relative to the working directory, so the tests must run from the folder that
     * holds src/test/resources.
     */
    private val installed = "${apks}v1.apk"

    /**
     * With no pairs the arguments are an empty map, not null, so every key the handler reads comes
     * back null.
     */
    private fun update(method: String, vararg args: Pair<String, String>) =
        send(activity, "yjt/apkupdate", method, mapOf(*args))

    /**
     * Lowercase hex of the whole file's SHA-256, 64 characters long; a byte of -1 formats as "ff".
     */
    private fun sha(path: String) =
        MessageDigest.getInstance("SHA-256").digest(File(path).readBytes()).joinToString("") { "%02x".format(it) }

    @Before
    fun install() = installApk(installed)

    @Test
    fun infoHashesTheInstalledApkOnceForItsUpdateTimeAndSize() {
        val info = update("info")[1] as Map<*, *>
        // The hash must match a fresh SHA-256 of the file, and the path must be the sourceDir that
        // installApk set.
        assertEquals(mapOf("sha256" to sha(installed), "versionCode" to 1L, "native" to true, "path" to installed), info)
        val prefs = activity.getSharedPreferences("yjt_apk_delta", Context.MODE_PRIVATE)
        val lastUpdateTime = activity.packageManager.getPackageInfo(activity.packageName, 0).lastUpdateTime
        // The first call stores the key it hashed under, lastUpdateTime and file length joined by
        // a colon.
        assertEquals("$lastUpdateTime:${File(installed).length()}", prefs.getString("key", null))
        prefs.edit().putString("sha", "stored").commit()
        // With that key unchanged, a second info returns whatever sits under "sha" instead of
        // rehashing, as the planted value shows.
        assertEquals("stored", (update("info")[1] as Map<*, *>)["sha256"])
    }

    @Test
    fun dirCreatesTheUpdateFolderInTheCache() {
        val dir = File(activity.cacheDir, "apk_update")
        assertEquals(listOf("success", dir.path), update("dir"))
        assertTrue(dir.isDirectory)
    }

    @Test
    fun verifyAcceptsOnlyANewerApkOfThisPackageFromTheSameSigner() {
        val newer = "${apks}v2.apk"
        // Each bad candidate fails with its own reason: no file, a hash of another file, a
        // non-APK, another package, another signing key, and a versionCode not above the installed
        // one.
        assertEquals("missing", update("verify", "path" to "${apks}none.apk")[1])
        assertEquals("sha256_mismatch", update("verify", "path" to newer, "sha256" to sha(installed))[1])
        assertEquals("not_an_apk", update("verify", "path" to "pom.xml")[1])
        assertEquals("package_mismatch", update("verify", "path" to "${apks}v2-other-package.apk")[1])
        assertEquals("signature_mismatch", update("verify", "path" to "${apks}v2-other-key.apk")[1])
        assertEquals("not_newer", update("verify", "path" to installed)[1])
        // A hash in upper case still matches, and a passing check answers success with null.
        assertEquals(listOf("success", null), update("verify", "path" to newer, "sha256" to sha(newer).uppercase()))
    }

    @Test
    fun installAsksForPermissionThenStartsTheInstallerOnAProviderUri() {
        val app = shadowOf(activity.application)
        // Without permission to install unknown apps, the call answers need_permission and opens
        // that settings screen for this package.
        assertEquals("need_permission", update("install", "path" to installed)[1])
        val settings = app.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.fenlavan.app", settings.dataString)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The file only has to lie under the dir folder; its three bytes of text are not checked
        // before the installer starts.
        val apk = File(update("dir")[1] as String, "new.apk").apply { writeText("apk") }
        assertEquals("started", update("install", "path" to apk.path)[1])
        val installer = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.fenlavan.app.apkupdate/apk_update/new.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installed APK lies outside the cache, so no provider root holds it and the call ends
        // with error code apkdelta.
        assertEquals("apkdelta", update("install", "path" to installed)[1])
    }

    @Test
    fun patchRebuildsTheNewApkFromTheInstalledOne() {
        val patch = "${apks}v1-to-v2.patch"
        val out = File(activity.cacheDir, "out.apk").path
        // The patch is applied to the installed APK after fromSha256 is checked against it, and
        // the output must equal v2.apk byte for byte.
        assertEquals(listOf("success", null), update("patch", "patch" to patch, "out" to out, "fromSha256" to sha(installed)))
        assertEquals(sha("${apks}v2.apk"), sha(out))
        // out now holds v2, so its hash differs from the installed APK's and the patch is refused.
        assertEquals("old_hash_mismatch", update("patch", "patch" to patch, "out" to out, "fromSha256" to sha(out))[1])
        val truncated = File(activity.cacheDir, "bad.patch").apply { writeBytes(File(patch).readBytes().copyOf(60)) }
        // Three failures give distinct codes: a patch cut to 60 bytes, a file that is not a patch,
        // and an output path below a regular file.
        assertEquals("bspatch_3", update("patch", "patch" to truncated.path, "out" to out, "fromSha256" to sha(installed))[1])
        assertEquals("bspatch_2", update("patch", "patch" to "pom.xml", "out" to out, "fromSha256" to sha(installed))[1])
        assertEquals("bspatch_4", update("patch", "patch" to patch, "out" to "$out/x", "fromSha256" to sha(installed))[1])
    }

    @Test
    fun missingArgumentsAndUnknownMethodsAnswerAsErrors() {
        // A call with no arguments throws inside the handler and is answered as error apkdelta,
        // with the exception's class name as its message.
        assertEquals(listOf("error", "apkdelta", "java.lang.NullPointerException"), update("verify"))
        assertEquals("apkdelta", update("patch", "patch" to "p")[1])
        assertEquals(listOf("notImplemented"), update("download"))
    }
}
