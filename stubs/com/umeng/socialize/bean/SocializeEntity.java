package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng social's share entity (no registry serves the SDK).
 */
public class SocializeEntity {
}
