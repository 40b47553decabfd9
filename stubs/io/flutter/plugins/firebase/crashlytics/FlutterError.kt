// Stand-in for the Flutter Crashlytics plugin's FlutterError.
package io.flutter.plugins.firebase.crashlytics

class FlutterError(message: String) : Exception(message)
