package com.altatix.aiagent.internal.model

import com.altatix.aiagent.model.FallbackPolicy
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelRequest
import com.altatix.aiagent.model.ModelResponse
import com.altatix.aiagent.model.ModelStreamListener
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Routes a turn to [primary] and, when it fails in a way [policy] accepts,
 * to [fallback] instead.
 *
 * Once a fallback is taken, the primary is parked for [parkFor]: the next
 * turns go straight to [fallback] instead of trying the primary again.
 */
public class FallbackModelClient(
    internal val primary: ModelClient,
    internal val fallback: ModelClient,
    private val policy: FallbackPolicy = FallbackPolicy.UNAVAILABLE,
    private val parkFor: Duration = Duration.ofMinutes(5),
    private val nanoTime: () -> Long = System::nanoTime,
) : ModelClient {

    /** Monotonic deadline until which the primary is skipped; [Long.MIN_VALUE] means healthy. */
    private val parkedUntil = AtomicLong(Long.MIN_VALUE)

    /**
     * Reports the primary's id even on turns the fallback answers.
     */
    override val modelId: String? get() = primary.modelId

    // A turn can land on either model, so deferred tools are only
    // supported when both models support them.
    override val supportsDeferredTools: Boolean
        get() = primary.supportsDeferredTools && fallback.supportsDeferredTools

    override suspend fun generate(request: ModelRequest, stream: ModelStreamListener?): ModelResponse {
        val parked = parkedUntil.get()
        // Compared by difference, as System.nanoTime requires, so clock overflow does not misorder
        // deadlines. Once the deadline passes, the primary is tried again.
        if (parked != Long.MIN_VALUE && nanoTime() - parked < 0) {
            return fallback.generate(request, stream).copy(
                fallbackReason = "primary parked after outage",
            )
        }

        // Fallback is only safe before the primary has spoken: once it has
        // started a reply, routing elsewhere would write over it.
        val emitted = AtomicBoolean(false)
        // With no stream, emitted stays false, so a non-streaming turn can always fall back.
        val tracked = stream?.let { delegate ->
            ModelStreamListener { delta ->
                emitted.set(true)
                delegate.onTextDelta(delta)
            }
        }

        return try {
            primary.generate(request, tracked)
        } catch (e: Exception) {
            // Cancellation is the user or the turn stopping, not a provider outage.
            if (e is CancellationException || emitted.get() || !policy.shouldFallback(e)) throw e
            // The deadline counts from this failure; the default 5 minutes adds 300,000,000,000
            // ns.
            parkedUntil.set(nanoTime() + parkFor.toNanos())
            // The fallback reason carries the primary's error, or its class name when it has
            // none.
            fallback.generate(request, stream).copy(fallbackReason = e.message ?: e.javaClass.simpleName)
        }
    }
}
