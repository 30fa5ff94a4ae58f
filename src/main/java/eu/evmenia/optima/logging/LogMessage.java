/*
 * Holds one log entry: its text, a category that defaults to APP, and the creation time in
 * milliseconds, which Logger later formats as the line's date.
 */
package eu.evmenia.optima.logging;

public class LogMessage {

	public static final String DEFAUL_CATEGORY = "APP";

	private long timestamp = 0;
	private String message = null;
	private String category = null;

	public LogMessage(String message) {
		this.message = message;
		this.category = LogMessage.DEFAUL_CATEGORY;
		this.timestamp = System.currentTimeMillis();
	}

	public LogMessage(String message, String category) {
		this.message = message;
		this.category = category;
		this.timestamp = System.currentTimeMillis();
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getMessage() {
		return this.message;
	}

	public String getCategory(){
		return this.category;
	}

}
