package com.example.iptv.data

/**
 * syncGet 拉回结果。
 *
 * @param reached 服务器是否成功应答
 * @param data    服务器返回的同步数据（可为 null）
 * @param pendingShare 发给本设备的待收货记录（没有时为 null）
 */
data class SyncPull(
    val reached: Boolean,
    val data: SyncData?,
    val pendingShare: PendingShare? = null,
)
