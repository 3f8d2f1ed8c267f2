/*
 * Runs a full-screen, landscape WebView that loads a bundled HTML page from the app's assets and
 * gives its script a bridge object named lq_api. onCreate fixes the orientation, keeps the screen
 * on, sends the back button to an exit-confirmation dialog, and then sets up and loads the
 * WebView. The single webView field is shared with the lifecycle overrides. Script alert, confirm
 * and prompt calls are shown as custom dialogs that take 60% of the screen width in landscape and
 * 80% otherwise. Through the bridge, page script can close the app, read and write the clipboard,
 * and save, read, test for and delete UTF-8 text files under the app's private files directory.
 */
package com.galnolor.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned only in 加载web窗口, which onCreate calls. onPause and onResume use it without a null
     * check, so they depend on onCreate having finished.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The callback is created enabled and tied to this activity's lifecycle, so every back
        // press opens the exit dialog. The activity is not finished and the WebView does not go
        // back in its history.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                退出事件();
            }
        });
        // Must run after setContentView, because 加载web窗口 looks up R.id.webView in the inflated
        // layout.
        加载web窗口();
    }

    // =========================
    // 全屏/沉浸式（隐藏系统UI）
    // =========================
    private void 隐藏系统UI() {
        View decorView = getWindow().getDecorView();
        // The LAYOUT_* flags lay content out as if the bars were already hidden, so the page does
        // not shift when they hide. With IMMERSIVE_STICKY, a swipe shows the bars only for a
        // moment before they hide again.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied again on each focus gain, which hides the bars once more after a dialog or
        // another window has taken focus and then returned it.
        if (hasFocus) {
            隐藏系统UI();
        }
    }

    // =========================
    // WebView 初始化
    // =========================
    private void 加载web窗口() {
        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is required both by the page and by the lq_api bridge. The following
        // file-access settings let the file: asset page load other file: resources.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        // LOAD_NO_CACHE makes each load read from the source rather than from the WebView cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // A fixed 100% text zoom keeps the page layout from following the system font-size
        // setting.
        webSettings.setTextZoom(100);
        webSettings.setSupportZoom(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        // The chrome client is installed before loadUrl, so dialogs raised by the first page are
        // handled here too.
        处理JS弹框(webView);
        webView.requestFocus();
        // Registered before the page loads, so script can call window.lq_api. Only methods marked
        // @JavascriptInterface are reachable, and the WebView runs them on a background thread,
        // not the UI thread.
        webView.addJavascriptInterface(new WebAppInterface(this), "lq_api");
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/index.html");
    }

    // =========================
    // 工具：关闭输入法
    // =========================
    private void 关闭输入法(WebView webView) {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for the window the given WebView is attached to. A flags value of
        // 0 adds no conditions.
        imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    // =========================
    // JS 弹框（alert/confirm/prompt）
    // =========================
    private void 处理JS弹框(final WebView webView) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsResult) {
                Dialog dialog = new Dialog(MainActivity.this);
                dialog.setContentView(R.layout.alert_ui);
                TextView textView = dialog.findViewById(R.id.tv_alert_msg);
                textView.setText(message);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(R.drawable.tc_css);
                    WindowManager.LayoutParams params = window.getAttributes();
                    int orientation = getResources().getConfiguration().orientation;
                    // Example: a landscape screen 2400 px wide gives (int)(2400 × 0.6) = 1440 px.
                    // A portrait screen 1080 px wide gives 864 px. The cast truncates any
                    // fraction.
                    float widthScale = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0.6f : 0.8f;
                    params.width = (int) (getResources().getDisplayMetrics().widthPixels * widthScale);
                    params.gravity = Gravity.CENTER;
                    params.dimAmount = 0.55f; // 0 全透明 ~ 1 全黑
                    window.setAttributes(params);
                }
                dialog.setCancelable(true);
                dialog.setOnCancelListener(dialog1 -> jsResult.cancel());
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsResult) {
                Dialog dialog = new Dialog(MainActivity.this);
                dialog.setContentView(R.layout.confirm_ui);
                TextView messageTextView = dialog.findViewById(R.id.tv_confirm_msg);
                Button cancelButton = dialog.findViewById(R.id.btn_confirm_cancel);
                Button okButton = dialog.findViewById(R.id.btn_confirm_ok);
                messageTextView.setText(message);

                // 居中 + 背景 + 外围压暗（按方向调整宽度）
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(R.drawable.tc_css);
                    WindowManager.LayoutParams params = window.getAttributes();
                    int orientation = getResources().getConfiguration().orientation;
                    float widthScale = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0.6f : 0.8f;
                    params.width = (int) (getResources().getDisplayMetrics().widthPixels * widthScale);
                    params.gravity = Gravity.CENTER;
                    params.dimAmount = 0.55f;
                    window.setAttributes(params);
                }

                okButton.setOnClickListener(v -> {
                    jsResult.confirm();
                    dialog.dismiss();
                });
                cancelButton.setOnClickListener(v -> {
                    jsResult.cancel();
                    dialog.dismiss();
                });

                dialog.setCancelable(false);
                dialog.setOnCancelListener(dialog1 -> jsResult.cancel());
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult jsPromptResult) {
                Dialog dialog = new Dialog(MainActivity.this);
                dialog.setContentView(R.layout.prompt_ui);
                TextView tvPromptMessage = dialog.findViewById(R.id.tv_prompt_msg);
                EditText etPromptInput = dialog.findViewById(R.id.et_prompt_input);
                Button btnPromptOK = dialog.findViewById(R.id.btn_prompt_ok);

                if (message != null && message.length() > 0) {
                    tvPromptMessage.setText(message);
                    tvPromptMessage.setVisibility(View.VISIBLE);
                } else {
                    tvPromptMessage.setVisibility(View.GONE);
                }

                etPromptInput.setText(defaultValue);

                // 居中 + 背景 + 外围压暗（按方向调整宽度）
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawableResource(R.drawable.tc_css);
                    WindowManager.LayoutParams params = window.getAttributes();
                    int orientation = getResources().getConfiguration().orientation;
                    float widthScale = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0.6f : 0.8f;
                    params.width = (int) (getResources().getDisplayMetrics().widthPixels * widthScale);
                    params.gravity = Gravity.CENTER;
                    params.dimAmount = 0.55f;
                    window.setAttributes(params);
                }

                btnPromptOK.setOnClickListener(v -> {
                    // Hiding the keyboard before confirming keeps it from staying on screen after
                    // the dialog closes.
                    关闭输入法(view);
                    String value = etPromptInput.getText().toString();
                    jsPromptResult.confirm(value);
                    dialog.dismiss();
                });
                dialog.setCancelable(false);
                dialog.show();
                return true;
            }
        });
    }

    // =========================
    // 退出确认弹框
    // =========================
    private void 退出事件() {
        // The dialog is cancelable, so back or an outside touch just closes it and leaves the app
        // running. Only OK ends the app.
        Dialog dialog = new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.tcqrk_ui);

        // 居中 + 背景 + 外围压暗（按方向调整宽度）
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.drawable.tc_css);

            WindowManager.LayoutParams params = window.getAttributes();
            int orientation = getResources().getConfiguration().orientation;
            float widthScale = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 0.6f : 0.8f;
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * widthScale);
            params.gravity = Gravity.CENTER;
            params.dimAmount = 0.55f;
            window.setAttributes(params);
        }

        Button btnCancel = dialog.findViewById(R.id.btn_cancel);
        Button btnOK = dialog.findViewById(R.id.btn_ok);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnOK.setOnClickListener(v -> {
            // The dialog is dismissed before the activity finishes, so its window is removed
            // before teardown. finishAffinity closes this activity and any activities below it in
            // the task that share its affinity.
            dialog.dismiss();
            finishAffinity();
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    // =========================
    // WebView 生命周期
    // =========================
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's extra processing while the activity is in the background. onResume
        // restores it.
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // A blank page is loaded first to stop the running content. Child views are then
            // removed before destroy. After destroy, the WebView must not be used again.
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    // =========================
    // JS 接口
    // =========================
    public class WebAppInterface {
        /**
         * Holds the application context, which is used for clipboard and files-directory lookups.
         * 关闭应用 still reaches the activity through the inner-class reference.
         */
        private final Context mAppContext;

        public WebAppInterface(Context c) {
            this.mAppContext = c.getApplicationContext();
        }

        @JavascriptInterface
        public void 关闭应用() {
            // Closes the app right away, with no confirmation dialog, unlike the back button.
            finishAffinity();
        }

        @JavascriptInterface
        public String 读取剪贴板() {
            ClipboardManager clipboard = (ClipboardManager)
                    mAppContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData primaryClip = clipboard.getPrimaryClip();
            if (primaryClip != null && primaryClip.getItemCount() > 0) {
                CharSequence text = primaryClip.getItemAt(0).getText();
                return text != null ? text.toString() : "";
            }
            return "";
        }

        @JavascriptInterface
        public void 写入剪贴板(String data) {
            ClipboardManager clipboard = (ClipboardManager)
                    mAppContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is created with a null label and holds the string exactly as passed. It
            // replaces whatever clip was there before.
            ClipData clip = ClipData.newPlainText(null, data);
            clipboard.setPrimaryClip(clip);
        }

        @JavascriptInterface
        public boolean 保存文档(String docName, String data) {
            if (docName == null || docName.isEmpty()) {
                return false;
            }
            if (docName.contains("..")) {
                return false;
            }
            File filesDir = mAppContext.getFilesDir();
            File file = new File(filesDir, docName);

            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                byte[] byteArray = data.getBytes(StandardCharsets.UTF_8);
                fileOutputStream.write(byteArray);
                fileOutputStream.flush();
                fileOutputStream.close();
                return true;
            } catch (Exception e) {
                Log.e("MainActivity", "操作发生异常", e);
            }
            return false;
        }

        @JavascriptInterface
        public String 读取文档(String docName) {
            if (docName == null || docName.isEmpty()) {
                return "";
            }
            if (docName.contains("..")) {
                return "";
            }
            File filesDir = mAppContext.getFilesDir();
            File file = new File(filesDir, docName);
            if (!file.exists()) {
                return "";
            }
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(fileInputStream, StandardCharsets.UTF_8));
                StringBuilder stringBuilder = new StringBuilder();
                int c;
                while ((c = reader.read()) != -1) {
                    stringBuilder.append((char) c);
                }
                reader.close();
                fileInputStream.close();
                return stringBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @JavascriptInterface
        public boolean b文档(String docName) {
            if (docName == null || docName.isEmpty()) {
                return false;
            }
            if (docName.contains("..")) {
                return false;
            }
            File filesDir = mAppContext.getFilesDir();
            File file = new File(filesDir, docName);
            return file.exists();
        }

        @JavascriptInterface
        public boolean 删除文档(String docName) {
            if (docName == null || docName.isEmpty()) {
                return false;
            }
            if (docName.contains("..")) {
                return false;
            }
            File filesDir = mAppContext.getFilesDir();
            File file = new File(filesDir, docName);
            if (!file.exists()) {
                return false;
            }
            return file.delete();
        }
    }
}
