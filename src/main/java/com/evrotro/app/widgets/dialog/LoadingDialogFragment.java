/*
 * Shows a non-cancelable loading dialog with an optional message and custom back-key handling.
 * newLoading stores the theme, message and two back-key flags in the arguments, and onCreate reads
 * them back and sets the style. onCreateView fills in the message, and onStart registers this
 * fragment as the dialog's key listener so onKey decides what back does. newLoading does not show
 * the dialog, so the caller must.
 */
package com.evrotro.app.widgets.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koofy.evrotro.R;

public class LoadingDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {
    /**
     * backDialog makes back close the dialog, and backActivity also passes back to the activity.
     * onCreate overwrites both defaults from the arguments.
     */
    protected boolean backActivity = false;
    protected boolean backDialog = true;
    /**
     * The initial message, which setContent later uses as a prefix.
     */
    protected String content;

    private TextView contentView;

    /**
     * Uses the dimmed theme and no message; back closes only the dialog.
     */
    public static LoadingDialogFragment newLoading() {
        return LoadingDialogFragment.newLoading(R.style.AppTheme_Dialog_Transparent_NoTitle_Dim, true, false, "");
    }

    public static LoadingDialogFragment newLoading(int theme, boolean backDialog, boolean backActivity, String content) {
        LoadingDialogFragment loadingDialogFragment = new LoadingDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_THEME", theme);
        bundle.putBoolean("EXTRA_BACK_DIALOG", backDialog);
        bundle.putBoolean("EXTRA_BACK_ACTIVITY", backActivity);
        bundle.putString("EXTRA_CONTENT", content);
        loadingDialogFragment.setArguments(bundle);

        return loadingDialogFragment;
    }

    /**
     * Same as the full overload, but with the non-dimmed theme.
     */
    public static LoadingDialogFragment newLoading(boolean backDialog, boolean backActivity, String content) {
        return newLoading(R.style.AppTheme_Dialog_Transparent_NoTitle, backDialog, backActivity, content);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        int theme = bundle.getInt("EXTRA_THEME");
        setStyle(DialogFragment.STYLE_NORMAL, theme);
        // Not cancelable, so the dialog does not dismiss itself on back; back handling is left to
        // onKey.
        setCancelable(false);

        content = bundle.getString("EXTRA_CONTENT");
        backDialog = bundle.getBoolean("EXTRA_BACK_DIALOG");
        backActivity = bundle.getBoolean("EXTRA_BACK_ACTIVITY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_loading, container, false);
        contentView = (TextView) rootView.findViewById(R.id.tvShowContent);
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }

        return rootView;
    }

    /**
     * Appends data to the initial content, not to earlier setContent text. With content "Loading "
     * and data "42%" it shows "Loading 42%", and each call replaces the previous suffix. Calls
     * made before onCreateView do nothing.
     */
    public void setContent(String data) {
        if (contentView != null) {
            // A null initial content counts as empty.
            contentView.setText((this.content == null ? "" : this.content) + data);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every back event is consumed. With both flags false, back is swallowed and the dialog
        // stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backDialog) {
                dismissAllowingStateLoss();
            }
            if (backActivity) {
                dismissAllowingStateLoss();
                // Passes the back press to the host activity after closing the dialog.
                getActivity().onBackPressed();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists by onStart, so the key listener is attached on each start.
        if (getDialog() != null) {
            getDialog().setOnKeyListener(this);
        }
    }
}
