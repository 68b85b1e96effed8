package com.pet.client.net;

/**
 * A request or its answer; JSONAsClient marks a packet RESULT before it parses the answer.
 */
public abstract class Packet {

	public enum Type {
		GET, SET, RESULT, ERROR
	}

	private Type mType = Type.GET;

	public Type getType() {
		return mType;
	}

	public void setType(Type type) {
		this.mType = type;
	}
}
