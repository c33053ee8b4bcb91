package com.dalvalin.player

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val hint = "🎬 Turkish TV для Google TV\nOK - управление видео\nBACK - навигация"

    @Test
    fun launcherStartsFullScreenWebViewOnTheSiteAndShowsTheHintAfterOneSecond() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setPackage(app.packageName)
        val launcher = app.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        val start = SystemClock.uptimeMillis()
        val activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity::class.java), launch)
            .setup().get()

        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertTrue(content is WebView)
        assertEquals("https://dalvalin.one/", shadowOf(content as WebView).lastLoadedUrl)
        val flags = activity.window.attributes.flags
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        ShadowLooper.idleMainLooper(start + 999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
        assertNull(ShadowToast.getLatestToast())
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(hint, ShadowToast.getTextOfLatestToast())
    }
}
