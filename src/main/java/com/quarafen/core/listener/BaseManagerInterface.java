package com.quarafen.core.listener;

/**
 * manager 回调接口的基本接口
 */
public interface BaseManagerInterface {

}
