/*
 * Robolectric tests of MainActivity's "yjt/app" and "yjt/privacy" channels, sent as Dart would
 * through send. They check which channels the activity registers, how restart hands off to an
 * alarm and exits, and how setSecure toggles FLAG_SECURE.
 */
package com.fenlavan.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startRegistersTheThreeChannels() {
        // The messenger's handler map must hold exactly these three names once the activity is set
        // up.
        assertEquals(setOf("yjt/app", "yjt/privacy", "yjt/apkupdate"),
            activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers.keys)
    }

    @Test
    fun restartRepliesThenSchedulesTheLaunchIntentAndExits() {
        val sent = System.currentTimeMillis()
        // The reply arrives before the process exit, which send records as exit with status 0.
        assertEquals(listOf("success", null, "exit", 0), send(activity, "yjt/app", "restart"))
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        // The start time is taken before the call, so the test's own delay counts against the
        // upper bound.
        assertTrue(alarm.triggerAtTime - sent in 300..1300)
        val pending = shadowOf(alarm.operation)
        assertEquals(PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE, pending.flags)
        val launch = pending.savedIntent
        assertEquals(ComponentName(activity, MainActivity::class.java), launch.component)
        val task = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Only the two task flags are checked; other flags on the launch intent are allowed.
        assertEquals(task, launch.flags and task)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun setSecureSetsTheFlagOnlyForTrue() {
        // Every setSecure call answers captured false, whatever its argument.
        val captured = listOf("success", mapOf("captured" to false))
        assertEquals(captured, send(activity, "yjt/privacy", "setSecure", true))
        assertTrue(isSecure(activity))
        assertEquals(captured, send(activity, "yjt/privacy", "setSecure", false))
        assertEquals(false, isSecure(activity))
        send(activity, "yjt/privacy", "setSecure", true)
        // A missing argument counts as not true and clears the flag that was set just before.
        assertEquals(captured, send(activity, "yjt/privacy", "setSecure"))
        assertEquals(false, isSecure(activity))
    }

    @Test
    fun unknownMethodsAreNotImplemented() {
        assertEquals(listOf("notImplemented"), send(activity, "yjt/app", "reboot"))
        assertEquals(listOf("notImplemented"), send(activity, "yjt/privacy", "setInsecure", true))
    }
}
