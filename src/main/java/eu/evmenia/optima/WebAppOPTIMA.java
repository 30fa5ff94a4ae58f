package eu.evmenia.optima;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ViewGroup;

import org.apache.cordova.CordovaInterface;

/**
 * Older web screen: shows the web view that WebService keeps, with a progress dialog while the
 * page loads.
 */
public class WebAppOPTIMA extends Activity implements CordovaInterface {

	public static boolean				isRunning			= false;
	public static boolean				isShowing			= false;
	public static boolean				deleteCache			= false;
	public static boolean				reloadApp			= false;
	public static int					orientation			= ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	public static Activity				act;
	public static Context				ctx;
	public static Handler				handler;
	public static ProgressDialog		pd;
	private WebService					mService;

	private final ServiceConnection		mConnection			= new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((WebService.LocalBinder) binder).getService();
			showWebView();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRunning = true;

		setContentView(R.layout.webview);

		// WebService reads these as soon as it starts
		act = this;
		ctx = this;
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// message 0: the service has news; the dialog goes once it is no longer loading
				if (msg.what == 0 && (mService == null || !mService.isLoading) && pd != null) {
					pd.dismiss();
				}
			}
		};

		pd = new ProgressDialog(this);
		pd.setTitle(getString(R.string.app_name));
		pd.setMessage(getString(R.string.loadingContent));
		pd.setCancelable(false);
		pd.show();

		Intent service = new Intent(this, WebService.class);
		startService(service);
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);

		handleAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleAction(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isShowing = true;

		// a changed connection setting asks for a clean start of the web view
		if (deleteCache && mService != null) {
			mService.clearCaches();
			deleteCache = false;
			mService.updateSharedPrefsFromProp();
			mService.initializeWebView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isShowing = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
		if (pd != null) {
			pd.dismiss();
		}
		unbindService(mConnection);
	}

	/*
	 * Helper Method
	 * Handles the "action" extra sent by the receivers and the service
	 */
	private void handleAction(Intent intent) {
		String action = intent.getStringExtra("action");

		if ("action_close_web_optima".equals(action)) {
			stopService(new Intent(this, WebService.class));
			finish();
		} else if ("action_restart_web".equals(action)) {
			showWebView();
		}
	}

	/*
	 * Helper Method
	 * Puts the service's current web view into the holder
	 */
	private void showWebView() {
		if (mService == null || mService.mWebView == null) {
			return;
		}
		ViewGroup holder = (ViewGroup) findViewById(R.id.webContent);
		if (mService.mWebView.getParent() != null) {
			((ViewGroup) mService.mWebView.getParent()).removeView(mService.mWebView);
		}
		holder.addView(mService.mWebView);
	}
}
