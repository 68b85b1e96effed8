/*
 * Callback telling a listener which kind of data, by Type, changed.
 */
package com.quarafen.core.listener;

public interface OnRefreshListener extends BaseManagerInterface {

    void onRefrensh(Type t);

}
