package com.umeng.socialize.exception;

/**
 * Stand-in for Umeng social's error (no registry serves the SDK).
 */
public class SocializeException extends Exception {

	private final int errorCode;

	public SocializeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
