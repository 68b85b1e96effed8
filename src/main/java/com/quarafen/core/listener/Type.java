package com.quarafen.core.listener;

/**
 * 数据变化的类型
 */
public enum Type {
	/**
	 * Values are passed to OnRefreshListener.onRefrensh to name the changed data set.
	 */
	Chat,/* 聊天信息 */
	Message,
	MucChat, /* 组成员列表 */
	Roster
}
