/*
 * Writes log lines to one file on external storage through a producer-consumer queue. Any thread
 * calls log, which only enqueues a LogMessage, while run takes messages one by one and appends
 * them with a timestamp and category. Each file starts with a header of all shared preferences
 * closed by the SEPARATOR line, and init counts header and message lines so the size cap can be
 * kept. Once more than MAX_MESSAGES messages are held, the oldest are dropped and the header is
 * rewritten.
 */
package eu.evmenia.optima.logging;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Logger implements Runnable {

	public static final String logPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Optima2_log.txt";

	public static final int MAX_MESSAGES = 20000;
	public static final int MIN_MESSAGES = 2000;

	public static final String SEPARATOR = "### BEGIN LOG ###";
	public static final String PREFERENCES = "### PREFERENCES ###";

	public static boolean running = false;

	/**
	 * Unbounded, so put never waits for space; messages pile up until run takes them.
	 */
	private final BlockingQueue<LogMessage> queue = new LinkedBlockingQueue<LogMessage>();

	private final File logFile = new File(logPath);

	private SharedPreferences sharedPreferences = null;

	/**
	 * Message lines after the header, compared against MAX_MESSAGES.
	 */
	private int messageCount = 0;
	/**
	 * Header lines, counting the PREFERENCES and SEPARATOR lines themselves.
	 */
	private int infoLineCount = 0;

	public Logger(SharedPreferences sharedPreferences) {

		this.sharedPreferences = sharedPreferences;

		this.init();
	}


	public void log(String message) {
		LogMessage lm = new LogMessage(message);
		this.log(lm);
	}

	public void log(String message, String category) {
		LogMessage lm = new LogMessage(message, category);
		this.log(lm);
	}


	public void log(LogMessage lm) {
		try {
			this.queue.put(lm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	//deletes the log file if it exists; always returns true
	public boolean deleteLogFile(){
		boolean result = true;
		if (this.logFile.exists()){
			this.logFile.delete();
		}
		return result;
	}

	public File getLogFile() {
		return this.logFile;
	}


	@Override
	public void run() {

		this.running = true;

		// Polls every 5 seconds until external storage is mounted, because the log file lives
		// there.
		while (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {

			BufferedWriter bw = new BufferedWriter(new FileWriter(
					this.logFile, true));

			while (true) {

				// The file may be deleted elsewhere, for example after the log mail; init rebuilds
				// it with a fresh header and the writer is reopened on the new file.
				if (!this.logFile.exists()){
					//log file got deleted, so we recreate it
					this.init(); //before writing we need to initialize the log again
					bw.close();
					bw = new BufferedWriter(new FileWriter(this.logFile, true));
				}

				LogMessage logMessage = this.queue.take();

				// A message taken while enableLogs is false is dropped, not kept for later.
				if (this.sharedPreferences.getBoolean("enableLogs", true)) {

					this.writeLogMessage(bw, logMessage);
					this.messageCount++;

					if (this.messageCount > MAX_MESSAGES){
						//got too long -> cut messages down to MIN_MESSAGES
						bw.close();
						// Example: with a 10-line header and 20001 messages the file has 20011
						// lines; skipping 10 + 18000 leaves the newest 2001 messages.
						this.removeFirstLogMessages(this.infoLineCount+18000);
						bw = new BufferedWriter(new FileWriter(
								this.logFile, true));
					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {

		try {
			this.infoLineCount = 0;
			this.messageCount = 0;

			// Header lines are counted up to and including the SEPARATOR line; everything after it
			// counts as a message.
			if (this.logFile.exists()) { //log already exists -> check message count
				BufferedReader br = new BufferedReader(new FileReader(this.logFile)); //TODO not efficient, write separate function for it
				String line = null;
				boolean stillInfoLine = true;
				while (true){
					line = br.readLine();
					if (line == null)
						break;

					if (stillInfoLine)
						this.infoLineCount++;
					else
						this.messageCount++;

					if (line.equals(SEPARATOR)){
						stillInfoLine = false;
					}
				}
				br.close();

				// Without a separator the whole file is treated as messages and the header count
				// is zero.
				if (stillInfoLine){ //have not detected separator
					this.messageCount = this.infoLineCount;
					this.infoLineCount = 0;
				}

			} else { //log does not yet exist -> create file and write preferences to it
				this.logFile.createNewFile();
				this.writePreferences(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void removeFirstLogMessages(int numberLinesToSkip){
		try {
			BufferedReader br = new BufferedReader(new FileReader(this.logFile));
			String line;
			StringBuffer stringBuffer = new StringBuffer("");
			int nline = 1;
			int mesCount = 0;
			while (true){
				line = br.readLine();
				if (line == null)
					break;
				if (nline > numberLinesToSkip){
					stringBuffer.append(line + "\n");
					mesCount++;
				}
				nline++;
			}
			br.close();
			//now stringBuffer contains the new log without the first messages
			//hence we delete the current log and write preferences to a new one
			this.deleteLogFile();
			// With the file gone, init writes a new preferences header and resets the counts;
			// messageCount is then set to the kept lines appended below.
			this.init();
			BufferedWriter bw = new BufferedWriter(new FileWriter(
					this.logFile, true));
			bw.write(stringBuffer.toString());
			bw.close();
			this.messageCount = mesCount;
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	private void writePreferences(boolean wipeLog) {
		try {
			if (wipeLog) {
				FileWriter fw = new FileWriter(this.logFile);
				fw.close();
				this.messageCount = 0;
			}

			// Two fixed lines, PREFERENCES and SEPARATOR, plus one per preference added in the
			// loop.
			this.infoLineCount = 2;
			BufferedWriter bw = new BufferedWriter(new FileWriter(
					this.logFile, true));
			bw.write(PREFERENCES);
			bw.newLine();

			Map<String,?> keys = this.sharedPreferences.getAll();

			String logLine = null;
			for(Map.Entry<String,?> entry : keys.entrySet()){
				logLine = entry.getKey() + " = ";

				// A null preference value is written as just the key followed by " = ".
				if (entry.getValue() != null){
					logLine += entry.getValue().toString();
				}

				bw.write(logLine);
				bw.newLine();
				this.infoLineCount++;

			}

			bw.write(SEPARATOR);
			bw.newLine();

			bw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void writeLogMessage(BufferedWriter bw, LogMessage lm) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd_HH:mm:ss");
			Date date = new Date(lm.getTimestamp());
			// Line form is [yyyy-MM-dd_HH:mm:ss]: [category]: message, flushed after each line so
			// the file on disk stays current for the mail sender.
			String logLine = "[" + sdf.format(date) + "]: ["
					+ lm.getCategory() + "]: " + lm.getMessage();
			bw.write(logLine);
			bw.newLine();
			bw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
