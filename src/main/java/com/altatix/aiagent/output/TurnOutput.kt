/*
 * One typed turn output: kind, id, JSON data, optional source.
 */
package com.altatix.aiagent.output

import com.fasterxml.jackson.databind.JsonNode

data class TurnOutput(
    val kind: String,
    val id: String,
    val data: JsonNode,
    val source: String? = null,
)
