/*
 * Splash screen that runs a chain of background startup tasks and then opens the reservation
 * screen. The order is: Play Services check, migration, initial parameters (with retries), version
 * check and optional server message, and finally a group of update tasks started together. Every
 * task is added to taskList before it executes and is removed from it in its listener. When the
 * list becomes empty, StartMain is posted. StartMain asks about location providers and then calls
 * startMainActivity, which reads activeJobId as set by the active-job tasks.
 */
package com.sellarel.jlimomapprototype.activity.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.CheckAlephLoginTask;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.GetActiveJob;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.GetInitParam;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.LauncherTask;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.LauncherTask.LauncherTaskListener;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.LoadActiveJob;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.LoadBTHCitiesTask;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.LoadIcons;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.LoadLanguages;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.MigrateTask;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.UpdateCarClass;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.UpdateIconInfo;
import com.sellarel.jlimomapprototype.activity.launcher.tasks.UpdatePaymentType;
import com.sellarel.jlimomapprototype.activity.reservation.JobMapActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivityUtils;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionYesNoDlg;
import com.sellarel.jlimomapprototype.utils.ActivityUtils;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.google.GoogleApiUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils.ToastType;
import com.sellarel.jlimomapprototype.view.IconView;
import com.sellarel.ws.obj.Ws_InitParam;
import com.sellarel.ws.obj.job.Ws_GetActiveJobResult;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.payment.Ws_PaymentTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LauncherActivity extends Activity {

	// UI message handler
	private Handler handler = new Handler();

	/**
	 * Pending startup tasks. An empty list is the signal that startup is done, so a follow-up task
	 * must be added before the task that spawned it is removed, or the main screen would start
	 * early.
	 */
	private List<LauncherTask> taskList = Collections.synchronizedList(new ArrayList<LauncherTask>());

	/**
	 * Job to open on the main screen. Any value of zero or less means no job is opened.
	 */
	private int activeJobId = -1;

	/**
	 * Counts calls to getInitParamsTask, including the first call, and is checked against
	 * MAX_INIT_PARAM_TASK_ATTEMPT to limit retries.
	 */
	private int initParamTaskCount = 0;
	private final int MAX_INIT_PARAM_TASK_ATTEMPT = 10;

	public static final String TAG = LauncherActivity.class.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_launcher);

		// Without Play Services no task is started and the splash stays open.
		if (GoogleApiUtils.checkGooglePlayServicesAvailable(this)) {
			((IconView) findViewById(R.id.activity_launcher_splash)).setIcon("splashscreen.png");
			migrateTask();
		}
	}

	private void migrateTask() {
		final MigrateTask task = new MigrateTask(this);
		task.setLauncherTaskListener(new LauncherTaskListener() {

			@Override
			public void onSuccess(Object result) {
				// The init-params task is added before the migration task is removed, so taskList
				// never empties between them.
				getInitParamsTask();

				removeTask(task);
			}

			@Override
			public void onFail(String error) {

			}
		});
		taskList.add(task);
		task.execute();
	}

	private void getInitParamsTask() {
		initParamTaskCount++;

		final GetInitParam task = new GetInitParam(this);
		task.setLauncherTaskListener(new LauncherTaskListener() {

			@Override
			public void onSuccess(Object result) {
				// Anything other than a Ws_InitParam, including null, is treated as a connection
				// problem, and the only exit is the dialog's finish.
				if (result != null && result instanceof Ws_InitParam) {
					final Ws_InitParam ip = (Ws_InitParam) result;

					if (LauncherActivity.this.getApplicationContext() != null) {
						if (ip.isDial7()) {
							ip.setDisableCallDispatcherFromToolBar(true);
						}
					}

					// A major version of 0 from the server turns the version check off.
					if (ip.getMajorAndroidAppVersion() != 0) {
						try {
							// The whole version name is parsed as a float, so a name such as
							// "3.2.1" throws NumberFormatException and ends in the "Invalid
							// application build" error, while "3.2" gives appVersion 3.2 and
							// majorAppVersion 3.
							float appVersion = Float.parseFloat(AppState.getVersionName());
							int majorAppVersion = Integer.parseInt(AppState.getVersionName().split("\\.")[0]);
							float serverVersion = ip.getMajorAndroidAppVersion() + ip.getMinorAndroidAppVersion();

							// A server major version higher than the installed one forces an
							// update; both buttons finish the activity, so startup never
							// continues.
							if (ip.getMajorAndroidAppVersion() > majorAppVersion) {
								final QuestionYesNoDlg dlg = new QuestionYesNoDlg(LauncherActivity.this);
								dlg.show("Application update",
										"You must update application before use it. This version is not supported anymore",
										false, "Update", "Quit", new QuestionYesNoDlg.Callback() {

											@Override
											public void onOk() {
												startGooglePlay();
												finish();
											}

											@Override
											public void onCancel() {
												finish();
											}
										});
							} else if (ip.getMajorAndroidAppVersion() == majorAppVersion && serverVersion > appVersion) {
								final QuestionYesNoDlg dlg = new QuestionYesNoDlg(LauncherActivity.this);
								dlg.show("Application update", "New version of application is available on Google Play",
										false, "Update", "Continue", new QuestionYesNoDlg.Callback() {

											@Override
											public void onOk() {
												startGooglePlay();
												finish();
											}

											@Override
											public void onCancel() {
												testForServerMessage(ip, task);
											}
										});
							} else {
								// installed version is up to date
								testForServerMessage(ip, task);
							}
						} catch (Exception e) {
							showErrorAndQuit("Invalid application build. Please reinstall application from Google Play");
						}
					} else {
						testForServerMessage(ip, task);
					}
				} else {
					handler.post(new Runnable() {

						@Override
						public void run() {
							new MessageDlg(LauncherActivity.this).show("Error",
									"Can't start applications. Check internet connection and try again",

									new MessageDlg.Callback() {

										@Override
										public void onOk() {
											finish();
										}

										@Override
										public void onDismiss() {

										}
									});
						}
					});
				}
			}

			@Override
			public void onFail(String error) {
				// Retry loop. The first call sets the count to 1 and each retry increments it, so
				// failures at counts 1 through 10 retry and the failure at count 11 shows the
				// error: eleven attempts in all. The new task is queued before the failed one is
				// removed.
				if (initParamTaskCount <= MAX_INIT_PARAM_TASK_ATTEMPT) {
					getInitParamsTask();

					removeTask(task);
				} else {
					showErrorAndQuit("Can not start application. " + error);
				}

			}
		});
		taskList.add(task);
		task.execute();

	}

	private void testForServerMessage(final Ws_InitParam ip, GetInitParam task) {
		// A null or blank server message skips the dialog.
		if (ip.getServerMessage() == null || (ip.getServerMessage() != null && ip.getServerMessage().trim().isEmpty())) {
			// processInitParameters queues the update tasks while this GetInitParam task is still
			// in taskList, so the list cannot empty until all of them are queued.
			processInitParameters(ip);
			removeTask(task);
		} else {
			final QuestionYesNoDlg dlg = new QuestionYesNoDlg(LauncherActivity.this);
			// The dialog's OK button is labelled "Quit" and finishes the activity; "Continue" is
			// the cancel button and proceeds with startup.
			dlg.show("Message", ip.getServerMessage(), false, "Quit", "Continue",
					new QuestionYesNoDlg.Callback() {

						@Override
						public void onOk() {
							finish();
						}

						@Override
						public void onCancel() {
							processInitParameters(ip);
							removeTask(task);
						}
					});
		}
	}

	/**
	 * Start Google Play if it's installed or open it's internet link.
	 */
	private void startGooglePlay() {
		final String appPackageName = getPackageName();
		try {
			// The market: scheme opens the store app. If no activity handles it, the https store
			// page is opened instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
					+ appPackageName)));
		}
	}

	private void showErrorAndQuit(final String error) {
		// Posted through the handler so the dialog is built on the main thread even when the
		// listener runs elsewhere.
		handler.post(new Runnable() {

			@Override
			public void run() {
				new MessageDlg(LauncherActivity.this).show("Error", error, new MessageDlg.Callback() {

					@Override
					public void onOk() {
						finish();
					}

					@Override
					public void onDismiss() {

					}
				});
			}
		});
	}

	private void processInitParameters(final Ws_InitParam ip) {
		// Parameters are stored in AppState first, because getActiveJobId, loadActiveJob and the
		// BTH check below read them back from AppState.
		AppState.setInitParameters(this, ip);

		// Without a device id, none of the update tasks are queued and this GetInitParam task is
		// never removed. The main screen therefore never starts, and the error dialog's OK
		// finishes the activity.
		if (ip.getDeviceId() != null && !ip.getDeviceId().trim().isEmpty()) {
			DeviceUtils.setDeviceId(this, ip.getDeviceId());

			// These tasks are started one after another without waiting on each other. Each
			// removes itself when done, and the last one to finish triggers StartMain.
			updateLanguages();
			updateIcons();
			updateCarClasses();
			updatePaymentType();
			getActiveJobId();
			checkAlephLogin();

			if (AppState.getInitParameters(this).isBTHEnabled()) {
				loadBthCities();
			}
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					new MessageDlg(LauncherActivity.this).show("Error",
							"Can't start applications. Check internet connection and try again",

							new MessageDlg.Callback() {

								@Override
								public void onOk() {
									finish();
								}

								@Override
								public void onDismiss() {

								}
							});
				}
			});
		}
	}

	private void getActiveJobId() {
		// Only a known device with a customer id above zero is queried. Otherwise no task is added
		// and activeJobId stays -1.
		if (AppState.getInitParameters(this).getDeviceId() != null && AppState.getCurrentProfile(this) != null
				&& AppState.getCurrentProfile(this).getCustId() > 0) {
			final GetActiveJob task = new GetActiveJob(this, AppState.getInitParameters(this).getDeviceId(),
					AppState.getCurrentProfile(this).getCustId());
			task.setLauncherTaskListener(new LauncherTaskListener() {

				@Override
				public void onSuccess(Object result) {
					if (result != null && result instanceof Ws_GetActiveJobResult) {
						Ws_GetActiveJobResult res = (Ws_GetActiveJobResult) result;
						// A job id of zero or less leaves activeJobId unchanged. loadActiveJob is
						// still called, and it then resets the id to -1 because its jobId check
						// fails.
						if (res.getJobId() > 0) {
							activeJobId = res.getJobId();
						}

						// loadActiveJob queues its task before this one is removed, which keeps
						// taskList non-empty.
						loadActiveJob(activeJobId);
					}

					removeTask(task);
				}

				@Override
				public void onFail(String error) {
					removeTask(task);
				}
			});
			taskList.add(task);
			task.execute();
		}
	}

	private void loadActiveJob(final int jobId) {
		if (AppState.getInitParameters(this).getDeviceId() != null && AppState.getCurrentProfile(this) != null
				&& AppState.getCurrentProfile(this).getCustId() > 0 && jobId > 0) {
			final LoadActiveJob task = new LoadActiveJob(this, AppState.getInitParameters(this).getDeviceId(),
					AppState.getCurrentProfile(this).getCustId(), jobId);
			task.setLauncherTaskListener(new LauncherTaskListener() {

				@Override
				public void onSuccess(Object result) {
					// The id is cleared first and restored only when the loaded job's id matches
					// the requested one. For example, a request for 42 that returns job 42 keeps
					// 42, while a null result or a different id leaves -1, so the main screen does
					// not open a job.
					int oldActiveJobId = activeJobId;
					activeJobId = -1;
					if (result != null && result instanceof Ws_JobObj) {
						final Ws_JobObj jobObj = (Ws_JobObj) result;

						// The loaded job is saved as a local reservation before the main screen
						// can open it.
						DbProvider db = new DbProvider(LauncherActivity.this);
						Reservation r = new Reservation(LauncherActivity.this, jobObj);
						db.saveReservation(r);

						if (jobObj.getJobInfo() != null) {
							ReservationUtils.updateReservation(LauncherActivity.this, r, jobObj.getJobInfo());
						}

						if (jobObj.getJobId() == oldActiveJobId) {
							activeJobId = oldActiveJobId;
						}
					} else {
						activeJobId = -1;
					}

					removeTask(task);
				}

				@Override
				public void onFail(String error) {
					activeJobId = -1;

					removeTask(task);
				}
			});
			taskList.add(task);
			task.execute();
		} else {
			activeJobId = -1;
		}
	}

	private void updateCarClasses() {
		final UpdateCarClass task = new UpdateCarClass(this);
		task.setLauncherTaskListener(new LauncherTaskListener() {

			@Override
			public void onSuccess(Object result) {
				removeTask(task);
			}

			@Override
			public void onFail(String error) {
				removeTask(task);
			}
		});
		taskList.add(task);
		task.execute();

	}

	private void updateLanguages() {
		final LoadLanguages task = new LoadLanguages(this);
		task.setLauncherTaskListener(new LauncherTaskListener() {

			@Override
			public void onSuccess(Object result) {
				removeTask(task);
			}

			@Override
			public void onFail(String error) {
				removeTask(task);
			}
		});
		taskList.add(task);
		task.execute();
	}

	private void updateIcons() {
		final UpdateIconInfo task = new UpdateIconInfo(this);
		task.setLauncherTaskListener(new LauncherTaskListener() {

			@Override
			public void onSuccess(Object result) {
				// Icon downloads start only for a non-empty list. The download task is queued
				// before this task is removed.
				if (result != null && result instanceof List && ((List) result).size() > 0) {
					final LoadIcons liTask = new LoadIcons(LauncherActivity.this, (List) result);
					liTask.setLauncherTaskListener(new LauncherTaskListener() {

						@Override
						public void onSuccess(Object result) {
							removeTask(liTask);
						}

						@Override
						public void onFail(String error) {
							if (LauncherActivity.this != null) {
								ToastUtils.showToast(LauncherActivity.this, ToastType.ERROR, error,
										Toast.LENGTH_SHORT);
							}

							removeTask(liTask);
						}
					});
					taskList.add(liTask);
					liTask.execute();
				}

				removeTask(task);
			}

			@Override
			public void onFail(String error) {
				if (LauncherActivity.this != null) {
					ToastUtils.showToast(LauncherActivity.this, ToastType.ERROR, error, Toast.LENGTH_SHORT);
				}

				// A failure here finishes the launcher without removing the task, so the main
				// screen is not started.
				finish();
			}
		});
		taskList.add(task);
		task.execute();
	}

	private void updatePaymentType() {
		final UpdatePaymentType task = new UpdatePaymentType(this);
		task.setLauncherTaskListener(new LauncherTaskListener() {

			@Override
			public void onSuccess(Object result) {
				if (result != null && result instanceof Ws_PaymentTypes) {
					DbProvider db = new DbProvider(LauncherActivity.this);
					// The payment type list from the result is passed to
					// DbProvider.updatePaymentType.
					db.updatePaymentType(((Ws_PaymentTypes) result).getPaymentTypeList());
				}

				removeTask(task);
			}

			@Override
			public void onFail(String error) {
				if (LauncherActivity.this != null) {
					ToastUtils.showToast(LauncherActivity.this, ToastType.ERROR, error, Toast.LENGTH_SHORT);
				}

				// As with icons, a failure ends startup instead of continuing.
				finish();
			}
		});
		taskList.add(task);
		task.execute();
	}

	private void checkAlephLogin() {
		final CheckAlephLoginTask task = new CheckAlephLoginTask(this);
		task.setLauncherTaskListener(new LauncherTaskListener() {

			@Override
			public void onSuccess(Object result) {
				removeTask(task);
			}

			@Override
			public void onFail(String error) {
				removeTask(task);
			}
		});
		this.taskList.add(task);
		task.execute();

	}

	private void loadBthCities() {
		final LoadBTHCitiesTask task = new LoadBTHCitiesTask(this);
		task.setLauncherTaskListener(new LauncherTaskListener() {

			@Override
			public void onSuccess(Object result) {
				removeTask(task);
			}

			@Override
			public void onFail(String error) {
				removeTask(task);
			}
		});
		this.taskList.add(task);
		task.execute();
	}

	private void removeTask(LauncherTask task) {
		// Each listener calls this once for its own task, and posting StartMain depends on the
		// size dropping to zero.
		taskList.remove(task);

		if (taskList.size() == 0) {
			handler.post(new StartMain());
		}
	}

	/**
	 * Extras are added only for a positive activeJobId. Config.NEW_UI selects which activity's
	 * JOB_ID key is used, and in the old UI an ACTION naming JobMapActivity is added as well. The
	 * target class comes from ReservationActivityUtils, and the launcher finishes so that back
	 * navigation does not return to it.
	 */
	private synchronized void startMainActivity() {
		Bundle params = new Bundle();
		if (activeJobId > 0) {
			if (Config.NEW_UI) {
				params.putInt(ReservationActivity2.JOB_ID, activeJobId);
			} else {
				params.putInt(ReservationActivity.JOB_ID, activeJobId);
				params.putString(ReservationActivity.ACTION, JobMapActivity.class.getCanonicalName());
			}
		}
		ActivityUtils.startActivity(this, ReservationActivityUtils.getReservationActivityClass(), params);

		finish();
	}

	class StartMain implements Runnable {
		@Override
		public void run() {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// A dialog appears only when both GPS and network providers are off. Otherwise at
			// least one is on and the main screen starts directly.
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(LauncherActivity.this);
				builder.setTitle("Location Manager");
				builder.setMessage("Would you like to enable GPS?");

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Request code 0 is what onActivityResult matches to continue startup
						// after the settings screen closes.
						startActivityForResult(i, 0);
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startMainActivity();
					}
				});

				// Dismissing the dialog without choosing also continues, so startup cannot stall
				// on this prompt.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						startMainActivity();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			} else {
				if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					startMainActivity();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The result code is not checked, so the main screen starts whether or not the user turned
		// location on.
		case 0: {
			startMainActivity();
			break;
		}
		}
	}
}
