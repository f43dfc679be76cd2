package com.altatix.aiagent.telemetry

/** A cost split into input and output with its currency — arithmetic requires matching currencies. */
data class Cost(
    val input: Double,
    val output: Double,
    val currency: String = "USD",
) {
    val total: Double get() = input + output

    operator fun plus(other: Cost): Cost {
        require(currency == other.currency) { "Cannot add $currency and ${other.currency}" }
        return Cost(input + other.input, output + other.output, currency)
    }

    companion object {
        /**
         * ZERO is in USD, so adding it to a cost in another currency throws.
         */
        val ZERO: Cost = Cost(0.0, 0.0)
    }
}
