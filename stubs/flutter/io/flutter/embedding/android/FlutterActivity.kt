// Stand-in for Flutter's FlutterActivity (no registry serves the Flutter engine): an Activity that
// makes a FlutterEngine on create and lets the subclass configure it. Renders nothing.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    private var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    fun getFlutterEngine(): FlutterEngine? = flutterEngine

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
