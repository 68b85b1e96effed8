/*
 * Marker type with no methods; handlers choose callbacks by testing the listener's subtype.
 */
package com.pet.client.net;

public interface ResultListener {
}
