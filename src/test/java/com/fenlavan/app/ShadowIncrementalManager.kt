/*
 * Robolectric shadow, for tests and the start alike: on the JVM the real isIncrementalFileFd reflects
 * into java.io.FileDescriptor and fails, so getPackageArchiveInfo with signature flags gave null.
 */
package com.fenlavan.app

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileDescriptor

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowIncrementalManager {
    companion object {
        @JvmStatic
        @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
    }
}
