/*
 * Keeps a screen name from the launching intent's "whereTo" extra and hands it to the Flutter side
 * over a method channel. Both onCreate and onNewIntent refresh the value. A "getWhereTo" call
 * returns it and resets it to empty, so later calls get "" until a new intent arrives.
 */
package com.quanelio.spotprisen.spotprisen

import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: FlutterActivity() {
    /**
     * Empty means no screen was requested. If the intent has extras but no "whereTo" key, this
     * becomes null, and that null is sent over the channel as is.
     */
    private var pendingWhereTo: String? = ""
    private fun readWhereTo(intent: Intent) {
        if (intent.extras != null) {
            val bundle = intent.extras!!
            pendingWhereTo = bundle.getString("whereTo")
        } else {
            pendingWhereTo = ""
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        readWhereTo(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readWhereTo(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(binaryMessenger, CHANNEL).setMethodCallHandler { method, result ->
            if (method.method == "getWhereTo") {
                result.success(pendingWhereTo)
                // Resetting after the reply means one widget tap that carries "buy" is delivered
                // only once, not on every later query.
                pendingWhereTo = ""
            } else {
                result.notImplemented()
            }
        }
    }

    companion object {
        private val CHANNEL = "com.quanelio.spotprisen/whereto"
    }
}
