/*
 * Runs an enricher on a copy of the turn carrying a snapshot of the metadata merged so far.
 */
package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.turn.TurnContext
import com.altatix.aiagent.turn.TurnEnricher

import java.util.LinkedHashMap

internal suspend fun TurnEnricher.enrichTurn(turn: TurnContext, merged: LinkedHashMap<String, String>): Map<String, String> =
    enrich(turn.copy(metadata = merged.toMap()))
