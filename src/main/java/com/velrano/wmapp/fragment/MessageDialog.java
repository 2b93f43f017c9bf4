/*
 * Builds an alert dialog whose title and message come from its arguments and whose buttons depend
 * on the tag it was shown with. newInstance packs the two strings into a Bundle and onCreateDialog
 * reads them back, so the dialog is meant to be created through newInstance. With the chooser tag,
 * OK opens a store listing and a Cancel button is added; with the announcement tag, OK just
 * dismisses it.
 */
package com.velrano.wmapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.velrano.wmapp.R;

public class MessageDialog extends DialogFragment {
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";

    /**
     * Passed as the tag when showing the dialog and compared with getTag to choose the buttons and
     * what OK does.
     */
    public static final String CHOOSER_DIALOG_TAG = "1";
    public static final String ANNOUNCEMENT_DIALOG_TAG = "2";

    /**
     * The framework recreates fragments through this empty public constructor, which is why the
     * title and message travel in the arguments.
     */
    public MessageDialog() {

    }

    public static MessageDialog newInstance(String pTitle, String pMessage) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle(3);
        args.putString(TITLE_KEY, pTitle);
        args.putString(MESSAGE_KEY, pMessage);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle pSavedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.icon_dialog);
        builder.setTitle(getArguments().getString(TITLE_KEY));
        builder.setMessage(getArguments().getString(MESSAGE_KEY));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The tag is read from the fragment when OK is pressed, not when the dialog is
                // built.
                if (CHOOSER_DIALOG_TAG.equals(MessageDialog.this.getTag())) {
                    String url = "https://play.google.com/store/apps/details?id=com.essand.wmapp";
                    try {
                        // getPackageInfo throws if the store app is not installed, leaving the web
                        // URL in place; otherwise the market: scheme opens the store app directly.
                        getActivity().getPackageManager().getPackageInfo("com.android.vending", 0);
                        url = "market://details?id=com.essand.wmapp";
                    } catch (final Exception e) { }
                    final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    //Open the store in its own task, cleared when the task is reset
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivity(storeIntent);
                } else if (ANNOUNCEMENT_DIALOG_TAG.equals(MessageDialog.this.getTag())) {
                    dialog.dismiss();
                }
            }
        });
        if (CHOOSER_DIALOG_TAG.equals(getTag())) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        return builder.create();
    }
}
