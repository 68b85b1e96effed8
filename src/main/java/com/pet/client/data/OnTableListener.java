/*
 * Callback that RosterTable.notifyOnTableListeners invokes on every registered listener.
 */
package com.pet.client.data;

public interface OnTableListener {
    public void onDataChage();
}
