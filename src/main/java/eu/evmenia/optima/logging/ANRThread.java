/*
 * Watches the main thread for hangs. Once a second it posts a tiny task to the main looper and
 * waits up to TIMEOUT seconds for that task to run. If the task never runs, the main thread's
 * stack trace goes to the app logger and Logcat, and the process exits with code 2. The
 * constructor must be called on the main thread, and monitoring begins when the thread is started.
 */
package eu.evmenia.optima.logging;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.evmenia.optima.WebService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ANRThread extends Thread {

	public static final int TIMEOUT = 10; //10 seconds misbehavior means ANR

	private Handler uiHandler = null;
	private Thread mainThread = null;
	/**
	 * Static flag set when run starts looping and cleared when run leaves by any path.
	 */
	public static boolean isRunning = false;

	/**
	 * Binds the handler to the main looper and throws IllegalArgumentException when called from
	 * any other thread, because the stack trace later read from mainThread must belong to that
	 * looper's thread.
	 */
	public ANRThread() {
		WebService.logger.log("creating ANR thread", "ANR");
		this.uiHandler = new Handler(Looper.getMainLooper());
		this.mainThread = this.uiHandler.getLooper().getThread();
		if (this.mainThread != Thread.currentThread()) //we are not on the UI thread!
			throw new IllegalArgumentException("not on UI thread");
	}

	@Override
	public void run() {

		WebService.logger.log("ANR thread is now running", "ANR");
		isRunning = true;

		try {
			while (true) {

				Thread.sleep(1000);

				// A fresh one-slot queue is made each round, so a late answer from an earlier
				// round can never satisfy this round's wait; with one add per queue the add never
				// finds it full.
				final ArrayBlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(1);
				this.postUIMessage(queue);

				// poll returns null only if the posted task has not run within TIMEOUT seconds,
				// meaning the main looper was blocked that long.
				if (queue.poll(TIMEOUT, TimeUnit.SECONDS) == null){ //timeout of 10 seconds
					//ANR detected
					this.logANR();
					this.handleANR();
					isRunning = false;
					interrupt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			isRunning = false;
		}
	}

	private void logANR() {

		WebService.logger.log("ANR detected!", "ANR");
		Log.d("eu.evmenia.optima2.logging.ANRThread", "ANR detected!");
		StackTraceElement[] stackTraces = this.mainThread.getStackTrace();
		WebService.logger.log("ANR StackTrace:", "ANR");
		for (StackTraceElement e : stackTraces){
			Log.d("eu.evmenia.optima2.logging.ANRThread", e.toString());
			WebService.logger.log(e.toString(), "ANR");
		}
	}

	private void handleANR() {
		WebService.logger.log("terminating Optima with return code: 2", "ANR");
		Log.d("eu.evmenia.optima2.logging.ANRThread", "handling ANR");
		System.exit(2);
	}

	private void postUIMessage(final ArrayBlockingQueue<Integer> queue) {
		this.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				queue.add(1);
			}
		});
	}

}
