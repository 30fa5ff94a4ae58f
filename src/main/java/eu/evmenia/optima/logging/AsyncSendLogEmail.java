/*
 * Mails the log file in the background. doInBackground builds an HTML body with the ethernet and
 * WiFi MAC addresses and device details, attaches the file at Logger.logPath and sends it over
 * SMTP with SSL on port 465. After a successful send the log file is deleted, so the logger thread
 * starts a fresh one with a new preferences header. onPostExecute shows a toast only for manual
 * sends; periodic sends started by the alarm receiver stay silent.
 */
package eu.evmenia.optima.logging;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import eu.evmenia.optima.R;
import eu.evmenia.optima.Utils;
import eu.evmenia.optima.WebService;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class AsyncSendLogEmail extends AsyncTask<Void, Void, Boolean> {

	private Context context = null;
	private boolean isPeriodicEmail = false;

	/**
	 * The sender address is also the SMTP login user, paired with the password in the
	 * authenticator below.
	 */
	private String emailAddress = "logging@mail.example";
	private String emailPassword = "<EMAIL_PASSWORD>";
	private String emailRecipient = "logging@mail.example";

	/**
	 * Creates the shared logger from the default preferences if none exists yet, because every
	 * later step writes to it.
	 */
	public AsyncSendLogEmail(Context context, boolean isPeriodicMail) {
		this.context = context;
		this.isPeriodicEmail = isPeriodicMail;

		if (WebService.logger == null){
			WebService.logger = new Logger(PreferenceManager.getDefaultSharedPreferences(this.context));
		}

		WebService.logger.log("initializing AsyncSendEmail", "EMAIL");
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		WebService.logger.log("creating e-mail, isPeriodicMail = " + this.isPeriodicEmail, "EMAIL");

		boolean result = false;

		String ethMAC = Utils.getMACAddress("eth0");
		String wifiMAC = Utils.getMACAddress("wlan0");
		String deviceString;
		if (this.isPeriodicEmail) {
			deviceString = "A user send his logs of EvmeniaOptima2 via automatic logging, see attachment";
		} else {
			deviceString = "A user send his logs of EvmeniaOptima2, see attachment";
		}
		deviceString += "<br><br>ethernet MAC: " + ethMAC
				+ "<br>WiFi MAC: " + wifiMAC + "<br><br>";
		// Device details are optional: if any lookup throws, the error is logged and the mail
		// still goes out with only the text and MAC lines built so far.
		try {
			WindowManager wm = (WindowManager) this.context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point dimensions = new Point();
			dimensions.x = display.getWidth();//TODO deprecated
			dimensions.y = display.getHeight();//TODO deprecated
			deviceString += "DEVICE INFO:<br>" + "Optima app version: "
					+ this.context.getPackageManager().getPackageInfo(
							this.context.getPackageName(), 0).versionName
							+ " rev."
							+ this.context.getPackageManager().getPackageInfo(
									this.context.getPackageName(), 0).versionCode
									+ "<br>" + "Manufacturer: "
									+ android.os.Build.MANUFACTURER + "<br>" + "Model: "
									+ android.os.Build.MODEL + "<br>" + "Brand: "
									+ android.os.Build.BRAND + "<br>" + "Android: "
									+ android.os.Build.VERSION.RELEASE + "<br>"
									+ "Display: " + dimensions.x //TODO deprecated
									+ "x" + dimensions.y + "<br>" + "Device: " + //TODO deprecated
									android.os.Build.DEVICE + "<br>" + "Board: "
									+ android.os.Build.BOARD + "<br>" + "CPU ABI: "
									+ android.os.Build.CPU_ABI;
		} catch (Exception e2) {
			Log.d(AsyncSendLogEmail.class.getCanonicalName(), "error fetching device info: " + e2.getMessage());
			WebService.logger.log("error fetching device info: " + e2.getMessage(), "EMAIL");
			e2.printStackTrace();
		}

		// Supplies the login when the SMTP server asks for authentication, which mail.smtp.auth
		// set to true requires.
		Authenticator authenticator = new Authenticator() {

			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(AsyncSendLogEmail.this.emailAddress, AsyncSendLogEmail.this.emailPassword);
			}
		};

		// The SMTP settings are written into the JVM-wide system properties object, which then
		// serves as the session configuration.
		Properties props = System.getProperties();

		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", "smtprelaypool.ispgateway.de");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.port", "465");
		// Port 465 expects SSL from the first byte, so sockets come from SSLSocketFactory and
		// falling back to a plain socket is turned off.
		props.put("mail.smtp.socketFactory.port", "465");
		props.put("mail.smtp.socketFactory.class",
				"javax.net.ssl.SSLSocketFactory");
		props.put("mail.smtp.socketFactory.fallback", "false");

		Session session = Session.getDefaultInstance(props, authenticator);

		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(this.emailAddress));
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(
					this.emailRecipient));

			if (this.isPeriodicEmail) {
				message.setSubject("EVMENIA OPTIMA2 periodic logging");
			} else {
				message.setSubject("EVMENIA OPTIMA2 log");
			}

			// Two parts: the HTML body first, then the log file as an attachment whose file name
			// is its full path.
			Multipart multipart = new MimeMultipart();

			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(deviceString,
					"text/html; charset=utf-8");
			multipart.addBodyPart(messageBodyPart);

			messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(Logger.logPath);
			messageBodyPart.setDataHandler(new DataHandler(source));
			messageBodyPart.setFileName(Logger.logPath);
			multipart.addBodyPart(messageBodyPart);

			message.setContent(multipart);
			Transport.send(message);
			Log.d(AsyncSendLogEmail.class.getCanonicalName(), "log sent");
			WebService.logger.log("log sent", "EMAIL");
			// Deleting after sending keeps the next mail from repeating these lines; Logger.run
			// sees the missing file and recreates it with a header.
			if (!WebService.logger.deleteLogFile()) {
				Log.d(AsyncSendLogEmail.class.getCanonicalName(), "failed deleting log");
				WebService.logger.log("failed deleting log", "EMAIL");
			}
			// Reached only after Transport.send returned without throwing, whatever the delete
			// step reported.
			result = true;

		} catch (Exception e) {
			Log.d(AsyncSendLogEmail.class.getCanonicalName(), "failed sending log: " + e.getMessage());
			WebService.logger.log("error sending log: " + e.getMessage(), "EMAIL");
			e.printStackTrace();
		}

		WebService.logger.log("sending log routine result: " + result, "EMAIL");

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!this.isPeriodicEmail){ //manual e-mail means we wait for result
			if (result) {
				Toast.makeText(this.context, R.string.sendLogsSuccess,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this.context, R.string.sendLogsError,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
