package com.altatix.aiagent.suggestion

import java.time.LocalTime

/** Coarse part of day. */
public enum class DayPart {
    MORNING, AFTERNOON, EVENING;

    /**
     * Only the hour counts: 03:59 is EVENING, 04:00 MORNING, 17:59 AFTERNOON.
     */
    public companion object {
        /** 04–12 morning · 12–18 afternoon · otherwise evening. */
        public fun of(time: LocalTime): DayPart = when (time.hour) {
            in 4..11 -> MORNING
            in 12..17 -> AFTERNOON
            else -> EVENING
        }
    }
}
