package eu.evmenia.optima;

import android.content.Context;

import eu.evmenia.optima.logging.AppLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs an uncaught exception with its stack trace, then hands it to the handler that was the
 * default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
  private Thread.UncaughtExceptionHandler defaultHandler = null;

  public CrashHandler(Context context)
  {
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    // The activity and the service both install one: the later hands on past the earlier, so a
    // crash is logged once.
    if (defaultHandler instanceof CrashHandler)
      defaultHandler = ((CrashHandler) defaultHandler).defaultHandler;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable)
  {
    StringWriter stackTrace = new StringWriter();
    throwable.printStackTrace(new PrintWriter(stackTrace));
    AppLog.log("CRASH", "uncaught exception in thread " + thread.getName() + ": " + stackTrace);
    if (defaultHandler != null)
      defaultHandler.uncaughtException(thread, throwable);
  }
}
