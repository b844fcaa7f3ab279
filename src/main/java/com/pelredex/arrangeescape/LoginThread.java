/*
 * Background thread that runs the login flow as a small state machine, started by its own
 * constructor. It first checks internet access, then posts message 0 so LoginHandler builds the
 * login dialog on the handler's thread. The submit button calls requestLogin, which sets nextStep
 * and interrupts the thread's long sleep. A cancel calls finish. dialogTitle, dialogMessage and
 * pendingMessage are shared with the handler, which shows them when it receives message 1 or 0.
 */
package com.pelredex.arrangeescape;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.sync.HttpFetcher;
import app.sync.ProgressStore;
import app.sync.SaveManager;

public final class LoginThread extends Thread {
	TextView messageView;
	String installId;
	Context context;
	boolean loggingIn = false;
	Handler handler;
	HttpFetcher http;
	public Dialog loginDialog;
	EditText username;
	EditText password;
	String dialogTitle;
	String dialogMessage;
	/**
	 * Server error text shown once in the next login dialog. showLoginDialog clears it after use.
	 */
	String pendingMessage = "";
	int versionCode;
	final int stateCheckInternet = 0;
	final int stateLogin = 1;
	/**
	 * state is the step being run. nextStep is written by other threads, and -1 means no step is
	 * queued.
	 */
	int state = stateCheckInternet;
	int nextStep = stateCheckInternet;
	boolean finished = false;

	public LoginThread(Context con) {
		this.context = con;
		installId = SaveManager.getInstallId(context);
		versionCode = SaveManager.getVersionCode(context);
		handler = new LoginHandler(this);
		// The handler must be assigned before start, because run may send messages at once.
		start();
	}

	private void downloadProgress() {
		// Credentials are stored as user and password joined by an apostrophe, so the split gives
		// the user at index 0 and the password at index 1.
		String[] credentials = SaveManager.loadCredentials(context).split("'");
		final String user = credentials[0];
		final String pass = credentials[1];
		int syncId = 0;

		ProgressStore store = new ProgressStore(context);
		store.load(user);

		String data = "user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass) + "&installid=" + installId + "&syncId="
				+ syncId + "&version=" + versionCode;
		String result = http.post("https://games.example/android/apps/ArrangeEscape/login.php", data, 4500, 3);
		// The payload is built from the login reply and from the progress store loaded for this
		// user.
		String syncPayload = SaveManager.buildSyncPayload(context, result, store, user, pass);

		// retry the upload up to five times until the server accepts it
		for (int attempt = 0; attempt < 5;) {
			String syncResult = http.post("https://games.example/android/apps/ArrangeEscape/sync.php", syncPayload, 4500,
					3);
			// Only a reply starting with "1:" ends the loop. After five other replies the method
			// returns without reporting anything.
			if (!syncResult.startsWith("1:")) {
				attempt++;
				continue;
			}
			break;
		}
	}

	public final void requestLogin() {
		this.nextStep = stateLogin;
		// Waking the thread makes run read nextStep on its next pass. If the thread is busy, the
		// pending interrupt makes its next sleep throw at once.
		interrupt();
	}

	public final void showAlert(String title, String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("Ok", null);
		dialog.show();
	}

	public final void showLoginDialog() {
		loginDialog = new Dialog(context);
		loginDialog.setTitle("Arrange Escape");
		loginDialog.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.login, null);
		loginDialog.setContentView(dialogView);

		messageView = (TextView) dialogView.findViewById(R.id.message);
		messageView.setText(pendingMessage);
		pendingMessage = "";
		username = (EditText) dialogView.findViewById(R.id.username);
		password = (EditText) dialogView.findViewById(R.id.password);

		Button submitButton = (Button) dialogView.findViewById(R.id.submit);
		Button createButton = (Button) dialogView.findViewById(R.id.create);
		Button offlineButton = (Button) dialogView.findViewById(R.id.offline);

		// With the create and offline buttons hidden, the dialog can only be submitted or
		// cancelled.
		createButton.setVisibility(View.GONE);
		offlineButton.setVisibility(View.GONE);

