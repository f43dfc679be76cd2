@file:JvmName("TelemetryRecordKt")

package com.altatix.aiagent.telemetry

/**
 * Runs [transform] on every value in the `metadata` namespace (identified by the `metadata.`
 * prefix); other attributes pass through unchanged.
 */
internal fun mapMetadata(attributes: Map<String, String>, transform: (String) -> String): Map<String, String> =
    if (attributes.keys.none { it.startsWith("metadata.") }) {
        // With no metadata keys, the same map is returned and transform is never called.
        attributes
    } else {
        attributes.mapValues { (k, v) -> if (k.startsWith("metadata.")) transform(v) else v }
    }
