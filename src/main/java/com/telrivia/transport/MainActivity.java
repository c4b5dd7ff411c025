/*
 * MainActivity hosts the Capacitor bridge and covers its content with a native launch overlay
 * until the first page load, or 8 seconds at most. It then fades the overlay out and starts a
 * chain of startup permission prompts. On Android 13 and later, notifications are asked for first,
 * and location follows from the result callback. Each prompt is shown at most once, tracked by
 * flags in the activity's preferences, while the launchOverlay field makes sure the hide step runs
 * once.
 */
package com.telrivia.transport;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    /**
     * These request codes let onRequestPermissionsResult tell the startup prompts apart from other
     * requests, which fall through to super.
     */
    private static final int STARTUP_NOTIFICATIONS = 7201;
    private static final int STARTUP_LOCATION = 7202;
    /**
     * This field is non-null only while the overlay is shown and not yet hidden.
     */
    private View launchOverlay;

    private void requestStartupPermissions() {
        // The hide step runs from delayed callbacks that can fire after the activity is finishing,
        // so no prompt is started then.
        if (!isFinishing() && !isDestroyed()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The flag is written before asking, so a denial is never re-prompted on later
                // launches. When this is skipped, the chain goes straight to location.
                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED && !getPreferences(MODE_PRIVATE).getBoolean("startup_notifications_v1", false)) {
                    getPreferences(MODE_PRIVATE).edit().putBoolean("startup_notifications_v1", true).apply();
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, STARTUP_NOTIFICATIONS);
                    // Location waits for the notification result, and the callback for
                    // STARTUP_NOTIFICATIONS resumes the chain.
                    return;
                }
            }
            requestStartupLocation();
        }
    }

    private void requestStartupLocation() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Only coarse location is checked, so once it is granted there is no prompt even if fine
        // location is still denied.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (getPreferences(MODE_PRIVATE).getBoolean("startup_location_v1", false)) {
            return;
        }
        getPreferences(MODE_PRIVATE).edit().putBoolean("startup_location_v1", true).apply();
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, STARTUP_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == STARTUP_NOTIFICATIONS) {
            requestStartupLocation();
            return;
        }
        if (requestCode == STARTUP_LOCATION) {
            // The location result is consumed here and not passed on to super.
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLaunchOverlay();
        // Without a bridge no page-load listener is added, and the 8-second timeout is the only
        // way the overlay hides.
        if (bridge != null) {
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView view) {
                    // Later page loads call hideLaunchOverlay too, but it returns early because
                    // the field is already null.
                    view.postDelayed(() -> hideLaunchOverlay(), 120);
                }
            });
        }
    }

    private void showLaunchOverlay() {
        android.widget.FrameLayout content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }

        android.widget.FrameLayout overlay = new android.widget.FrameLayout(this);
        // A clickable overlay takes the touches, so the content beneath can't be tapped while it
        // shows.
        overlay.setClickable(true);
        overlay.setBackgroundColor(Color.rgb(250, 249, 255));

        android.widget.LinearLayout column = new android.widget.LinearLayout(this);
        column.setOrientation(android.widget.LinearLayout.VERTICAL);
        column.setGravity(android.view.Gravity.CENTER);

        android.widget.ImageView logo = new android.widget.ImageView(this);
        logo.setImageResource(R.drawable.splash_brand_logo);
        logo.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
        column.addView(logo, new android.widget.LinearLayout.LayoutParams(dp(270), dp(270)));

        android.widget.TextView title = new android.widget.TextView(this);
        title.setText("رحلتك تبدأ من هنا");
        title.setTextColor(Color.rgb(77, 34, 199));
        title.setTextSize(22);
        title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        title.setGravity(android.view.Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams titleParams = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(12);
        column.addView(title, titleParams);

        overlay.addView(column, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));

        // The overlay is added last to android.R.id.content at full size, so it draws above the
        // existing content.
        content.addView(overlay, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        launchOverlay = overlay;
        // This is a fallback, so the overlay still goes away if onPageLoaded never fires.
        overlay.postDelayed(this::hideLaunchOverlay, 8000);
    }

    private void hideLaunchOverlay() {
        if (launchOverlay == null) {
            return;
        }
        View overlay = launchOverlay;
        // The field is cleared before the fade, so a second call (for example the timeout after a
        // page load) does nothing and the permission chain starts once.
        launchOverlay = null;
        overlay.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction(() -> {
                    if (overlay.getParent() instanceof android.view.ViewGroup) {
                        ((android.view.ViewGroup) overlay.getParent()).removeView(overlay);
                    }
                    // Permission dialogs start only after the overlay is removed.
                    requestStartupPermissions();
                })
                .start();
    }

    private int dp(int value) {
        // For example, with a density of 2.75, dp(270) is round(742.5) = 743 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
