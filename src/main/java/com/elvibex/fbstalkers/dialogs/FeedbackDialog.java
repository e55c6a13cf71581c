/*
 * Shows a frameless feedback form as a dialog and sends the name, title and text the user enters
 * through ParseCalls.postFeedback. The name field is prefilled from the current Parse user. Submit
 * sends only when the feedback text is not empty. Success hides the keyboard and closes the
 * dialog, while failure keeps it open. onCreate sets the style, and onStart widens the window once
 * it exists.
 */
package com.elvibex.fbstalkers.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvibex.fbstalkers.R;
import com.elvibex.fbstalkers.models.ParseCalls;
import com.elvibex.fbstalkers.utilities.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class FeedbackDialog extends DialogFragment {

	public static final String TAG = "FeedbackDialog";

	public FeedbackDialog() {
	}

	/**
	 * Create a new instance of FeedbackDialog, providing "title" as an argument.
	 */
	@SuppressLint("ValidFragment")
	public static FeedbackDialog newInstance(String title) {
		FeedbackDialog frag = new FeedbackDialog();
		// Fragment arguments are kept by the framework when the fragment is re-created, unlike
		// constructor parameters.
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		return frag;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_feedback, container);

		final EditText etName = (EditText) view.findViewById(R.id.editTextName);
		final EditText etTitle = (EditText) view.findViewById(R.id.editTextTitle);
		final EditText etFeedback = (EditText) view.findViewById(R.id.editTextFeedback);

		// A logged-in Parse user is needed here; a user without a "name" field gives null, which
		// becomes an empty field.
		String name = ParseUser.getCurrentUser().getString("name");
		etName.setText(name != null ? name : "");

		Button btnSubmit = (Button) view.findViewById(R.id.buttonSubmit);
		Button btnCancel = (Button) view.findViewById(R.id.buttonCacnel);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = "" + etName.getText().toString();
				String title = "" + etTitle.getText().toString();
				String feedback = "" + etFeedback.getText().toString();

				// Only an exactly empty string is rejected, so feedback of just spaces, such as "
				// ", is still sent.
				if (!feedback.equals("")) {
					ParseCalls.postFeedback(name, title, feedback, new SaveCallback() {

						@Override
						public void done(ParseException e) {
							// On failure a toast says so and the dialog stays open with its text,
							// so the user can submit again.
							if (e == null) {
								Utils.showToast(getActivity(), "Your feedback has been submitted. Thank you for your precious time.", Toast.LENGTH_SHORT);

								// The save callback can arrive after the fragment has left its
								// activity, so the keyboard is hidden only while one is attached.
								if (getActivity() != null) {
									InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.hideSoftInputFromWindow(etName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									inputManager.hideSoftInputFromWindow(etTitle.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									inputManager.hideSoftInputFromWindow(etFeedback.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
								}

								// A dialog that the user has already closed is not there to dismiss.
								if (getDialog() != null) {
									getDialog().dismiss();
								}
							} else {
								Utils.showToast(getActivity(), "Your feedback could not be sent. Please try again.", Toast.LENGTH_LONG);
							}
						}
					});

				} else {
					Utils.showToast(getActivity(), "Please provide feedback", Toast.LENGTH_LONG);
				}

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The style has to be set here, before the dialog is created, for it to take effect.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeDialogCustom);
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog is null when this fragment is shown embedded rather than as a dialog, so
		// sizing is skipped then.
		if (getDialog() != null) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			// The width is 94% of the screen, truncated; on a 1080-pixel-wide display that is
			// 1015.2, giving 1015 pixels. The height follows the content.
			getDialog().getWindow().setLayout((int) (displaymetrics.widthPixels * 0.94), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

}
