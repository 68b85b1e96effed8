/*
 * Logger that writes each message to the console prefixed with its bracketed tag; i and d go to
 * standard output, e to standard error.
 */
package com.quarafen.core.logger;

public class SysLog extends Logger {

	@Override
	public void i(String tag, String msg) {
		StringBuffer buf = new StringBuffer();
		// No space follows the closing bracket: tag "Net" and message "up" print "[ Net ]up".
		buf.append("[ ").append(tag).append(" ]");
		buf.append(msg);
		System.out.println(buf.toString());
	}

	@Override
	public void e(String tag, String msg) {
		StringBuffer buf = new StringBuffer();
		buf.append("[ ").append(tag).append(" ]");
		buf.append(msg);
		System.err.println(buf.toString());
	}

	@Override
	public void d(String tag, String msg) {
		StringBuffer buf = new StringBuffer();
		buf.append("[ ").append(tag).append(" ]");
		buf.append(msg);
		System.out.println(buf.toString());
	}

}
