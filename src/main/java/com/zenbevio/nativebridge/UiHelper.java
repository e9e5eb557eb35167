/*
 * Provides dialogs, toasts, a progress spinner and resource lookups for the host activity. Every
 * view change is posted through Common.runOnUIThread, so the public methods can be called from any
 * thread. The spinner state lives in progressBarRef, which show fills and hide empties, and the
 * exit prompt wraps showAlert to run the exit action given at construction when the user confirms.
 */
package com.zenbevio.nativebridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nordanix.plugins.astats.util.Common;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UiHelper {

	private final ActivityHost activityHost;
	private final Context context;
	private final Runnable exitAction;
	/**
	 * Width and height of the layout params given to the spinner's container; both are fixed at
	 * construction.
	 */
	private final int width;
	private final int height;
	private final AtomicReference<ProgressBar> progressBarRef;
	private final Logger logger = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJTUI");

	public UiHelper(ActivityHost activityHost, Runnable exitAction, int width, int height) {
		this.activityHost = activityHost;
		this.context = this.activityHost.getActivity().getApplicationContext();
		this.exitAction = exitAction;
		this.width = width;
		this.height = height;
		this.progressBarRef = new AtomicReference<ProgressBar>();

	}

	/**
	 * Looks the key up by name among the app's string resources and formats it with args; returns
	 * null when no such resource exists.
	 */
	public String getStringResource(String key, String[] args) {
		Resources resources = context.getResources();
		int id = resources.getIdentifier(key, "string", context.getPackageName());
		return id != 0 ? resources.getString(id, (Object[]) args) : null;
	}

	public void hideIndeterminateProgress() {
		logger.trace("hideIndeterminateProgress()");
		Common.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// getAndSet clears the reference first, so repeated hide calls remove the view
				// only once; the layout that show wrapped it in goes with it.
				ProgressBar progressView = progressBarRef.getAndSet(null);
				if(progressView != null) {
					ViewGroup parent = (ViewGroup) progressView.getParent();
					if (parent != null && parent.getParent() != null) {
						((ViewGroup) parent.getParent()).removeView(parent);
					}
				}
			}
		});
	}

	/**
	 * A new bar is built on each call, but compareAndSet installs it only when none is showing, so
	 * repeated calls still add just one spinner. The bar sits in a LinearLayout with the requested
	 * gravity, which is added over the activity content.
	 */
	public void showIndeterminateProgress(final int gravity) {
		logger.trace("showIndeterminateProgress({})", gravity);
		Common.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				final ProgressBar progressBar = new ProgressBar(context);
				if (progressBarRef.compareAndSet(null, progressBar)) {
					progressBar.setIndeterminate(true);
					LinearLayout layout = new LinearLayout(context);
					layout.setGravity(gravity);
					layout.addView(progressBar);
					activityHost.getActivity().getWindow().addContentView(layout, new ViewGroup.LayoutParams(width, height));
				}
			}
		});
	}

	/**
	 * The neutral label is null, so the dialog gets only yes and no buttons. A missing string
	 * resource also drops its button, because showAlert skips empty labels.
	 */
	public void showNotificationPrompt(final AlertListener listener) {
		logger.trace("showNotificationPrompt({})", listener);
		String[] emptyArray = new String[0];
		showAlert(
				listener,
				getStringResource("notification_prompt_title", emptyArray),
				getStringResource("notification_prompt_message", emptyArray),
				getStringResource("notification_prompt_button_yes", emptyArray),
				getStringResource("notification_prompt_button_no", emptyArray),
				null);
	}

	public void showAlert(final AlertListener listener, final String title, final String message,
						  final String positiveButtonLabel,
						  final String negativeButtonLabel,
						  final String neutralButtonLabel) {
		logger.trace("showAlert({}, {}, {}, {}, {}, {})", listener, title, message, positiveButtonLabel, negativeButtonLabel, neutralButtonLabel);
		Common.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logger.debug("onAlertDismissed : {}", which);
						listener.onAlertDismissed(which);
					}
				};
				// Cancelling, as with the back key, is reported as BUTTON_NEGATIVE, so listeners
				// cannot tell it apart from pressing the negative button.
				DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						logger.debug("onAlertDismissed : {}", DialogInterface.BUTTON_NEGATIVE);
						listener.onAlertDismissed(DialogInterface.BUTTON_NEGATIVE);
					}
				};
				// The dialog is built on the activity rather than the application context, because
				// a dialog needs an activity window.
				AlertDialog dialog = new AlertDialog.Builder(activityHost.getActivity()).create();
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setOnCancelListener(cancelListener);
				// Buttons with null or empty labels are left out; the listener receives the
				// clicked button's which constant.
				if (!TextUtils.isEmpty(positiveButtonLabel)) {
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonLabel, buttonListener);
				}
				if (!TextUtils.isEmpty(negativeButtonLabel)) {
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonLabel, buttonListener);
				}
				if (!TextUtils.isEmpty(neutralButtonLabel)) {
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonLabel, buttonListener);
				}
				dialog.show();
			}
		});
	}

	public void showToast(final String message) {
		logger.trace("showToast({})", message);
		Common.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Confirming runs the exit action and does not notify the caller's listener. The negative
	 * button, cancel and any other outcome are forwarded to the listener.
	 */
	public void showExitPrompt(final AlertListener listener) {
		logger.trace("showExitPrompt({})", listener);
		AlertListener exitListener = new AlertListener() {
			@Override
			public void onAlertDismissed(int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					exitAction.run();
				} else {
					listener.onAlertDismissed(which);
				}
			}
		};
		String[] emptyArray = new String[0];
		showAlert(
				exitListener,
				getStringResource("exit_prompt_title", emptyArray),
				getStringResource("exit_prompt_message", emptyArray),
				getStringResource("exit_prompt_button_exit", emptyArray),
				getStringResource("exit_prompt_button_cancel", emptyArray),
				null);
	}

	/**
	 * Returns an empty array when the key has no array resource. Items go through String.format
	 * only when formatArgs is non-empty, so without args any text containing a percent sign is
	 * returned unchanged. The formatted strings are written back into the array that
	 * getStringArray returned.
	 */
	public String[] getStringArrayResource(String key, String[] formatArgs) {
		String[] result;
		Resources resources = context.getResources();
		int id = resources.getIdentifier(key, "array", context.getPackageName());
		if (id == 0) {
			result = new String[0];
		} else {
			result = resources.getStringArray(id);
			if (formatArgs != null && formatArgs.length > 0) {
				for (int i = 0, length = result.length; i < length; ++i) {
					result[i] = String.format(result[i], (Object[]) formatArgs);
				}
			}
		}
		return result;
	}

}
