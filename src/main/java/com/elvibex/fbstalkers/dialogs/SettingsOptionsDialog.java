/*
 * Shows the two options as an alert list, and the tapped index picks the action: feedback or log
 * out.
 */
package com.elvibex.fbstalkers.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvibex.fbstalkers.models.ParseCalls;
import com.parse.ParseUser;

/**
 * The profile's "More" options: send feedback, or log out and close the app.
 */
public class SettingsOptionsDialog extends DialogFragment {

	public static final String TAG = "SettingsOptionsDialog";

	private static final String[] OPTIONS = {"Send feedback", "Log out"};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setItems(OPTIONS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 opens the feedback dialog with its own option text as the
						// argument, and any other index logs out.
						if (which == 0) {
							FeedbackDialog.newInstance(OPTIONS[0]).show(getFragmentManager(), FeedbackDialog.TAG);
						}
						else {
							// The order matters: the installation is unregistered first, then the
							// Parse session is ended, then the hosting activity is finished.
							ParseCalls.unregisterInstall();
							ParseUser.logOut();
							getActivity().finish();
						}
					}
				})
				.create();
	}

}
