package com.elrifen.library.holder;

/**
 * 云：负责管理云中心的所有通信.
 */
public interface CloudClient {
}
