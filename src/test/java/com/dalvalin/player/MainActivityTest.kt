/*
 * Drives MainActivity end to end under Robolectric, with the ScriptLog shadow replacing every
 * WebView so each script the activity evaluates can be inspected. Most tests call start and then
 * act as the host would: they invoke the clients the activity registered, press keys through
 * press, and answer the last script's callback with a JSON literal through answer. The activity
 * drops keys that come too close together, so press idles the main looper before each key. Showing
 * a custom view swaps the content child, so the helpers look up content and the shadow again on
 * each use.
 */
package com.dalvalin.player

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.TimeUnit

/**
 * Each job runs through MainActivity as the app joins it: the test launches it, then does what the
 * host does: it calls the clients that the activity gave its WebView, answers a script's callback
 * with the JSON value a page returns, delivers keys and moves Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.ScriptLog::class])
class MainActivityTest {

    /** Robolectric's WebView, keeping every script handed to it rather than the last alone. */
    @Implements(WebView::class)
    class ScriptLog : ShadowWebView() {
        /**
         * Every script passed to evaluateJavascript, in order. onPageFinished evaluates several,
         * so the tests search this list with any rather than relying on the last script.
         */
        val scripts = mutableListOf<String>()

        @Implementation
        public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            // Calling super keeps lastEvaluatedJavascript and its callback current, and lastScript
            // and answer both read those.
            super.evaluateJavascript(script, callback)
        }
    }

    private class Callback : WebChromeClient.CustomViewCallback {
        /**
         * Counts onCustomViewHidden calls, so a test can check that each callback is told exactly
         * once.
         */
        var hidden = 0

        override fun onCustomViewHidden() {
            hidden++
        }
    }

    private val hint = "🎬 Turkish TV для Google TV\nOK - управление видео\nBACK - навигация"
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var webView: WebView
    private val activity get() = controller.get()
    private val web get() = Shadow.extract<ScriptLog>(webView)
    private val lastScript get() = web.lastEvaluatedJavascript

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Assumes the activity puts its WebView directly into the content frame. While a custom
        // view is shown, that child is a FrameLayout instead, which is why content is a function
        // and is not cached.
        webView = content() as WebView
    }

    private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    private fun showVideo(callback: Callback = Callback()) = web.webChromeClient.onShowCustomView(View(activity), callback)

    /**
     * Feeds a JSON result only to the callback of the most recent script. It must therefore follow
     * the press whose script expects the reply, before any other key is pressed.
     */
    private fun answer(json: String) = web.lastEvaluatedJavascriptCallback.onReceiveValue(json)

    /** Lets [after] ms pass, then delivers the key as the system does, down then up; true if the app took the down. */
    private fun press(code: Int, after: Long = 400): Boolean {
        // Idling first lets the 300 ms drop window close; with the 400 ms default, every
        // consecutive press is accepted.
        ShadowLooper.idleMainLooper(after, TimeUnit.MILLISECONDS)
        val taken = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // The up event's result is ignored; only the down event decides whether the key was taken.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        return taken
    }

    /** Presses each key in turn and checks that it hands the WebView a script holding the text. */
    private fun pressExpectingScripts(vararg scripts: Pair<Int, String>) {
        for ((key, fragment) in scripts) {
            press(key)
            assertTrue(KeyEvent.keyCodeToString(key), fragment in lastScript)
        }
    }

    /**
     * A minimal top-level GET request for the given URL, with no gesture, redirect or headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherStartsFullScreenWebViewOnTheSiteAndShowsTheHintAfterOneSecond() {
        // Taken before launch, so the hint delay is measured from a point no later than the
        // activity's start.
        val start = SystemClock.uptimeMillis()
        val activity = launchFromTvLauncher()

        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertTrue(content is WebView)
        assertEquals("https://dalvalin.one/", shadowOf(content as WebView).lastLoadedUrl)
        val flags = activity.window.attributes.flags
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Idling up to 999 ms after start shows nothing. One more millisecond reaches 1000 ms and
        // the hint appears, so the delay is exactly one second.
        ShadowLooper.idleMainLooper(start + 999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
        assertNull(ShadowToast.getLatestToast())
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(hint, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun adNavigationIsDroppedAdSubresourcesGetAnEmptyBodyAndTheAdScriptRunsOnEachPage() {
        start()
        val client = web.webViewClient
        // The match ignores case and may stand anywhere in the URL; file: URLs are dropped too.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://site.example/Banner/1.html")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("file:///sdcard/page.html")))
        // Any other navigation, a new-window link's too, goes on in this WebView without a second load.
        assertFalse(webView.settings.supportMultipleWindows())
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://dalvalin.one/series/1")))
        // The loaded URL is still the start page, so returning false let the WebView go on by
        // itself, with no extra loadUrl call.
        assertEquals("https://dalvalin.one/", web.lastLoadedUrl)

        val blocked = client.shouldInterceptRequest(webView, request("https://cdn.example/Banner/top.js"))!!
        assertEquals("text/plain", blocked.mimeType)
        // read returning -1 means the replacement body is empty.
        assertEquals(-1, blocked.data.read())
        // Null lets the WebView fetch a resource that does not match in the normal way.
        assertNull(client.shouldInterceptRequest(webView, request("https://dalvalin.one/player.js")))

        client.onPageFinished(webView, "https://dalvalin.one/series/1")
        assertTrue(web.scripts.any { "function removeAds()" in it })
    }

    @Test
    fun eachFinishedPageGetsTheVideoControlsAndTheVideoObserver() {
        start()
        web.webViewClient.onPageFinished(webView, "https://dalvalin.one/")
        assertTrue(web.scripts.any { "Setting up enhanced video controls for TV" in it })
        assertTrue(web.scripts.any { "new MutationObserver" in it && "tv-optimized" in it })
    }

    @Test
    fun customViewFillsABlackContainerOneAtATimeAndEachCallbackIsToldOnce() {
        start()
        val video = View(activity)
        val first = Callback()
        val second = Callback()
        web.webChromeClient.onShowCustomView(video, first)
        val container = content() as FrameLayout
        assertSame(video, container.getChildAt(0))
        assertEquals(Color.BLACK, (container.background as ColorDrawable).color)

        // A second show while one is already up is refused at once: its callback is told it is
        // hidden, and the same container stays.
        showVideo(second)
        assertEquals(1, second.hidden)
        assertSame(container, content())

        web.webChromeClient.onHideCustomView()
        assertSame(webView, content())
        // Hiding detaches the video from the container and puts the WebView back as content.
        assertNull(video.parent)
        web.webChromeClient.onHideCustomView()
        // The second hide, with nothing showing, changes neither count.
        assertEquals(1, first.hidden)
        assertEquals(1, second.hidden)
    }

    @Test
    fun remoteWhileBrowsingScrollsClicksDrivesTheVideoAndShowsGuideAndInfo() {
        start()
        // Each key comes 400 ms after the one before, so none falls in the drop window.
        pressExpectingScripts(
            KeyEvent.KEYCODE_DPAD_UP to "top: -150", KeyEvent.KEYCODE_DPAD_DOWN to "top: 150",
            KeyEvent.KEYCODE_DPAD_LEFT to "left: -80", KeyEvent.KEYCODE_DPAD_RIGHT to "left: 80",
            KeyEvent.KEYCODE_DPAD_CENTER to "return 'video_clicked'",
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "return 'no_video'",
            KeyEvent.KEYCODE_MEDIA_PLAY to "video.play();\n        return true",
            KeyEvent.KEYCODE_MEDIA_PAUSE to "video.pause();\n        return true",
            KeyEvent.KEYCODE_MEDIA_STOP to "video.currentTime = 0",
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "video.currentTime += 10",
            KeyEvent.KEYCODE_MEDIA_REWIND to "video.currentTime - 10"
        )
        press(KeyEvent.KEYCODE_MENU)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("🎮 Управление:\n"))
        press(KeyEvent.KEYCODE_INFO)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Turkish TV Player v1.0\n"))
    }

    @Test
    fun remoteInVideoModeTogglesSeeksChangesVolumeHintsAndLeavesWithBack() {
        start()
        // Showing a custom view switches the remote into video mode, where the same arrows seek
        // and change the volume.
        showVideo()
        pressExpectingScripts(
            KeyEvent.KEYCODE_DPAD_CENTER to "return 'no_video'",
            KeyEvent.KEYCODE_DPAD_LEFT to "video.currentTime - 10",
            KeyEvent.KEYCODE_DPAD_RIGHT to "video.currentTime += 10",
            KeyEvent.KEYCODE_MEDIA_STOP to "video.currentTime = 0",
            KeyEvent.KEYCODE_DPAD_DOWN to "video.volume - 0.1",
            KeyEvent.KEYCODE_DPAD_UP to "video.volume + 0.1"
        )
        // The volume script's reply, here 80, becomes the percentage shown in the toast.
        answer("80")
        assertEquals("🔊 Громкость: 80%", ShadowToast.getTextOfLatestToast())
        val toasts = ShadowToast.shownToastCount()
        // In video mode the volume keys are not consumed and show no toast.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(toasts, ShadowToast.shownToastCount())
        press(KeyEvent.KEYCODE_MENU)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("🎮 Управление видео:\n"))
        press(KeyEvent.KEYCODE_BACK)
        assertSame(webView, content())
    }

    @Test
    fun afterAPauseInFullScreenTheArrowsScrollAndOkPlaysAgain() {
        start()
        showVideo()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // Answers the toggle script with the JSON string paused, which shows the pause toast and
        // ends the playing state.
        answer("\"paused\"")
        assertEquals("⏸️ Пауза", ShadowToast.getTextOfLatestToast())
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // While paused in full screen, the right arrow scrolls the page instead of seeking.
        assertEquals("window.scrollBy({ left: 80, behavior: 'smooth' });", lastScript)

        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue("return 'no_video'" in lastScript)
        // Answering playing restores the state in which the arrows seek.
        answer("\"playing\"")
        assertEquals("▶️ Воспроизведение", ShadowToast.getTextOfLatestToast())
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue("video.currentTime += 10" in lastScript)
    }

    @Test
    fun scriptResultsDecideTheToastsAndThePlayingState() {
        start()
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // A numeric result such as -1 from the fast-forward script shows no toast.
        answer("-1")
        assertNull(ShadowToast.getLatestToast())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        answer("\"nothing_found\"")
        assertEquals("Используйте OK на видео для управления", ShadowToast.getTextOfLatestToast())

        showVideo()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // In video mode a no_video reply does not clear the playing state, so the left arrow still
        // seeks.
        answer("\"no_video\"")
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue("video.currentTime - 10" in lastScript)
    }

    @Test
    fun aKeyWithin300msOfTheLastAcceptedOneIsDropped() {
        start()
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // This comes only 200 ms after the accepted down press, so it is dropped and the last
        // script still scrolls down.
        press(KeyEvent.KEYCODE_DPAD_UP, after = 200)
        assertTrue("top: 150" in lastScript)
        // This comes 350 ms after the last accepted key, so it gets through; the window counts
        // from accepted keys, not from dropped ones.
        press(KeyEvent.KEYCODE_DPAD_UP, after = 150)
        assertTrue("top: -150" in lastScript)
    }

    @Test
    fun backLeavesFullScreenThenGoesBackInHistoryThenClosesOnASecondPressWithinTwoSeconds() {
        start()
        val callback = Callback()
        showVideo(callback)
        press(KeyEvent.KEYCODE_BACK)
        assertSame(webView, content())
        assertEquals(1, callback.hidden)

        // With history available, back calls goBack instead of starting the exit path. Resetting
        // canGoBack lets the next presses reach that path.
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)

        // Robolectric's clock starts near 0, as the last press time does, so the first press waits 2 s.
        press(KeyEvent.KEYCODE_BACK, after = 2000)
        val again = "Нажмите BACK еще раз для выхода"
        assertEquals(again, ShadowToast.getTextOfLatestToast())
        val toasts = ShadowToast.shownToastCount()
        // 2500 ms after the first exit press is outside the two-second window, so this press only
        // shows the hint again, counted as one new toast.
        press(KeyEvent.KEYCODE_BACK, after = 2500)
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(again, ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // 1500 ms after the last press is within two seconds, so this back finishes the activity.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closingBeforeOneSecondCancelsTheHintAndDestroysTheWebView() {
        start()
        // The activity is destroyed well before the one-second mark. Idling two seconds afterwards
        // shows that the pending hint was cancelled.
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertNull(ShadowToast.getLatestToast())
        assertTrue(web.wasDestroyCalled())
    }
}