		submitButton.setOnClickListener(new LoginSubmitListener(this));
		loginDialog.setOnCancelListener(new LoginCancelListener(this));
		loginDialog.show();
	}

	public final void finish() {
		this.finished = true;
		interrupt();
	}

	@Override
	public final void run() {
		while (!finished) {
			try {
				// The step is consumed and reset to -1, so the thread sleeps afterwards unless
				// another step is queued meanwhile.
				state = nextStep;
				nextStep = -1;
				switch (state) {
				case stateCheckInternet:
					http = new HttpFetcher(context);
					String result = http.get("http://www.games.example/android/internet.php", 4500, 3);
					// Any reply other than "Success" shows the no-internet alert and ends the
					// thread.
					if (!result.equals("Success")) {
						dialogTitle = "Arrange Escape";
						dialogMessage = "You currently do not have internet access.\nPlease try again when you have internet access";
						handler.sendEmptyMessage(1);
						// break only leaves the switch; the loop stops at its next check.
						finished = true;
						break;
					}
					// Message 0 makes LoginHandler build the dialog on its own thread, which must
					// happen before stateLogin, because that step reads the dialog's fields.
					handler.sendEmptyMessage(0);
					break;

				case stateLogin:
					// This guards against a second submit while one is in progress. It is reset
					// only on failure.
					if (!loggingIn) {
						loggingIn = true;
						final String user = username.getText().toString().trim();
						final String pass = password.getText().toString().trim();
						int syncId = 0;

						String loginData = "user=" + Uri.encode(user) + "&pass=" + Uri.encode(pass) + "&installid="
								+ installId + "&syncId=" + syncId + "&version=" + versionCode;
						String loginResult = http.post(
								"https://games.example/android/apps/ArrangeEscape/login.php", loginData, 4500, 3);
						int status = -98;
						try {
							// The status is the number before the first colon. A reply with no
							// colon or no number keeps -98, which counts as a failure. For
							// example, "0:Wrong password" fails and reshows the dialog with "Wrong
							// password".
							status = Integer.parseInt(loginResult.substring(0, loginResult.indexOf(':')));
						} catch (Exception e) {
						}
						if (status > 0) {
							// The credentials are saved first, because downloadProgress reads them
							// back through loadCredentials.
							SaveManager.saveCredentials(context, user, pass);
							downloadProgress();
							// the sync below works from the bests as they stand after that upload
							loginResult = http.post("https://games.example/android/apps/ArrangeEscape/login.php", loginData,
									4500, 3);
							dialogTitle = "Arrange Escape";
							dialogMessage = "Arrange Escape is now downloading previous progress for " + user;
							handler.sendEmptyMessage(1);

							// This store is not loaded; its user is set only after the sync reply.
							ProgressStore store = new ProgressStore(context);
							String syncPayload = SaveManager.buildSyncPayload(context, loginResult, store, user, pass);
							String syncResult = http.post("https://games.example/android/apps/ArrangeEscape/sync.php",
									syncPayload, 4500, 3);
							store.user = user;
							// A "1:" reply restores moves into the store; any other reply saves
							// the store as it stands.
							if (syncResult.startsWith("1:")) {
								SaveManager.restoreMoves(syncResult, store);
							} else {
								store.save();
							}
							dialogTitle = "Arrange Escape";
							dialogMessage = "Successfully logged in";
							handler.sendEmptyMessage(1);
							// The thread finishes itself here, so the idle sleep below is skipped.
							this.finish();
						} else {
							loggingIn = false;
							pendingMessage = loginResult.substring(loginResult.indexOf(':') + 1);
							handler.sendEmptyMessage(0);
						}
					}
					break;
				default:
					break;
				}
				// idle until interrupted with a new step
				if (!finished) {
					// The thread sleeps only when no step is queued. The interrupt from
					// requestLogin or finish is caught below, and the loop continues.
					if (nextStep == -1)
						Thread.sleep(999999999);
				}
			} catch (InterruptedException e) {

			}
		}
	}
}
