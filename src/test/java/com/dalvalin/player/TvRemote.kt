package com.dalvalin.player

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.TimeUnit

/** Starts the activity that the manifest's launcher intent names, as the TV launcher does. */
fun launchFromTvLauncher(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launch = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        .setPackage(app.packageName)
    val launcher = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
    return Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity::class.java), launch)
        .setup().get()
}

/**
 * The start: the app on Robolectric, which stands in for the Android TV device. Not a test, so the
 * default run leaves it out. `mvn -q test -Dtest=TvRemote -Dkeys=MENU,INFO,DPAD_DOWN,BACK,BACK`
 * launches the activity that the manifest's launcher intent names, finishes the page load as the
 * WebView would, lets 1 s pass, then presses each key (KeyEvent names without KEYCODE_) 400 ms
 * apart, printing what the app does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TvRemote.PrintingWebView::class])
class TvRemote {

    /**
     * Robolectric's WebView, which runs no JavaScript: each load finishes through the page-load
     * client callbacks, and each URL and script handed to it is printed.
     */
    @Implements(WebView::class)
    class PrintingWebView : ShadowWebView() {
        init {
            performSuccessfulPageLoadClientCallbacks()
        }

        @Implementation
        public override fun loadUrl(url: String) {
            println("url: $url")
            super.loadUrl(url)
        }

        @Implementation
        public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            println("script: $script")
            super.evaluateJavascript(script, callback)
        }
    }

    private var toasts = 0

    private fun printNewToasts() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    @Test
    fun run() {
        val activity = launchFromTvLauncher()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        printNewToasts()
        for (name in System.getProperty("keys", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
            val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            printNewToasts()
            if (activity.isFinishing) {
                println("finished")
                break
            }
        }
    }
}
