/*
 * Empty marker interface grouping save callbacks such as onSaveAvatorListener.
 */
package com.quarafen.core.listener;

public interface onSaveListener extends BaseManagerInterface {

}
