/*
 * Abstract logger declaring three tag-and-message methods that subclasses such as SysLog
 * implement.
 */
package com.quarafen.core.logger;

public abstract class Logger {

	public abstract void i(String tag, String msg);

	public abstract void e(String tag, String msg);

	public abstract void d(String tag, String msg);

}
