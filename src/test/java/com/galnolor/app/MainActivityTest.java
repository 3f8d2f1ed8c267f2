/*
 * Exercises MainActivity under Robolectric. Before each test, a fully set-up activity is built,
 * and its WebView shadow and the object registered as "lq_api" are captured. Tests then drive it
 * through the back dispatcher, the WebView's WebChromeClient callbacks, the bridge methods or
 * lifecycle calls. They check the window flags, dialogs, JavaScript results, clipboard and files
 * that result. Dialogs are always taken from ShadowDialog.getLatestDialog, so each check reads the
 * dialog opened most recently.
 */
package com.galnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView webView;
    /**
     * Cast from whatever is registered under "lq_api"; it stays null if nothing is, which the
     * first test asserts against.
     */
    private MainActivity.WebAppInterface api;

    @Before
    public void start() {
        // setup() runs create, start, postCreate, resume and visible in order, so every test
        // begins with a resumed, visible activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        api = (MainActivity.WebAppInterface) webView.getJavascriptInterface("lq_api");
    }

    private WebChromeClient chrome() {
        return webView.getWebChromeClient();
    }

    /**
     * The receiver ignores the outcome; because JsPromptResult extends JsResult, one helper serves
     * alert, confirm and prompt, and the shadow still records cancel.
     */
    private JsPromptResult result() {
        return new JsPromptResult(done -> { });
    }

    /**
     * Fails the test if the most recent dialog is not showing, so callers can use the returned
     * dialog without checking.
     */
    private Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void startLoadsThePageFullScreenWithTheBridge() throws Exception {
        controller.windowFocusChanged(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Only the three immersive bits are masked out, so other visibility bits the activity may
        // set do not break the equality.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
        assertNotNull(api);
        // open throws IOException if the asset is missing, failing the test rather than returning
        // null.
        assertNotNull(activity.getAssets().open("index.html"));
    }

    @Test
    public void backOpensExitDialogWhoseCancelStaysAndOkFinishes() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog dialog = shown();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The first dialog was dismissed by cancel, so this press must open a fresh dialog for
        // shown() to find.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shown().findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertShowsMessageAndCancelCancelsResult() {
        JsPromptResult result = result();
        assertTrue(chrome().onJsAlert(null, "", "你好", result));
        Dialog dialog = shown();
        assertEquals("你好", ((TextView) dialog.findViewById(R.id.tv_alert_msg)).getText().toString());
        // Dialog.cancel posts its cancel callback to the main looper; idling the looper runs it
        // before the result is checked.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void confirmButtonsAnswerAndClose() {
        JsResult yes = result();
        chrome().onJsConfirm(null, "", "继续？", yes);
        Dialog dialog = shown();
        assertEquals("继续？", ((TextView) dialog.findViewById(R.id.tv_confirm_msg)).getText().toString());
        dialog.findViewById(R.id.btn_confirm_ok).performClick();
        // Pressing OK confirms, so getResult() turns true; the cancel path below is seen through
        // the shadow instead.
        assertTrue(yes.getResult());
        assertFalse(dialog.isShowing());

        JsResult no = result();
        chrome().onJsConfirm(null, "", "继续？", no);
        dialog = shown();
        dialog.findViewById(R.id.btn_confirm_cancel).performClick();
        assertTrue(shadowOf(no).wasCancelled());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promptReturnsTypedTextAndHidesEmptyMessage() {
        JsPromptResult result = result();
        // A real WebView is passed here, while the second call passes null, so both argument cases
        // are covered.
        chrome().onJsPrompt((WebView) activity.findViewById(R.id.webView), "", "名字", "默认", result);
        Dialog dialog = shown();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_prompt_msg).getVisibility());
        EditText input = dialog.findViewById(R.id.et_prompt_input);
        assertEquals("默认", input.getText().toString());
        input.setText("小明");
        dialog.findViewById(R.id.btn_prompt_ok).performClick();
        assertEquals("小明", result.getStringResult());
        assertFalse(dialog.isShowing());

        // An empty message must hide the message view entirely rather than show a blank line.
        chrome().onJsPrompt(null, "", "", "", result());
        assertEquals(View.GONE, shown().findViewById(R.id.tv_prompt_msg).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void dialogTakesSixtyPercentInLandscape() {
        chrome().onJsAlert(null, "", "x", result());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The expected width truncates like the cast does: a 480-pixel-wide display gives 288.
        assertEquals((int) (width * 0.6f), shown().getWindow().getAttributes().width);
    }

    @Test
    @Config(qualifiers = "port")
    public void dialogTakesEightyPercentInPortrait() {
        // Here the exit dialog is measured; the landscape test measures the alert dialog. At 480
        // pixels the expected width is 384.
        activity.getOnBackPressedDispatcher().onBackPressed();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals((int) (width * 0.8f), shown().getWindow().getAttributes().width);
    }

    @Test
    public void closeAppFinishes() {
        api.关闭应用();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clipboardWriteThenRead() {
        // An empty clipboard reads back as an empty string, not null.
        assertEquals("", api.读取剪贴板());
        api.写入剪贴板("复制的字");
        assertEquals("复制的字", api.读取剪贴板());
    }

    @Test
    public void documentsSaveReadExistDelete() {
        // Mixing \n and \r\n shows that line endings survive the save and read round trip
        // unchanged.
        String text = "一\n二\r\n三";
        assertTrue(api.保存文档("记录/a.txt", text));
        assertTrue(api.b文档("记录/a.txt"));
        assertEquals(text, api.读取文档("记录/a.txt"));
        assertTrue(api.删除文档("记录/a.txt"));
        assertFalse(api.b文档("记录/a.txt"));
        // Reading a deleted document gives an empty string, and a second delete reports false.
        assertEquals("", api.读取文档("记录/a.txt"));
        assertFalse(api.删除文档("记录/a.txt"));
    }

    @Test
    public void documentNamesEmptyOrWithDotDotAreRefused() {
        // Empty, null and parent-relative names each get the failure value from every document
        // method.
        for (String name : new String[] {"", null, "../a.txt"}) {
            assertFalse(api.保存文档(name, "x"));
            assertEquals("", api.读取文档(name));
            assertFalse(api.b文档(name));
            assertFalse(api.删除文档(name));
        }
        // Confirms the "../a.txt" name did not create a file beside the files directory.
        assertFalse(new java.io.File(activity.getFilesDir().getParentFile(), "a.txt").exists());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        controller.pause();
        assertTrue(webView.wasOnPauseCalled());
        controller.resume();
        assertTrue(webView.wasOnResumeCalled());
        // Destroying is expected to load about:blank into the WebView before it is destroyed.
        controller.pause().stop().destroy();
        assertEquals("about:blank", webView.getLastLoadedUrl());
        assertTrue(webView.wasDestroyCalled());
    }
}
