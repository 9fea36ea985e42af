package com.seldanix.sdk.activities;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.R;
import com.seldanix.sdk.action.ActionType;
import com.seldanix.sdk.action.ContextCallback;
import com.seldanix.sdk.command.NotificationCommand;
import com.seldanix.sdk.command.NotificationCommand.NotificationAction;
import com.seldanix.sdk.task.BaseTask;
import com.seldanix.sdk.task.TaskManager;
import com.seldanix.sdk.upstream2.SendQueue;
import com.seldanix.sdk.util.JsonArray;
import com.seldanix.sdk.util.Pack;
import com.seldanix.sdk.util.PackConverter;

/**
 * Show a Popup Dialog from notification with input field support, multiple
 * buttons support
 * 
 * 
 */
public class PopupDialogActivity extends Activity {
	AlertDialog dialog = null;

	Pack params;
	// input parameters
	String firstKey;
	String secondKey;
	EditText firstInput;
	EditText secondInput;
	boolean hasInputs;

	/**
	 * Process-wide flag shared with DialogAction. A button, the close button and cancel each clear
	 * it.
	 */
	private static boolean sVisible = false;

	public static boolean getVisible() {
		return sVisible;
	}

	public static void setDialogVisible(boolean b) {
		sVisible = b;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get all parameters from the intent extras
		params = PackConverter.fromBundle(getIntent().getExtras());
		if (!"".equals(getIntent().getAction()))
			return;
		hasInputs = false;
		// The dialog is built inside a TaskManager task; only create and show run on the UI
		// thread.
		TaskManager.getInstance(PopupDialogActivity.this)
				.submit(new BaseTask() {

					@Override
					public void onExecute(final Context context) {
						// build dialog
						String groupTitle;
						String groupMessage;

						String localTitle;
						String localMessage;

						String language;

						JsonArray actions;
						final AlertDialog.Builder builder = new AlertDialog.Builder(PopupDialogActivity.this);
						groupTitle = params.getString(
								Constants.decode(""),
								null);
						groupMessage = params.getString(
								Constants.decode(""),
								null);
						localTitle = params.getString(
								Constants.decode(""),
								null);
						localMessage = params.getString(Constants.decode(""),
								null);
						params.getString(Constants.decode(""),
								null);
						language = params.getString(Constants.decode(""),
								null);
						actions = params
								.getListPack(Constants.decode(""));
						// The first set of keys is used when its title or message is present.
						// Otherwise every value, actions included, comes from the second set.
						if (groupTitle != null || groupMessage != null) {

						} else {
							groupTitle = params.getString(
									Constants.decode(""), null);
							groupMessage = params.getString(
									Constants.decode(""), null);
							localTitle = params.getString(
									Constants.decode(""), null);
							localMessage = params.getString(
									Constants.decode(""), null);
							params.getString(
									Constants.decode(""), null);
							language = params.getString(
									Constants.decode(""), null);
							actions = params
									.getListPack(Constants.decode(""));
						}
						boolean hasLocalTitle = localTitle != null && !localTitle.isEmpty();
						boolean hasLocalMsg = localMessage != null && !localMessage.isEmpty();
						if (language != null) {
							language.isEmpty();
						}
						// prefer the localized title and message when present
						builder.setTitle(hasLocalTitle ? localTitle : groupTitle);
						builder.setMessage(hasLocalMsg ? localMessage : groupMessage);
						// count numbers the buttons added. AlertDialog has three slots, so a
						// fourth action and beyond gets no button.
						int count = 0;
						if (actions != null) {
							List<NotificationCommand.NotificationAction> parsed = NotificationCommand.Parser.ActionListParser.parseActions(
									params, actions);
							for (Iterator<NotificationAction> i = parsed.iterator(); i.hasNext();) {
								final NotificationAction action = i.next();
								// Actions that would open another dialog get no button.
								if (action.callback.getType() != ActionType.DIALOG) {
									DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Inputs are queued only when a field was shown. A
											// blank field is still sent, as an empty string.
											if (hasInputs) {
												// send input values
												Pack inputs = new Pack();
												String firstValue = firstInput != null
														? firstInput.getText().toString()
														: null;
												String secondValue = secondInput != null
														? secondInput.getText().toString()
														: null;
												if (firstValue != null)
													inputs.put(firstKey, firstValue);
												if (secondValue != null)
													inputs.put(secondKey, secondValue);
												inputs.put(Constants.decode(""),
														String.valueOf(System
																.currentTimeMillis()));
												inputs.put(Constants.decode(""),
														params.getString(
																Constants
																		.decode(""),
																null));
												// Saved into SendQueue to be sent later, not sent
												// here.
												SendQueue.getInstance(
														getApplicationContext())
														.savePack(Constants.decode(""),
																inputs);
											}

											final ContextCallback callback = action.callback;
											// The callback runs with the task's context, so
											// finishing this activity first does not stop it.
											PopupDialogActivity.this.finish();
											if (callback != null) {
												TaskManager.getInstance(
														context)
														.submit(new BaseTask() {

															@Override
															public
																	void
																	onExecute(final Context context) {
																callback.execute(context);
																return;
															}
														});
											}
											if (PopupDialogActivity.this.dialog.isShowing())
												PopupDialogActivity.this.dialog.dismiss();
											setDialogVisible(false);

										}
									};

									// First action goes to the negative button, second to
									// positive, third to neutral.
									switch (count++) {
										case 0: {
											builder.setNegativeButton(
													action.title, listen);
											break;
										}
										case 1: {
											builder.setPositiveButton(
													action.title, listen);
											break;
										}
										case 2: {
											builder.setNeutralButton(
													action.title, listen);
											break;
										}
									}
								}
							}
						}

						// With no usable actions, a single close button lets the user leave.
						if (count == 0) {
							DialogInterface.OnClickListener listen = new DialogInterface.OnClickListener() {
								public
										void
										onClick(final DialogInterface dialog, final int which) {
									PopupDialogActivity.this.finish();
									setDialogVisible(false);
								}
							};
							builder.setNegativeButton(
									R.string.seldanix_close_dialog,
									listen);
						}

						// handle cancel
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public
									void
									onCancel(DialogInterface dialog) {
								// Back or an outside tap also clears the flag, so the next dialog
								// action can show.
								setDialogVisible(false);
								PopupDialogActivity.this.finish();
							}
						});

