/*
 * Small working replacement for androidx.core's FileProvider, which Maven Central doesn't serve:
 * only getUriForFile, reading the provider's paths XML named in the manifest, with cache-path roots.
 */
package androidx.core.content

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

class FileProvider {
    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val pm = context.packageManager
            val xml = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No FILE_PROVIDER_PATHS for authority $authority")
            val path = file.canonicalPath
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType != XmlPullParser.START_TAG || xml.name != "cache-path") continue
                val root = File(context.cacheDir, xml.getAttributeValue(null, "path") ?: "").canonicalPath
                // The first matching cache-path root in the XML wins here, whereas androidx's
                // FileProvider picks the most specific matching root.
                if (path.startsWith("$root/")) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .appendPath(xml.getAttributeValue(null, "name"))
                        .appendEncodedPath(Uri.encode(path.substring(root.length + 1), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }
    }
}
