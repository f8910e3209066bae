/*
 * Stand-in for Flutter's MethodCall, whose engine can't be had here: a method name and its
 * arguments, read whole or by key from a map.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
