/*
 * Robolectric tests that start MainActivity and check its startup behaviour: the loaded URL and
 * theme, the splash overlay's look, when the overlay is removed, and the order of its permission
 * requests. A shadow makes every WebView report a finished page. start() builds a resumed activity
 * and records, in removedAt, the clock time of each later child removal from the content view.
 * idleUntil moves the main looper's clock to an absolute uptime. Each assertion on a request reads
 * Robolectric's last recorded permission request for that activity.
 */
package com.telrivia.transport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadedWebView.class)
public class MainActivityTest {
    /** Stands in for the WebView engine: a finished page has progress 100. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Reports 100 whatever the real load state, so any progress check in the activity sees a
         * finished page.
         */
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /**
     * Declares 7202 and 7203 so the bridge can route results with those codes to this plugin.
     */
    @NativePlugin(requestCodes = {7202, 7203})
    public static class ResultProbe extends Plugin {
        // Holds the last request code handed to the plugin; it stays 0 until a result arrives.
        int handled;

        @Override
        protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            handled = requestCode;
        }
    }

    /**
     * Holds the uptime of the latest content-view child removal; JUnit gives each test a fresh
     * instance, so it starts at 0.
     */
    private long removedAt;

    /**
     * Runs before every test, so each activity built in a test sees this package as the current
     * WebView provider.
     */
    @Before
    public void setWebViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private MainActivity start() {
        // setup() runs the whole create, start and resume sequence before the listener is
        // attached, so only removals after startup reach removedAt.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {}

            public void onChildViewRemoved(View parent, View child) {
                removedAt = SystemClock.uptimeMillis();
            }
        });
        return activity;
    }

    private static void idleUntil(long uptimeMillis) {
        // Takes an absolute time, not a length: at uptime 100, idleUntil(1000) runs every task due
        // within the next 900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptimeMillis - SystemClock.uptimeMillis()));
    }

    private static PermissionsRequest askedAfterOverlay(MainActivity activity) {
        // Nine seconds is longer than the 8000 ms fallback plus the 180 ms fade, so the overlay is
        // gone and any request posted after it has run; getLastRequestedPermission returns null
        // when nothing was asked.
        idleUntil(SystemClock.uptimeMillis() + 9000);
        return shadowOf(activity).getLastRequestedPermission();
    }

    private static View overlay(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        // The overlay is the clickable last child; a null result is read as the overlay having
        // been removed.
        return last.isClickable() ? last : null;
    }

    @Test
    public void startBuildsTheBridgeAndLoadsTheApp() throws Exception {
        MainActivity activity = start();
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
        assertNotNull(activity.getAssets().open("public/index.html"));
    }

    @Test
    public void overlayShowsOverTheWebView() {
        ViewGroup overlay = (ViewGroup) overlay(start());
        assertEquals(Color.rgb(250, 249, 255), ((ColorDrawable) overlay.getBackground()).getColor());
        ImageView logo = (ImageView) ((ViewGroup) overlay.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.splash_brand_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pageLoadHidesOverlayAfterDelayAndFadeAndStartsTheChainOnce() {
        MainActivity activity = start();
        // The page finishes at 1000 ms, so removal must come no sooner than 1000 + 120 + 180 =
        // 1300 ms.
        idleUntil(1000);
        activity.getBridge().getWebViewClient().onPageFinished(activity.getBridge().getWebView(), "https://localhost/");
        idleUntil(2000);
        assertNull(overlay(activity));
        assertTrue(removedAt >= 1000 + 120 + 180);
        assertEquals(7201, askedAfterOverlay(activity).requestCode);
    }

    @Test
    public void overlayGoesAfter8000msWithoutPageLoad() {
        MainActivity activity = start();
        idleUntil(9000);
        assertNull(overlay(activity));
        // The first activity is created, and the overlay's timer starts, at 100 ms.
        assertTrue(removedAt >= 100 + 8000 + 180);
    }

    @Test
    public void notificationsThenLocationAreAskedAfterTheOverlay() {
        MainActivity activity = start();
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, askedAfterOverlay(activity).requestedPermissions);
        // A denied notification result (-1) still moves the chain on to the location request.
        activity.onRequestPermissionsResult(7201, new String[0], new int[]{-1});
        PermissionsRequest location = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7202, location.requestCode);
        assertArrayEquals(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"},
                location.requestedPermissions);
    }

    @Test
    public void eachPermissionIsAskedOncePerInstallAndNoneWhileFinishing() {
        // Requests persist across activities within a test: the finishing activity asks nothing,
        // the next one asks 7201, the one after asks 7202, and the last asks nothing.
        MainActivity finishing = start();
        finishing.finish();
        assertNull(askedAfterOverlay(finishing));
        askedAfterOverlay(start());
        assertEquals(7202, askedAfterOverlay(start()).requestCode);
        assertNull(askedAfterOverlay(start()));
    }

    @Test
    public void nothingIsAskedWhenCoarseIsHeld() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS",
                "android.permission.ACCESS_COARSE_LOCATION");
        // With notifications and coarse location both held, no request is made.
        assertNull(askedAfterOverlay(start()));
    }

    @Test
    public void locationResultIsConsumedAndOtherCodesGoToTheBridge() {
        // create() alone is used, and only the result routing is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ResultProbe probe = new ResultProbe();
        activity.getBridge().registerPluginInstance(probe);
        activity.onRequestPermissionsResult(7202, new String[0], new int[0]);
        // The activity consumes 7202 itself, so the probe never sees it; 7203 is passed to the
        // bridge, which hands it to the probe.
        assertEquals(0, probe.handled);
        activity.onRequestPermissionsResult(7203, new String[0], new int[0]);
        assertEquals(7203, probe.handled);
    }
}
