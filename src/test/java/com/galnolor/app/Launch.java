/*
 * Starts MainActivity through create, start, resume and visible, gives it window focus, then
 * prints the URL its WebView last loaded, whether an object is registered under "lq_api", and the
 * requested orientation.
 */
package com.galnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher would and prints what it shows. Not part of the plain test run. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        // Focus is delivered after the activity is visible, so any work the activity does on
        // gaining focus has run before its state is read.
        controller.windowFocusChanged(true);
        MainActivity activity = controller.get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        System.out.println("loaded: " + webView.getLastLoadedUrl());
        System.out.println("bridge lq_api registered: " + (webView.getJavascriptInterface("lq_api") != null));
        // Prints the word "landscape" only for the landscape constant; any other request is
        // printed as its raw int value.
        System.out.println("orientation: " + (activity.getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : activity.getRequestedOrientation()));
    }
}
