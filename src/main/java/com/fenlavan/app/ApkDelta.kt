/*
 * Serves a Flutter method channel that checks, patches and installs updates to the app's own APK.
 * Each call runs on a new background thread, and its result or error is posted back to the main
 * looper. A patch is applied only when the native library loads and fromSha256 matches the SHA-256
 * of the installed APK at sourceDir, which getUpdateInfo caches in shared preferences. verifyApk
 * accepts a file only if its hash, package name, signer set and a higher version code all check
 * out, and installApk then hands it to the system installer.
 */
package com.fenlavan.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.content.FileProvider

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * ApkDelta — 增量升级。
 * 以 MethodChannel "yjt/apkupdate" 暴露：verify / patch / install / info / dir。
 * 旧 APK 取自 ApplicationInfo.sourceDir。
 */
object ApkDelta {

    /**
     * Null until isNativeLoaded first runs, then the outcome of that load attempt, which later
     * calls return without trying to load again.
     */
    private var nativeLoaded: Boolean? = null

    /** APK 的签名摘要集合（SHA-256 十六进制，小写）。 */
    private fun signatureDigests(pi: PackageInfo?): Set<String> {
        // A null PackageInfo yields an empty set, which verifyApk treats as a signature mismatch.
        if (pi == null) return emptySet()
        // On API 28+ signingInfo gives either the current signers (when there are several) or the
        // certificate history including rotated keys; older releases use the deprecated signatures
        // array.
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
            val si = pi.signingInfo!!
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") pi.signatures
        }
        // One digest instance serves every signature because digest() resets it after each call.
        val md = MessageDigest.getInstance("SHA-256")
        // A null array becomes an empty set; each byte is written as two lowercase hex digits, so
        // a 32-byte hash becomes 64 characters.
        return sigs.orEmpty().map { sig ->
            md.digest(sig.toByteArray()).joinToString("") { b -> "%02x".format(b) }
        }.toSet()
    }

    private fun versionCode(pi: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()

    /** 在后台线程处理通道调用，结果回到主线程返回。 */
    fun createCallHandler(ctx: Context): MethodChannel.MethodCallHandler =
        MethodChannel.MethodCallHandler { call, result -> handleCall(ctx, call, result) }

    /**
     * A missing required argument throws from !! and is reported as an "apkdelta" error; every
     * branch posts exactly one reply on the main thread, where Flutter results must be delivered.
     */
    private fun handleCall(ctx: Context, call: MethodCall, result: MethodChannel.Result) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                when (call.method) {
                    "patch" -> {
                        val patchPath = call.argument<String>("patch")!!
                        val outPath = call.argument<String>("out")!!
                        // An absent fromSha256 becomes empty, which never equals the 64-character
                        // current hash, so applyPatch returns old_hash_mismatch.
                        val fromSha = call.argument<String>("fromSha256") ?: ""
                        val err = applyPatch(ctx, patchPath, outPath, fromSha)
                        main.post { result.success(err) }
                    }
                    "verify" -> {
                        val path = call.argument<String>("path")!!
                        // An empty or absent sha256 skips the hash check in verifyApk.
                        val sha = call.argument<String>("sha256") ?: ""
                        val err = verifyApk(ctx, path, sha)
                        main.post { result.success(err) }
                    }
                    "install" -> {
                        val path = call.argument<String>("path")!!
                        val res = installApk(ctx, path)
                        main.post { result.success(res) }
                    }
                    "info" -> {
                        val info = getUpdateInfo(ctx)
                        main.post { result.success(info) }
                    }
                    "dir" -> {
                        // mkdirs does nothing when the directory exists, and the path is returned
                        // either way.
                        val d = File(ctx.cacheDir, "apk_update")
                        d.mkdirs()
                        main.post { result.success(d.path) }
                    }
                    else -> main.post { result.notImplemented() }
                }
            } catch (t: Throwable) {
                // Any Throwable, including package manager or file errors, is returned as a
                // channel error with its toString as the message.
                main.post { result.error("apkdelta", t.toString(), null) }
            }
        }.start()
    }

    private fun getUpdateInfo(ctx: Context): Map<String, Any?> {
        val pi = packageInfo(ctx)
        val apk = File(ctx.applicationInfo.sourceDir)
        val sp = ctx.getSharedPreferences("yjt_apk_delta", Context.MODE_PRIVATE)
        // 按「更新后的安装时间+大小」缓存 SHA-256，避免逐字节重算
        val key = "${pi.lastUpdateTime}:${apk.length()}"
        // The stored hash is reused only while the stored key matches; e.g. lastUpdateTime 1000
        // and size 2048 give "1000:2048", and a reinstall or size change forces a full rehash.
        val cached = sp.getString("key", null) == key
        val sha = if (cached) sp.getString("sha", null) else null
        // On a miss the hash is computed and key and hash are written together with apply(), which
        // does not block.
        val finalSha = sha ?: sha256OfFile(apk).also { sp.edit().putString("key", key).putString("sha", it).apply() }
        return mapOf(
            "sha256" to finalSha,
            "versionCode" to versionCode(pi),
            "native" to isNativeLoaded(),
            "path" to apk.path
        )
    }

    private fun installApk(ctx: Context, path: String): String {
        // From API 26 installing needs the user's permission; without it the per-app settings
        // screen opens and the caller gets need_permission and must call install again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            return "need_permission"
        }
        // getUriForFile throws if the file lies outside the roots of the provider with this
        // authority, which reaches Dart as a channel error.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.apkupdate", File(path))
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(intent)
        // "started" means only that the installer screen was launched, not that installation
        // finished.
        return "started"
    }

    private fun packageInfo(ctx: Context): PackageInfo {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        return ctx.packageManager.getPackageInfo(ctx.packageName, flags)
    }

    private fun isNativeLoaded(): Boolean {
        nativeLoaded?.let { return it }
        // Any Throwable, such as UnsatisfiedLinkError, counts as unavailable.
        val ok = try { System.loadLibrary("yjtbspatch"); true } catch (t: Throwable) { false }
        nativeLoaded = ok
        return ok
    }

    private fun applyPatch(ctx: Context, patchPath: String, outPath: String, fromSha: String): String? {
        if (!isNativeLoaded()) return "native_unavailable"
        val old = File(ctx.applicationInfo.sourceDir)
        // Reuses the cached hash, so an unchanged installed APK is not read again.
        val curSha = getUpdateInfo(ctx)["sha256"] as String
        if (!fromSha.equals(curSha, ignoreCase = true)) return "old_hash_mismatch"
        // The native patcher combines the installed APK with the patch into outPath; null means
        // success, and e.g. a return code of 3 gives "bspatch_3".
        val rc = bspatch(old.path, patchPath, outPath)
        return if (rc == 0) null else "bspatch_$rc"
    }

    /** 校验下载物确系本包的新版本 APK（哈希 + 包名 + 签名摘要集合相交 + versionCode 递增）。 */
    private fun verifyApk(ctx: Context, path: String, sha256: String): String? {
        val f = File(path)
        if (!f.isFile) return "missing"
        if (sha256.isNotEmpty() && !sha256OfFile(f).equals(sha256, ignoreCase = true))
            return "sha256_mismatch"
        val candidate = run {
            val pm = ctx.packageManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            // A file the package manager cannot parse gives null, and this return leaves verifyApk
            // itself, not just the run block.
            val pi = pm.getPackageArchiveInfo(path, flags) ?: return "not_an_apk"
            // 签名摘要为空时以 GET_SIGNATURES 重试一次
            val digests = signatureDigests(pi)
            // If the first query yielded no digests, the archive is parsed again with
            // GET_SIGNATURES.
            if (digests.isNotEmpty()) pi
            else {
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES) ?: return "not_an_apk"
            }
        }
        if (candidate.packageName != ctx.packageName) return "package_mismatch"
        val current = packageInfo(ctx)
        val cd = signatureDigests(candidate)
        // At least one signer digest must be shared with the installed app; an empty candidate set
        // always fails.
        if (cd.isEmpty() || cd.intersect(signatureDigests(current)).isEmpty()) return "signature_mismatch"
        // Equal version codes are rejected too, so the same build returns not_newer.
        if (versionCode(candidate) <= versionCode(current)) return "not_newer"
        return null
    }

    /**
     * The native symbol is resolved only after isNativeLoaded has loaded the library; applyPatch
     * checks that first.
     */
    @JvmStatic
    external fun bspatch(oldPath: String, patchPath: String, outPath: String): Int

    /**
     * Reads in 64 KiB chunks, so memory use does not grow with the APK size.
     */
    fun sha256OfFile(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { fis ->
            val buf = ByteArray(65536)
            var n: Int
            while (fis.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
