package com.jd.auntie_gang.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * 事件回传通道：打开弹窗的一方在 bridgeId 下登记回调，弹窗通过它把事件交回
 */
interface BridgeCallback {
    fun send(eventName: String?, params: Map<String, Any?>?)
}

/**
 * 按 bridgeId 缓存回调的单例
 */
class BridgeManager private constructor() {

    private val callbacks = ConcurrentHashMap<String, BridgeCallback>()

    /**
     * 登记回调，同一 bridgeId 以后登记的为准
     */
    fun put(bridgeId: String, callback: BridgeCallback) {
        callbacks[bridgeId] = callback
    }

    /**
     * The callback registered for bridgeId, or null when none is (or bridgeId is null).
     */
    fun get(bridgeId: String?): BridgeCallback? {
        if (bridgeId == null) return null
        return callbacks[bridgeId]
    }

    fun remove(bridgeId: String?) {
        if (bridgeId == null) return
        callbacks.remove(bridgeId)
    }

    companion object {
        @Volatile
        private var instance: BridgeManager? = null

        @JvmStatic
        fun getInstance(): BridgeManager {
            return instance ?: synchronized(this) {
                instance ?: BridgeManager().also { instance = it }
            }
        }
    }
}
