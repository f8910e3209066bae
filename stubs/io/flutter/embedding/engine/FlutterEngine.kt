/*
 * Stand-in for Flutter's engine, which can't be had here: it runs no Dart, and only holds the
 * messenger through which Dart's side reaches the method channels.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
