/*
 * Writes messages to android.util.Log under one tag, passing every level through largeLog so long
 * text is split across several entries. Debug and verbose calls are dropped unless a debugger was
 * attached when the class loaded; error, warning and info are always written. All methods
 * synchronize on the logger, so the pieces of one message are not interleaved with another call on
 * the same instance.
 */
package ru.zenlaro.android.restapi;

import android.os.Debug;
import android.util.Log;

public class SimpleLogger {

	private String tag;
	/**
	 * Fixed once at class load, so a debugger attached later does not turn on d and v output.
	 */
	private static final boolean isProducation = !Debug.isDebuggerConnected();
	private static final int LOGGER_ENTRY_MAX_LEN = 2048;
	
	public static boolean isProduction() {
		return isProducation;
	}
		
	public SimpleLogger(String tag) {
		this.tag = tag;
	}

	public synchronized void e(String msg) {
		largeLog(Log.ERROR, msg);
	}
	
	public synchronized void w(String msg) {
		largeLog(Log.WARN, msg);
	}
	
	public synchronized void i(String msg) {
		largeLog(Log.INFO, msg);
	}

    // Splits long messages into chunks that fit into a single log entry
    public synchronized void largeLog(int priority, String msg) {
        if (msg == null) {
            // A null message logs an empty entry instead of throwing.
            Log.println(priority, tag, "");
        } else if (msg.length() > LOGGER_ENTRY_MAX_LEN) {
            Log.println(priority, tag, msg.substring(0, LOGGER_ENTRY_MAX_LEN));
            // Recursion on the remainder: a 5000-character message logs 2048, then 2048, then 904
            // characters.
            largeLog(priority, msg.substring(LOGGER_ENTRY_MAX_LEN));
        } else {
            Log.println(priority, tag, msg);
        }
    }
	
	public synchronized void d(String msg) {
		if (!isProducation) {
            largeLog(Log.DEBUG, msg);
		}
	}
	
	public synchronized void v(String msg) {
		if (!isProducation) {
            largeLog(Log.VERBOSE, msg);
		}
	}
}
