package com.pelredex.arrangeescape;

import android.content.Context;
import android.os.Handler;
import app.sync.HttpFetcher;

/**
 * Background thread that posts the pending body to the pending url through the
 * client and reports the outcome to a handler.
 */
public final class ServerRequestThread extends Thread {

	/**
	 * busy is true while a post is running. submit clears waiting to ask for another pass without
	 * sleeping.
	 */
	public boolean stopped = false;
	public volatile boolean waiting, busy = false;
	volatile String pendingUrl = "", pendingBody = "";
	public String response = "";
	Handler handler;
	HttpFetcher client;
	int timeoutMs, retries;

	/**
	 * Constructor for ServerRequestThread.
	 * 
	 * @param context
	 *            used to create the client
	 * @param handler
	 *            receives the result messages
	 */
	public ServerRequestThread(Context context, Handler handler) {
		this.handler = handler;
		this.client = new HttpFetcher(context);
	}

	/**
	 * Stores the request and wakes the thread to send it.
	 * 
	 * @param url
	 * @param body
	 */
	public final void submit(String url, String body) {
		// waiting is cleared before busy is read: a call during a post makes run loop straight back
		// after that post and send these values; otherwise the interrupt wakes run from its sleep
		// (or ends it at once, when run is just going to sleep). The url goes last:
		// run sends once it sees a url, so the other values must be in place by then.
		this.pendingBody = body;
		this.timeoutMs = 4500;
		this.retries = 3;
		this.pendingUrl = url;
		waiting = false;
		if (!busy) {
			interrupt();
		}
	}

	/**
	 * Sends the pending request, then sleeps until woken.
	 */
	@Override
	public final void run() {
		while (!stopped) {
			waiting = true;
			// An empty url means there is nothing to send. pendingUrl is never cleared,
			// so every wake posts the stored request again.
			if (!pendingUrl.equals("")) {
				busy = true;
				response = client.post(pendingUrl, pendingBody, timeoutMs, retries);
				if (client.done && !client.timedOut) {
					// 104: request finished
					handler.sendEmptyMessage(104);
				} else {
					// 105: request failed
					handler.sendEmptyMessage(105);
				}
			}
			// busy is cleared before waiting is read: a submit from now on either interrupts the
			// sleep below or clears waiting in time for this check.
			busy = false;
			if (!waiting)
				continue;
			try {
				if (!stopped) {
					// 999999999 ms is about 11.6 days, so in practice the thread only runs again
					// when interrupted.
					Thread.sleep(999999999l);
				}
			} catch (InterruptedException ex) {
				continue;
			}
		}
	}
}
