/*
 * Outcome of a request; the result handlers treat only SUCC as success.
 */
package com.pet.client.net;

public enum State {
	INIT,
	SUCC,
	FAIL,
	ERROR,
	NONET
}
