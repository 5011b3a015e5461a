/*
 * Shows a configurable confirm dialog with an optional title, message, cancel and confirm labels,
 * and an optional checkbox. The static newAlert overloads pack the texts into the arguments Bundle
 * and show the fragment at once. onCreateView later unpacks them: it hides the title, message or
 * checkbox when its text is empty, and keeps the layout's default button label when a label is
 * empty. All clicks pass through one onClick that reports to the optional AlertListener.
 */
package com.evrotro.app.widgets.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.koofy.evrotro.R;

/**
 * This class is alert dialog
 */
public class AlertDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * The view fields are null until onCreateView assigns them.
     */
    protected Button cancelButton;
    protected Button confirmButton;
    protected TextView titleView;
    protected TextView contentView;
    protected ImageView iconView;
    protected CheckBox checkBox;

    /**
     * Held only in this instance and not in the arguments, so a fragment the system recreates has
     * no listener until setListener is called again.
     */
    protected AlertListener listener;

    /**
     * Title and cancel text are empty here, so the title is hidden. The cancel button stays
     * visible with its layout label, because empty labels are never hidden.
     */
    public static AlertDialogFragment newAlert(FragmentManager manager, String content, String confirmText) {
        return newAlert(manager, "", content, "", confirmText);
    }

    public static AlertDialogFragment newAlert(FragmentManager manager, String title, String content, String cancelText,
                                               String confirmText) {
        return newAlert(manager, title, content, cancelText, confirmText, "", false);
    }

    /**
     * An empty checkText hides the checkbox, and then checked has no effect.
     */
    public static AlertDialogFragment newAlert(FragmentManager manager, String title, String content, String cancelText,
                                               String confirmText, String checkText, boolean checked) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_TITLE", title);
        bundle.putString("EXTRA_CONTENT", content);
        bundle.putString("EXTRA_CANCEL", cancelText);
        bundle.putString("EXTRA_CONFIRM", confirmText);
        bundle.putString("EXTRA_CHECK", checkText);
        bundle.putBoolean("EXTRA_CHECKED", checked);

        alertDialogFragment.setArguments(bundle);
        // show commits asynchronously with an empty tag, so the view does not exist yet on return.
        // Calling setListener on the returned instance is still in time for any click.
        alertDialogFragment.show(manager, "");

        return alertDialogFragment;
    }

    /**
     * Has no title and no cancel label, but it does show the checkbox.
     */
    public static AlertDialogFragment newAlert(FragmentManager manager, String content, String confirmText,
                                               String checkText, boolean checked) {
        return newAlert(manager, "", content, "", confirmText, checkText, checked);
    }

    /**
     * onConfirm receives the checkbox's current state even when the checkbox is hidden.
     * onCheckChanged fires on each checkbox tap.
     */
    public interface AlertListener {
        void onCancel(AlertDialogFragment dialog);

        void onConfirm(AlertDialogFragment dialog, boolean checked);

        void onCheckChanged(AlertDialogFragment dialog, boolean checked);
    }

    public void setListener(AlertListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Every click notifies the listener if set; a button click then dismisses the dialog, a
        // checkbox tap leaves it open.
        if (v == cancelButton) {
            if (listener != null) listener.onCancel(this);
        } else if (v == confirmButton) {
            if (listener != null) listener.onConfirm(this, checkBox.isChecked());
        } else if (v == checkBox) {
            if (listener != null) listener.onCheckChanged(this, checkBox.isChecked());
        }
        if (v != checkBox) dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_Transparent_NoTitle);
        // Back closes the dialog without calling the listener, since only onClick reports.
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_alert, container, false);
        cancelButton = (Button) rootView.findViewById(R.id.btnCancel);
        confirmButton = (Button) rootView.findViewById(R.id.btnConfirm);
        titleView = (TextView) rootView.findViewById(R.id.tvDialogTitle);
        contentView = (TextView) rootView.findViewById(R.id.tvDialogContent);
        iconView = (ImageView) rootView.findViewById(R.id.ivDialogIcon);
        checkBox = (CheckBox) rootView.findViewById(R.id.cbCheckBox);

        // All three views share the one onClick, which tells them apart by reference.
        checkBox.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Arguments are expected to come from newAlert; a fragment built without them has a null
        // bundle here.
        Bundle bundle = getArguments();
        String title = bundle.getString("EXTRA_TITLE");
        String content = bundle.getString("EXTRA_CONTENT");
        String cancelText = bundle.getString("EXTRA_CANCEL");
        String confirmText = bundle.getString("EXTRA_CONFIRM");
        String checkText = bundle.getString("EXTRA_CHECK");
        // getBoolean returns false when the key is missing.
        Boolean checked = bundle.getBoolean("EXTRA_CHECKED");

        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }

        // An empty label keeps the layout's button text rather than hiding the button.
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }

        if (TextUtils.isEmpty(checkText)) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkText);
            // The initial checked state is applied only when the checkbox is shown.
            checkBox.setChecked(checked);
        }

        return rootView;
    }
}
