package com.umeng.message.entity;

/**
 * Stand-in for Umeng push's message (no registry serves the SDK): its custom text.
 */
public class UMessage {

	public String custom;
}
