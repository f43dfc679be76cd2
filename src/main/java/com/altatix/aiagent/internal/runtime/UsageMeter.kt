package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.message.TokenUsage

import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element that accumulates [TokenUsage] across the model calls made under it.
 */
internal class UsageMeter : AbstractCoroutineContextElement(Key) {
  private val total = AtomicReference(TokenUsage.ZERO)

  val usage: TokenUsage
    get() = total.get()

  fun add(usage: TokenUsage) {
    // updateAndGet retries on contention, so adds from parallel calls under one meter are never
    // lost.
    total.updateAndGet { it + usage }
  }

  /**
   * The companion is the key, so coroutineContext[UsageMeter] finds this meter.
   */
  companion object Key : CoroutineContext.Key<UsageMeter>
}
