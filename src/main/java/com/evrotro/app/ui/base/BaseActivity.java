/*
 * Base for the app's activities. onCreate runs four abstract setup hooks in a fixed order and
 * installs a crash reporter that writes stack traces to a diagnostics folder before handing the
 * crash on. The class also gives subclasses a single loading dialog, a single replaceable toast, a
 * double-press exit check, and two file paths that survive activity recreation through saved
 * instance state.
 */
package com.evrotro.app.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.koofy.evrotro.R;
import com.evrotro.app.storage.AppPaths;
import com.evrotro.app.util.DateFormatter;
import com.evrotro.app.modules.firmware.update.AppMode;
import com.evrotro.app.widgets.dialog.LoadingDialogFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;
    protected Toast toast;
    protected Toast exitToast;
    /**
     * Set by the first exit press and cleared by a delayed task 2500 ms later.
     */
    protected Boolean exitPending = false;
    protected LoadingDialogFragment loadingDialog;

    protected final String imageFilePathKey = "EXTRA_IMAGE_FILE_PATH";
    protected final String targetFilePathKey = "EXTRA_TARGET_FILE_PATH";
    protected String imageFilePath;
    protected String targetFilePath;
    protected final Integer imageRequestCode = 7001;
    protected final Integer targetRequestCode = 7002;
    protected final Integer thirdRequestCode = 7003;
    protected final String imageMimeType = "image/*";

    protected abstract void initViews(Bundle savedInstanceState);

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void setupListeners(Bundle savedInstanceState);

    protected abstract void afterCreate(Bundle savedInstanceState);

    protected void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        View v = getCurrentFocus();
        if (v != null)
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public Boolean isLoading() {
        // Loading state is simply whether a dialog reference is held; hideLoading clears it.
        return loadingDialog != null;
    }

    public void showLoading() {
        // The current dialog is hidden first, so at most one loading dialog is shown and tracked.
        hideLoading();
        loadingDialog = LoadingDialogFragment.newLoading();
        loadingDialog.show(getSupportFragmentManager(), "");
    }

    public void showLoading(String msg) {
        hideLoading();
        loadingDialog = LoadingDialogFragment.newLoading(false, true, msg);
        loadingDialog.show(getSupportFragmentManager(), "");
    }

    public void dismissLoading(String msg) {
        if (loadingDialog != null) {
            // Only replaces the dialog's text; the dialog stays shown and the reference is kept.
            loadingDialog.setContent(msg);
        }
    }

    public void hideLoading() {
        try {
            if (loadingDialog != null) {
                // dismissAllowingStateLoss lets this run after onSaveInstanceState without
                // throwing; any other exception is printed and the reference may stay set.
                loadingDialog.dismissAllowingStateLoss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleExitPress() {
        // A second press within 2500 ms finishes the activity. For example, a press at 0 s shows
        // the hint, a press at 1.5 s finishes, and a press at 3 s only shows the hint again.
        if (exitPending) {
            exitToast.cancel();
            finish();
        } else {
            exitPending = true;
            exitToast = Toast.makeText(this, getString(R.string.exit_app_hint),
                    Toast.LENGTH_SHORT);
            exitToast.show();
            Handler handler = new Handler();
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    BaseActivity.this.exitPending = false;
                }
            };
            handler.postDelayed(action, 2500);
        }
    }

    public void showToastRes(int resId) {
        showToastRes(resId, Toast.LENGTH_SHORT);
    }

    public void showToastRes(int resId, int duration) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(BaseActivity.this, resId, duration);
        toast.show();
    }

    public void showToast(CharSequence msg) {
        showToastWithDuration(msg, Toast.LENGTH_SHORT);
    }

    public void showToastWithDuration(CharSequence msg, int duration) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(BaseActivity.this, msg, duration);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // Back always finishes the activity after hiding the keyboard; the double-press check runs
        // only where a subclass calls handleExitPress.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed on every activity creation; each new reporter takes the place of the previous
        // one and hands on to the handler that was there before the first.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        this.context = this;
        // Hooks run in this order: views first, then data, then listeners, then afterCreate. Each
        // step can therefore rely on the ones before it.
        initViews(savedInstanceState);
        initData(savedInstanceState);
        setupListeners(savedInstanceState);
        afterCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the two paths stored by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            imageFilePath = savedInstanceState.getString(imageFilePathKey);
            targetFilePath = savedInstanceState.getString(targetFilePathKey);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(imageFilePathKey, imageFilePath);
        outState.putString(targetFilePathKey, targetFilePath);
    }

    public class CrashReporter implements Thread.UncaughtExceptionHandler {
        private Activity activity = null;
        private Thread.UncaughtExceptionHandler defaultHandler = null;

        public CrashReporter(Activity context) {
            // If the current handler is already a CrashReporter, its saved handler is taken
            // instead, so the chain stays one level deep however many activities are created.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (defaultHandler instanceof CrashReporter)
                defaultHandler = ((CrashReporter) defaultHandler).defaultHandler;
            activity = context;
        }

        protected void saveCrashLog(byte[] crash) {
            try {
                String logPath = AppPaths.evrotroDiag;
                // A value of 1 sends crash logs to the alternate diagnostics folder.
                if (AppMode.isHxBuild() == 1) {
                    logPath = AppPaths.hxwheelDiag;
                }

                File output = new File(logPath);
                if (!output.exists())
                    output.mkdirs();

                String timeStr = DateFormatter.formatTime(System.currentTimeMillis(),
                        "yyyy-MM-dd HH:mm:ss");
                String fileName = "stack_trace(" + timeStr + ").txt";

                // Colons from the time part are replaced for a file-system-safe name, e.g.
                // 12:30:05 becomes 12_30_05.
                fileName = fileName.replace(":", "_");
                output = new File(logPath, fileName);
                FileOutputStream of = new FileOutputStream(output);
                BufferedWriter bw = null;
                OutputStreamWriter writer = null;
                writer = new OutputStreamWriter(of, "utf-8");
                bw = new BufferedWriter(writer);
                bw.write(new String(crash));
                bw.flush();
                bw.close();
            } catch (IOException ex) {
                // Write failures are only printed, so a failed log never stops the crash from
                // reaching the saved handler.
                ex.printStackTrace();
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            StackTraceElement stack[] = ex.getStackTrace();

            // Report layout: the exception and its frames, then a Cause section with the direct
            // cause and its frames, left empty when there is no cause.
            String errMsg = ex.toString() + "\n\n";
            errMsg += "--------- Stack trace ---------\n\n";
            for (int i = 0; i < stack.length; i++) {
                errMsg += "    " + stack[i].toString() + "\n";
            }
            errMsg += "-------------------------------\n\n";

            errMsg += "--------- Cause ---------\n\n";
            Throwable cause = ex.getCause();
            if (cause != null) {
                errMsg += cause.toString() + "\n\n";
                stack = cause.getStackTrace();
                for (int i = 0; i < stack.length; i++) {
                    errMsg += "    " + stack[i].toString() + "\n";
                }
            }
            errMsg += "-------------------------------\n\n";

            saveCrashLog(errMsg.getBytes());
            // After the log is saved, the crash goes to the handler that was in place before any
            // reporter, so the platform's usual crash handling still runs.
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
