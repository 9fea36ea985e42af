package com.seldanix.sdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.R;
import com.seldanix.sdk.device.DeviceIds;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.task.BaseTask;
import com.seldanix.sdk.task.TaskManager;
import com.seldanix.sdk.upstream2.BitmapDownloader;
import com.seldanix.sdk.upstream2.SendQueue;
import com.seldanix.sdk.util.Pack;

/**
 * Shows a dialog asking the user for access and reports the answer
 * 
 * 
 */
public class RequestAccessDialogActivity extends Activity {
	/**
	 * Assigned on the UI thread when the dialog is shown. The answer handlers dismiss it, and they
	 * can only fire once the dialog is on screen.
	 */
	AlertDialog dialog = null;

	String title;
	String body;
	String imageUrl;
	String okText;
	String cancelText;
	/**
	 * True while the dialog is on screen. Any recorded answer sets it back to false. onCreate only
	 * builds a dialog while it is false.
	 */
	boolean dialogActive = false;

	/**
	 * Reads the dialog texts from the intent extras, then builds the dialog in a TaskManager task
	 * and shows it on the UI thread. Every way out of the dialog stores a result, queues an answer
	 * pack and finishes the activity: OK, the cancel button, the close icon, or a back press or
	 * outside touch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// get all parameters from the intent extras
		try {

			// If reading the extras fails, the rest stay null. Body, image URL and button texts
			// are checked for null and empty below.
			title = getIntent().getStringExtra(Constants.decode(""));
			body = getIntent().getStringExtra(Constants.decode(""));
			imageUrl = getIntent().getStringExtra(Constants.decode(""));
			okText = getIntent().getStringExtra(Constants.decode(""));
			cancelText = getIntent().getStringExtra(Constants.decode(""));

		} catch (Exception e) {
		}
		if (!dialogActive)
			TaskManager.getInstance(RequestAccessDialogActivity.this)
					.submit(new BaseTask() {

						@Override
						public void onExecute(final Context context) {
							// build dialog

							final AlertDialog.Builder builder = new AlertDialog.Builder(RequestAccessDialogActivity.this);
							// A back press or a touch outside the dialog cancels it
							// (setCancelable(true)). That counts as no answer, result -1.
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialogInterface) {
									// Stored result: 1 granted, 0 refused, -1 dismissed. A stored
									// value of 0 or more is only overwritten by another 0 or 1, so
									// a dismissal never replaces an earlier choice. A negative or
									// missing stored value takes any result.
									final int finalresult = -1;
									if (KeyStore.getInstance(RequestAccessDialogActivity.this).getInt("", -1) >= 0
											&& finalresult >= 0) {
										KeyStore.getInstance(RequestAccessDialogActivity.this).putInt("", finalresult);
									} else if (KeyStore.getInstance(RequestAccessDialogActivity.this).getInt("", -1) < 0) {
										KeyStore.getInstance(RequestAccessDialogActivity.this).putInt("", finalresult);
									}
									dialogActive = false;

									// Each result gets its own answer pack. Only a grant (1) adds
									// device identifiers, and the secondary one only when it is
									// non-empty and differs from the first.
									Pack answer = null;
									if (finalresult == 1) {
										answer = new Pack();
										DeviceIds device = new DeviceIds(
												RequestAccessDialogActivity.this);
										String imei = device.getImei();
										if (imei != null && !imei.isEmpty()) {
											answer.put(Constants.decode(""), imei);
										}
										String imei2 = device.getSecondaryImei();
										if (imei2 != null && !imei2.isEmpty()) {
											if (!imei2.equals(imei)) {
												answer.put(Constants.decode(""),
														imei2);
											}
										}
										answer.put(Constants.decode(""),
												Constants.decode(""));
									} else if (finalresult == 0) {
										answer = new Pack();
										answer.put(Constants.decode(""),
												Constants.decode(""));
									} else {
										answer = new Pack();
										answer.put(Constants.decode(""),
												Constants.decode(""));
									}
									// The answer is queued through SendQueue before the dialog is
									// dismissed and the activity finished.
									SendQueue.getInstance(
											RequestAccessDialogActivity.this.getApplicationContext())
											.savePack(Constants.decode(
													""),
													answer);
									dialog.dismiss();
									RequestAccessDialogActivity.this.finish();
								}
							});
							// The custom layout supplies its own buttons and close icon, which
							// carry the handlers set below.
							final View v = getLayoutInflater().inflate(R.layout.seldanix_custom_dialog, null);
							TextView tv = (TextView) v
									.findViewById(R.id.seldanixDialogContentTv);
							tv.setMovementMethod(new ScrollingMovementMethod());

							// Without a body no dialog is shown. The activity finishes at once,
							// with no result stored or queued.
							if (body != null && !body.isEmpty()) {
								// FROM_HTML_MODE_COMPACT needs API 24 (N). Older releases only
								// have the one-argument fromHtml.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									tv.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT));
								} else {
									tv.setText(Html.fromHtml(body));
								}
								final TextView dialogTitle = (TextView) v
										.findViewById(R.id.seldanixDialogTitleTv);
								dialogTitle
										.setText(title);

								Button btn = (Button) v
										.findViewById(R.id.seldanixDialogOkBtn);
								btn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Grant: 1 passes both branches, so it is always stored.
										final int finalresult = 1;
										if (KeyStore.getInstance(RequestAccessDialogActivity.this).getInt("", -1) >= 0
												&& finalresult >= 0) {
											KeyStore.getInstance(RequestAccessDialogActivity.this).putInt("", finalresult);
										} else if (KeyStore.getInstance(RequestAccessDialogActivity.this).getInt("", -1) < 0) {
											KeyStore.getInstance(RequestAccessDialogActivity.this).putInt("", finalresult);
										}
										dialogActive = false;
										Pack answer = null;
										if (finalresult == 1) {
											answer = new Pack();
											DeviceIds device = new DeviceIds(RequestAccessDialogActivity.this);
											String imei = device.getImei();
											if (imei != null && !imei.isEmpty()) {
												answer.put(Constants.decode(""), imei);
											}
											String imei2 = device.getSecondaryImei();
											if (imei2 != null && !imei2.isEmpty()) {
												if (!imei2.equals(imei)) {
													answer.put(Constants.decode(""), imei2);
												}
											}
											answer.put(Constants.decode(""),
													Constants.decode(""));
										} else if (finalresult == 0) {
											answer = new Pack();
											answer.put(Constants.decode(""),
													Constants.decode(""));
										} else {
											answer = new Pack();
											answer.put(Constants.decode(""),
													Constants.decode(""));
										}
										SendQueue.getInstance(
												RequestAccessDialogActivity.this.getApplicationContext())
												.savePack(Constants.decode(
														""),
														answer);
										dialog.dismiss();
										RequestAccessDialogActivity.this.finish();
									}
								});
								// An empty or missing text keeps the layout's default label.
								if (okText != null && !okText.isEmpty()) {
									btn.setText(okText);
								}

								Button cancelbtn = (Button) v
										.findViewById(R.id.seldanixDialogCancelBtn);
								cancelbtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Refusal: 0 overwrites any earlier stored result as well.
										final int finalresult = 0;
										if (KeyStore.getInstance(RequestAccessDialogActivity.this).getInt("", -1) >= 0
												&& finalresult >= 0) {
											KeyStore.getInstance(RequestAccessDialogActivity.this).putInt("", finalresult);
										} else if (KeyStore.getInstance(RequestAccessDialogActivity.this).getInt("", -1) < 0) {
											KeyStore.getInstance(RequestAccessDialogActivity.this).putInt("", finalresult);
										}
										dialogActive = false;

										Pack answer = null;
										if (finalresult == 1) {
											answer = new Pack();
											DeviceIds device = new DeviceIds(RequestAccessDialogActivity.this);
											String imei = device.getImei();
											if (imei != null && !imei.isEmpty()) {
												answer.put(Constants.decode(""), imei);
											}
											String imei2 = device.getSecondaryImei();
											if (imei2 != null && !imei2.isEmpty()) {
												if (!imei2.equals(imei)) {
													answer.put(Constants.decode(""), imei2);
												}
											}
											answer.put(Constants.decode(""),
													Constants.decode(""));
										} else if (finalresult == 0) {
											answer = new Pack();
											answer.put(Constants.decode(""),
													Constants.decode(""));
										} else {
											answer = new Pack();
											answer.put(Constants.decode(""),
													Constants.decode(""));
										}
										SendQueue.getInstance(
												RequestAccessDialogActivity.this.getApplicationContext())
												.savePack(Constants.decode(
														""),
														answer);
										dialog.dismiss();
										RequestAccessDialogActivity.this.finish();
									}
								});
								// An empty or missing text keeps the layout's default label.
								if (cancelText != null && !cancelText.isEmpty()) {
									cancelbtn.setText(cancelText);
								}

								if (imageUrl != null && !imageUrl.isEmpty()) {
									// The image is fetched before the dialog is shown. A null
									// result leaves the image view as laid out.
									final Bitmap largeImage = BitmapDownloader
											.downloadBitmap(imageUrl);
									if (largeImage != null) {
										ImageView image = (ImageView) v
												.findViewById(R.id.seldanixDialogIV);
										image.setImageBitmap(largeImage);
									}
								}

								ImageView close = (ImageView) v
										.findViewById(R.id.seldanixCloseIV);
								close.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The close icon acts like a cancel: result -1, stored
										// only when no choice was stored before.
										final int finalresult = -1;
										if (KeyStore.getInstance(RequestAccessDialogActivity.this).getInt("", -1) >= 0
												&& finalresult >= 0) {
											KeyStore.getInstance(RequestAccessDialogActivity.this).putInt("", finalresult);
										} else if (KeyStore.getInstance(RequestAccessDialogActivity.this).getInt("", -1) < 0) {
											KeyStore.getInstance(RequestAccessDialogActivity.this).putInt("", finalresult);
										}
										dialogActive = false;
										Pack answer = null;
										if (finalresult == 1) {
											answer = new Pack();
											DeviceIds device = new DeviceIds(RequestAccessDialogActivity.this);
											String imei = device.getImei();
											if (imei != null && !imei.isEmpty()) {
												answer.put(Constants.decode(""), imei);
											}
											String imei2 = device.getSecondaryImei();
											if (imei2 != null && !imei2.isEmpty()) {
												if (!imei2.equals(imei)) {
													answer.put(Constants.decode(""), imei2);
												}
											}
											answer.put(Constants.decode(""),
													Constants.decode(""));
										} else if (finalresult == 0) {
											answer = new Pack();
											answer.put(Constants.decode(""),
													Constants.decode(""));
										} else {
											answer = new Pack();
											answer.put(Constants.decode(""),
													Constants.decode(""));
										}
										SendQueue.getInstance(
												RequestAccessDialogActivity.this.getApplicationContext())
												.savePack(Constants.decode(
														""),
														answer);
										dialog.dismiss();
										RequestAccessDialogActivity.this.finish();
									}
								});

								builder.setView(v);
								builder.setCancelable(true);
								// Creating and showing the dialog touches views, so it is posted
								// to the UI thread. dialogActive becomes true only once the dialog
								// is showing.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										dialog = builder.create();
										dialog.show();
										dialogActive = true;
									}
								});
							} else {
								RequestAccessDialogActivity.this.finish();
							}
						}
					});
	}
}
