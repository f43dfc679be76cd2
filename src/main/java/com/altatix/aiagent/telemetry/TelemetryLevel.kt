package com.altatix.aiagent.telemetry

/**
 * Severity level for [TelemetryEvent].
 */
public enum class TelemetryLevel { DEBUG, INFO, WARNING, ERROR }
