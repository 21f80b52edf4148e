/*
 * Runs a subclass's execInBackground on AsyncTask's thread pool, calling onPreExecute before it
 * and onPostExecute after it on the main thread.
 */
package com.peldeto.ixapp.activities.common;

import android.os.AsyncTask;

public abstract class AsyncCommand {

	private Command mCommand;

	public AsyncCommand() {
		mCommand = null;
	}

	protected void onPreExecute() { }

	protected abstract void execInBackground();

	protected abstract void onPostExecute();

	public final void execute() {
		// A new AsyncTask is made on each call because an instance can run only once, so execute
		// may be called repeatedly.
		mCommand = new Command();
		mCommand.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
	}

	private class Command extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			AsyncCommand.this.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			AsyncCommand.this.execInBackground();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AsyncCommand.this.onPostExecute();
		}

	}

}
