/*
 * Adds an extension that builds a FallbackModelClient with this client as primary, the UNAVAILABLE
 * policy by default and a five-minute parkFor duration.
 */
@file:JvmName("ModelClientKt")

package com.altatix.aiagent.model

import com.altatix.aiagent.internal.model.FallbackModelClient
import java.time.Duration

public fun ModelClient.withFallback(
    fallback: ModelClient,
    policy: FallbackPolicy = FallbackPolicy.UNAVAILABLE,
    parkFor: Duration = Duration.ofMinutes(5),
): ModelClient = FallbackModelClient(
    primary = this,
    fallback = fallback,
    policy = policy,
    parkFor = parkFor,
)
