/*
 * Calls each static helper of androidx.transition.ApiModelHelper on real framework, Material and
 * ViewPager2 objects under Robolectric, then reads the result back through the platform's own
 * getter or property. A Material Components theme wraps the application context because the
 * Material views check their theme when they are built. The attribute-data step needs View's
 * static debugging flag turned on. The flag is set by reflection and reset in a finally block,
 * where the TypedArray is also recycled, so later tests in the same process do not see it left on.
 */
package com.dalvalin.player

import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.TracingConfig
import androidx.transition.ApiModelHelper
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Native graphics keeps the outline shadow colours on the views' render nodes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ApiModelHelperTest {

    @Test
    fun eachCallWorksOnRealObjectsUnderAMaterialTheme() {
        val context = ContextThemeWrapper(
            RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light
        )
        // Nothing is asserted for this call; the test only requires that it returns without
        // throwing.
        ApiModelHelper.noOp()

        val tracing = ApiModelHelper.newTracingConfigBuilder()
            .setTracingMode(TracingConfig.RECORD_CONTINUOUSLY).build()
        assertEquals(TracingConfig.RECORD_CONTINUOUSLY, tracing.tracingMode)
        // The message's data must come back as the exact string passed in.
        assertEquals("play", ApiModelHelper.createWebMessage("play", null).data)

        val bottomAppBar = BottomAppBar(context)
        ApiModelHelper.setOutlineAmbientShadowColor(bottomAppBar, Color.RED)
        ApiModelHelper.setOutlineSpotShadowColor(bottomAppBar, Color.BLUE)
        assertEquals(Color.RED, bottomAppBar.outlineAmbientShadowColor)
        assertEquals(Color.BLUE, bottomAppBar.outlineSpotShadowColor)

        val appBarLayout = AppBarLayout(context)
        ApiModelHelper.setKeyboardNavigationCluster(appBarLayout, true)
        assertTrue(appBarLayout.isKeyboardNavigationCluster)

        // Views keep and show attribute data only while the platform's view-attribute debugging is on.
        val viewPager = ViewPager2(context)
        val styleable = androidx.viewpager2.R.styleable.ViewPager2
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.orientation, "vertical").build()
        val typed = context.obtainStyledAttributes(attrs, styleable, 0, 0)
        ReflectionHelpers.setStaticField(View::class.java, "sDebugViewAttributes", true)
        try {
            // The two zeros are the default style attribute and default style resource, the same
            // ones used to obtain typed.
            ApiModelHelper.saveAttributeData(viewPager, context, styleable, attrs, typed, 0, 0)
            assertTrue(viewPager.attributeSourceResourceMap.containsKey(android.R.attr.orientation))
        } finally {
            ReflectionHelpers.setStaticField(View::class.java, "sDebugViewAttributes", false)
            typed.recycle()
        }
    }
}
