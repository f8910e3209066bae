/*
 * The start, not a test: launches MainActivity under Robolectric and plays Dart's side, sending each
 * call of the calls file (format in README.md) through the engine's messenger and printing its reply
 * and what Android then shows. The helpers below serve the tests too.
 */
package com.fenlavan.app

import android.app.AlarmManager
import android.content.pm.PackageManager
import android.os.Looper
import android.view.WindowManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.security.Permission
import kotlin.system.exitProcess

/**
 * A JUnit test class, so that RobolectricTestRunner supplies the Android environment; main runs it
 * through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = RuntimeEnvironment.getApplication()
        // The calls file comes from the "calls" system property; each line is trimmed and every
        // $cache becomes the app's cache folder, so lines can name files there.
        for (line in File(System.getProperty("calls")).readLines().map { it.trim().replace("\$cache", app.cacheDir.path) }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // w[0] is the channel or "set", w[1] is the method, and the remaining words form the
            // argument.
            val w = line.split(Regex("\\s+"))
            println("> $line")
            // "set apk <path>" makes that APK the installed app; any other set line grants install
            // permission only when its third word is exactly "true".
            if (w[0] == "set") {
                if (w[1] == "apk") installApk(w[2])
                else shadowOf(app.packageManager).setCanRequestPackageInstalls(w[2] == "true")
                continue
            }
            // Fewer than three words send null. If the third word contains "=", every word from
            // the third on becomes a map entry split at its first "=", so sha256=AB path=x gives
            // {sha256=AB, path=x}. Otherwise "true" and "false" become Booleans, anything else is
            // sent as a string, and further words are ignored.
            val arg = when {
                w.size < 3 -> null
                '=' in w[2] -> w.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
                else -> w[2].toBooleanStrictOrNull() ?: w[2]
            }
            val reply = send(activity, w[0], w[1], arg)
            // The exit marker and status are left out here and printed separately below.
            println("  reply: ${reply.takeWhile { it != "exit" }}")
            while (true) {
                // Drains every activity started during the call, not just the first.
                val i = shadowOf(app).nextStartedActivity ?: break
                println("  started: ${i.action} ${i.data} ${i.type} flags=0x${Integer.toHexString(i.flags)}")
            }
            // Only the next scheduled alarm is printed.
            shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm?.let {
                println("  alarm: type ${it.type} in ${it.triggerAtTime - System.currentTimeMillis()} ms, " +
                    "${shadowOf(it.operation).savedIntent}")
            }
            println("  FLAG_SECURE: ${isSecure(activity)}, finishing: ${activity.isFinishing}")
            // An exit stops the run, so later lines are never sent, as after a real process end.
            if (reply.contains("exit")) {
                println("  process exited with status ${reply.last()}")
                return
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // JUnitCore passes no arguments to the test, so the file path travels as a system
            // property.
            System.setProperty("calls", args[0])
            val run = JUnitCore().run(Start::class.java)
            run.failures.forEach { println(it.trace) }
            // Each failure's trace is printed first, and the status is 1 if any test failed.
            exitProcess(if (run.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * True when the window's FLAG_SECURE bit is set.
 */
fun isSecure(activity: MainActivity) = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

/**
 * Thrown from checkExit, so System.exit unwinds back to send instead of ending the JVM.
 */
class Exit(val status: Int) : SecurityException("exit $status")

/**
 * Dart's side of one call: its one reply as [success, value], [error, code, message] or
 * [notImplemented], waited for while the main looper runs; a process exit adds [exit, status].
 */
fun send(activity: MainActivity, channel: String, method: String, arguments: Any? = null): List<Any?> {
    /**
     * Filled by the callbacks below; an exit entry can follow a reply in the same list.
     */
    val reply = ArrayList<Any?>()
    val result = object : MethodChannel.Result {
        override fun success(result: Any?) { reply.addAll(listOf("success", result)) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            reply.addAll(listOf("error", errorCode, errorMessage))
        }
        override fun notImplemented() { reply += "notImplemented" }
    }
    /**
     * The security manager is swapped only around the send call and restored in finally;
     * checkPermission is emptied so that restoring it is allowed. On JDK 18 and later,
     * setSecurityManager needs java.security.manager=allow.
     */
    val manager = System.getSecurityManager()
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) = throw Exit(status)
    })
    try {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), result)
    } catch (e: Exit) {
        reply.addAll(listOf("exit", e.status))
    } finally {
        System.setSecurityManager(manager)
    }
    /**
     * A handler may reply later on the main looper, so the looper is idled until a reply arrives
     * or 10 seconds pass; with no reply by then, the list comes back empty.
     */
    val end = System.currentTimeMillis() + 10_000
    while (reply.isEmpty() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return reply
}

/** Makes the APK at path the installed app as Android knows it: its sourceDir and its signers. */
fun installApk(path: String) {
    val app = RuntimeEnvironment.getApplication()
    // Reads the signers from the archive itself; !! throws if the file can't be parsed as an APK.
    val signed = app.packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES)!!
    // Edits the package info that Robolectric keeps for this app, so later lookups see the new
    // signers and sourceDir; other fields, such as versionCode, keep their values.
    val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    installed.signatures = signed.signatures
    installed.applicationInfo!!.sourceDir = path
}
