/*
 * Enumerates two cache categories.
 */
package site.obvoro.common.core;

/**
 * 缓存类别
 */
public enum BufferType {
    getUserForm, getKanBan
}
