package br.com.jalrivan.punch_in

import io.flutter.embedding.android.FlutterActivity

/**
 * The app's screen, which every widget opens with its own myAppWidget:// uri as the intent's data.
 */
class MainActivity: FlutterActivity()
