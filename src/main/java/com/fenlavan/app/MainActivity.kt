/*
 * Registers three Flutter method channels on the engine: one restarts the app process, one passes
 * APK update calls to ApkDelta with the application context, and one turns the window's
 * FLAG_SECURE on or off.
 */
package com.fenlavan.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.WindowManager

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // 重启：用闹钟稍后重新拉起自身新 task，再 exit(0) 以完全重建进程。
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "yjt/app")
            .setMethodCallHandler { call, result ->
                if (call.method == "restart") {
                    // The reply is sent first, because once the process exits no reply can reach
                    // Dart.
                    result.success(null)
                    // Without a launch intent no relaunch is scheduled, but the process still
                    // exits below.
                    val launch = packageManager.getLaunchIntentForPackage(packageName)
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        // FLAG_CANCEL_CURRENT replaces a pending intent left by an earlier
                        // restart; FLAG_IMMUTABLE is required when targeting Android 12 and later.
                        val pending = PendingIntent.getActivity(
                            this, 0, launch,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        // An RTC alarm fires about 300 ms later by wall-clock time and does not
                        // wake a sleeping device.
                        am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, pending)
                    }
                    finishAffinity()
                    // Ending the whole process means the relaunch starts with a new Flutter
                    // engine.
                    Runtime.getRuntime().exit(0)
                } else {
                    result.notImplemented()
                }
            }
        // ApkDelta: 增量升级
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "yjt/apkupdate")
            .setMethodCallHandler(ApkDelta.createCallHandler(applicationContext))
        // 隐私模式：FLAG_SECURE 阻止截屏/录屏 + 任务切换黑屏，并以 captured:false 回传。
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "yjt/privacy")
            .setMethodCallHandler { call, result ->
                if (call.method == "setSecure") {
                    runOnUiThread {
                        // Only the boolean true enables the flag; any other value, including null,
                        // clears it.
                        if (call.arguments == true) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        } else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                        // The reply is sent only after the flag has changed, and captured is
                        // always false.
                        result.success(mapOf("captured" to false))
                    }
                } else {
                    result.notImplemented()
                }
            }
    }
}
