/*
 * Each static method forwards its arguments to a single constructor or method on an Android or
 * library object and returns that call's result, if any; no state is kept between calls.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

public final class ApiModelHelper {

    /**
     * Returns at once without doing anything.
     */
    public static void noOp() {
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * The data string and ports array go unchanged to the WebMessage constructor.
     */
    public static WebMessage createWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static void saveAttributeData(ViewPager2 viewPager, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        // Arguments keep the same order as the View method saveAttributeDataForStyleable, so
        // callers can pass them straight through.
        viewPager.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * The color is a packed ARGB int for the ambient part of the outline shadow.
     */
    public static void setOutlineAmbientShadowColor(BottomAppBar bottomAppbar, int color) {
        bottomAppbar.setOutlineAmbientShadowColor(color);
    }

    /**
     * Sets the directional spot shadow, separately from the ambient one above.
     */
    public static void setOutlineSpotShadowColor(BottomAppBar bottomAppbar, int color) {
        bottomAppbar.setOutlineSpotShadowColor(color);
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean kbCluster) {
        // Passing true makes the app bar a keyboard navigation cluster.
        appBarLayout.setKeyboardNavigationCluster(kbCluster);
    }
}