						// get input parameters if existing
						firstKey = params.getString(
								Constants.decode(""), "");
						secondKey = params.getString(
								Constants.decode(""), "");
						// Each key is both the label above its field and the key its value is sent
						// under. The keys are read after the listeners are made; this works
						// because the listeners read them only on click.
						if (!firstKey.isEmpty() || !secondKey.isEmpty()) {
							hasInputs = true;

							// set input layout
							LinearLayout ll = new LinearLayout(PopupDialogActivity.this);

							// The container gets layout params only from Honeycomb on; older
							// devices keep the default.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								ll.setLayoutParams(new ActionBar.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT));
							}
							ll.setOrientation(LinearLayout.VERTICAL);
							if (!firstKey.isEmpty()) {
								TextView tv = new TextView(PopupDialogActivity.this);
								tv.setText(firstKey);
								tv.setGravity(Gravity.CENTER);
								firstInput = new EditText(PopupDialogActivity.this);
								LayoutParams editTextParams = new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT);
								firstInput.setLayoutParams(editTextParams);
								firstInput.setGravity(Gravity.CENTER);
								ll.addView(tv);
								ll.addView(firstInput);
							}

							if (!secondKey.isEmpty()) {
								TextView tv2 = new TextView(PopupDialogActivity.this);
								tv2.setText(secondKey);
								tv2.setGravity(Gravity.CENTER);
								secondInput = new EditText(PopupDialogActivity.this);
								LayoutParams editTextParams = new LayoutParams(
										LayoutParams.MATCH_PARENT,
										LayoutParams.MATCH_PARENT);
								secondInput.setLayoutParams(editTextParams);
								secondInput.setGravity(Gravity.CENTER);
								ll.addView(tv2);
								ll.addView(secondInput);
							}

							builder.setView(ll);
						}
						// dialog is assigned here, before any click can reach the listeners that
						// dismiss it.
						runOnUiThread(new Runnable() {
							@Override
							public
									void
									run() {

								// show dialog
								dialog = builder.create();
								dialog.show();
							}
						});
					}
				});
	}

}
