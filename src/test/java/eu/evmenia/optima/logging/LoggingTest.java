/*
 * Tests the app's file logger, the periodic log alarm and the log mails under Robolectric. Before
 * each test, startLogger mounts storage, deletes the log file and resets WebService.logger and
 * Logger.running, then reruns app.onCreate so a new logger is built from this test's preferences.
 * The logger writes on its own thread, so tests poll the file through logged and read. The mail
 * test runs a GreenMail SMTP server in a separate class loader, reaches it only by reflection
 * through call, and points the default javax.mail Session at it before anything is sent.
 */
package eu.evmenia.optima.logging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import eu.evmenia.optima.R;
import eu.evmenia.optima.WebService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.Authenticator;
import javax.mail.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The path the logger writes to; tests read it straight from disk instead of asking the
	 * logger.
	 */
	private final File log = new File(Logger.logPath);

	@Before
	public void startLogger() {
		// the logger the application starts, on this test's preferences, mounted storage and a new log file
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The parent directory is created so the logger can create the file. The old file is
		// deleted so contains() checks only see lines from this test.
		log.getParentFile().mkdirs();
		log.delete();
		// Both fields are static, so they are cleared to let app.onCreate set the logger up again
		// instead of keeping state from an earlier test.
		WebService.logger = null;
		Logger.running = false;
		app.onCreate();
	}

	private String read() throws Exception {
		// A missing file reads as "", so polling before the first write does not throw.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
	}

	/** Logs the line until the logger thread has written it (a line taken just after the file was deleted is lost). */
	private String logged(String line) throws Exception {
		// Polls up to 100 rounds of 100 ms, about 10 s. The line is logged again every tenth round
		// (i = 0, 10, …, 90), at most 10 times, so a line lost to the deletion is resent. Once the
		// line is found, the whole file text is returned.
		for (int i = 0; i < 100; i++) {
			if (i % 10 == 0)
				AppLog.log("TEST", line);
			if (read().contains(line))
				return read();
			Thread.sleep(100);
		}
		// After about 10 s the test fails and shows what the file holds.
		throw new AssertionError(line + " not logged: " + read());
	}

	@Test
	public void lineReachesTheFileOnlyWhileLogsAreOn() throws Exception {
		// With logs off, the hidden line must never be written. The one-second sleep gives the
		// logger thread time to write it if it were going to.
		prefs.edit().putBoolean("enableLogs", false).commit();
		AppLog.log("TEST", "hidden line");
		Thread.sleep(1000);
		prefs.edit().putBoolean("enableLogs", true).commit();
		String text = logged("shown line");
		// The file is expected to start with the Logger.PREFERENCES header, then have a SEPARATOR
		// line followed by a bracketed entry.
		assertTrue(text, text.startsWith(Logger.PREFERENCES + "\n") && text.contains(Logger.SEPARATOR + "\n["));
		assertTrue(text, text.contains("]: [TEST]: shown line\n"));
		assertFalse(text, text.contains("hidden line"));
	}

	@Test
	public void alarmIsSetOnlyWhileLogsAndPeriodicLogsAreOn() {
		// The shadow exposes the scheduled alarms without any real time passing.
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// With only the default settings, no alarm is expected.
		PeriodicLoggingAlarm.firstSetup(app);
		assertNull(alarms.peekNextScheduledAlarm());
		prefs.edit().putBoolean("sendPeriodicLogs", true).commit();
		PeriodicLoggingAlarm.firstSetup(app);
		// in is the delay until the alarm fires. It must be positive and at most 12 h, which is
		// 43,200,000 ms.
		long in = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
		assertTrue("in " + in, in > 0 && in <= 12 * 3600 * 1000);
		// Turning logs off cancels the alarm, even though periodic logs are still on.
		prefs.edit().putBoolean("enableLogs", false).commit();
		PeriodicLoggingAlarm.firstSetup(app);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void manualAndPeriodicMailsCarryTheLogAndARefusedSendShowsTheError() throws Exception {
		// The server starts first so its dynamic port is known for the session properties.
		Object smtp = greenMail();
		try {
			// the default session the code asks for, made first, points at the test server
			Properties props = new Properties();
			props.put("mail.smtp.host", "127.0.0.1");
			props.put("mail.smtp.port", String.valueOf(call(call(smtp, "getSmtp"), "getPort")));
			// getDefaultInstance returns the session kept in the private static defaultSession.
			// Clearing that field by reflection and then creating one with these properties makes
			// every later default-session request from the code under test get a session aimed at
			// the test server.
			Field made = Session.class.getDeclaredField("defaultSession");
			made.setAccessible(true);
			made.set(null, null);
			Session.getDefaultInstance(props, new Authenticator() {});

			// The line must be in the file before the mail is built.
			logged("manual line");
			AsyncSendLogEmail manual = new AsyncSendLogEmail(app, false);
			manual.execute();
			// A true result means the send succeeded.
			assertTrue(manual.get(30, TimeUnit.SECONDS));
			// Idling runs the task's main-thread completion, which shows the toast.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.sendLogsSuccess), ShadowToast.getTextOfLatestToast());
			// After a successful send the log no longer holds the line.
			assertFalse(read().contains("manual line"));

			logged("periodic line");
			prefs.edit().putBoolean("sendPeriodicLogs", true).commit();
			PeriodicLoggingAlarm.firstSetup(app);
			ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
			// The alarm is fired by hand to start the periodic send.
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			shadowOf(Looper.getMainLooper()).idle();
			// Waits up to 30 s until the server holds 2 messages in total: the manual one and the
			// periodic one.
			assertEquals(true, call(smtp, "waitForIncomingEmail", 30000L, 2));
			// After the alarm fires, exactly one alarm is still scheduled.
			assertEquals(1, alarms.getScheduledAlarms().size());

			// Messages are in arrival order: index 0 is the manual mail, index 1 is the periodic
			// one.
			Object[] mails = (Object[]) call(smtp, "getReceivedMessages");
			// GreenMailUtil must come from the server's own class loader so it accepts that
			// loader's message objects.
			Class<?> util = smtp.getClass().getClassLoader().loadClass("com.icegreen.greenmail.util.GreenMailUtil");
			assertEquals("EVMENIA OPTIMA2 log", call(mails[0], "getSubject"));
			assertTrue(((String) call(util, "getBody", mails[0])).contains("]: [TEST]: manual line"));
			assertEquals("EVMENIA OPTIMA2 periodic logging", call(mails[1], "getSubject"));
			assertTrue(((String) call(util, "getBody", mails[1])).contains("]: [TEST]: periodic line"));
		} finally {
			// Stopped in finally so the port is released even if an assertion fails. The refused
			// case below relies on no server listening.
			call(smtp, "stop");
		}
		// With the server gone the connection is refused. The task is expected to return false,
		// show the error toast and keep the log line.
		logged("refused line");
		AsyncSendLogEmail refused = new AsyncSendLogEmail(app, false);
		refused.execute();
		assertFalse(refused.get(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.sendLogsError), ShadowToast.getTextOfLatestToast());
		assertTrue(read().contains("refused line"));
	}

	/** GreenMail in a class loader of its own, as it asks for the default javax.mail session too (with no authenticator). */
	private static Object greenMail() throws Exception {
		List<URL> jars = new ArrayList<URL>();
		for (String c : new String[] { "com/icegreen/greenmail/util/GreenMail", "javax/mail/Session", "javax/activation/DataHandler", "org/slf4j/Logger" }) {
			String url = LoggingTest.class.getClassLoader().getResource(c + ".class").toString();
			// A resource URL has the form jar:file:/…/x.jar!/entry. substring(4) drops "jar:" and
			// cutting at "!/" drops the entry, leaving the jar's file URL.
			jars.add(new URL(url.substring(4, url.indexOf("!/"))));
		}
		ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
		Object smtp = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setup).newInstance(
				call(setup.getConstructor(int.class, String.class, String.class).newInstance(0, "127.0.0.1", "smtp"), "dynamicPort"));
		call(smtp, "start");
		return smtp;
	}

	/**
	 * Invokes the first public method with the given name and argument count, without checking
	 * parameter types. When on is a Class, its static methods are searched. invoke unboxes
	 * arguments, so 30000L reaches a long parameter.
	 */
	private static Object call(Object on, String name, Object... args) throws Exception {
		for (Method m : (on instanceof Class ? (Class<?>) on : on.getClass()).getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
				return m.invoke(on, args);
		throw new NoSuchMethodException(name);
	}
}
