package com.altatix.aiagent.decision

/**
 * Where confidence scores come from, and what they should not be read as.
 *
 * Different providers produce their scores by different mechanisms:
 * - Google documents its score as a calibrated P(true).
 * - Perplexity says identical requests can differ in the second decimal, and that thresholds
 *   need recalibrating when the model version changes.
 * - OpenAI makes no calibration claim and tells users to set thresholds with labeled examples.
 * - A plain chat model produces a *stated* number it was asked to write.
 *
 * So a score must not be presented as interchangeable across providers, and this type
 * carries that caveat alongside the number.
 */
public data class ScoreScale(
    /** Stable identifier, e.g. "gemini:<model>" or "openai:<model>". */
    val source: String,
    /** What the number means on this source. */
    val meaning: ScoreMeaning,
    /** Lowest plausible value on this source. */
    val min: Double = 0.0,
    /** Highest plausible value on this source. */
    val max: Double = 1.0,
    /** True when the provider documents the number as a calibrated estimate. */
    val calibrationClaimed: Boolean = false,
    /** Plain-language caveat about reading the number. */
    val note: String = "",
) {
    /**
     * Each factory puts the model name into source. Because this is a data class, two scales for
     * different model versions are never equal. Only gemini narrows the default 0.0 to 1.0 range.
     */
    public companion object {
        /**
         * Gemini's documented range stops short of 0 and 1, so a Gemini score of 0.01 is its
         * firmest "no". Testing a Gemini score against exactly 0.0 would therefore never match.
         * The gemini note string restates these bounds as text, so change both together.
         */
        private const val GEMINI_MIN = 0.01
        /**
         * This is the upper twin of GEMINI_MIN. The note also describes confidence as max(p, 1 -
         * p), so a score of 0.99 and one of 0.01 are equally confident.
         */
        private const val GEMINI_MAX = 0.99

        /** Google: a calibrated P(true). */
        public fun gemini(model: String): ScoreScale = ScoreScale(
            source = "gemini:$model",
            meaning = ScoreMeaning.PROBABILITY,
            min = GEMINI_MIN,
            max = GEMINI_MAX,
            calibrationClaimed = true,
            note = "Google documents it as a calibrated P(true), bounded to [0.01, 0.99]: a score " +
                "is never exactly 0 or 1, so 0.01 is Gemini's \"no\". Google defines confidence as " +
                "max(p, 1 - p), so 0.5 is the least confident answer.",
        )

        /** OpenAI: not calibrated; users are told to calibrate themselves. */
        public fun openai(model: String): ScoreScale = ScoreScale(
            source = "openai:$model",
            meaning = ScoreMeaning.PROBABILITY,
            note = "The probability that the statement is true. OpenAI makes no calibration claim " +
                "and tells users to set thresholds with labeled examples. In this library's runs " +
                "the scores sat close to 0 or 1, and some needed tools scored under 0.1.",
        )

        /** Perplexity: not stable across calls or model versions. */
        public fun perplexity(model: String): ScoreScale = ScoreScale(
            source = "perplexity:$model",
            meaning = ScoreMeaning.PROBABILITY,
            note = "The probability of yes, from 0 to 1. Perplexity says identical requests can " +
                "differ in the second decimal and that thresholds need recalibrating when the " +
                "model version changes. Values near 0.5 mean the model is unsure.",
        )

        /** A plain chat model: the number is something the model was asked to write. */
        public val CHAT_MODEL: ScoreScale = ScoreScale(
            source = "chat-model",
            meaning = ScoreMeaning.STATED,
            note = "A number the model wrote when asked for a probability. It is not one: two " +
                "models, or two prompts, can give the same evidence very different numbers. " +
                "Compare scores within one call only.",
        )

        /** Any source without a documented meaning. */
        public val UNSPECIFIED: ScoreScale = ScoreScale(
            source = "unspecified",
            meaning = ScoreMeaning.UNSPECIFIED,
        )
    }
}
