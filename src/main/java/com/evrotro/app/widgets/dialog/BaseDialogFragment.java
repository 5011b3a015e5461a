package com.evrotro.app.widgets.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Common base of the app's support-library dialogs.
 */
public class BaseDialogFragment extends DialogFragment {
}
