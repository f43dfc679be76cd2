package com.altatix.aiagent.internal

import com.altatix.aiagent.execution.TurnInput
import java.util.UUID

/**
 * Id and digest derivation for turns and their entries.
 *
 * Apart from [newUserEntry], every id is a pure function of the turn id plus a position label.
 */
internal object TurnIds {
    /**
     * The same conversation and request always give the same turn id, so a repeated request
     * resolves to the same turn.
     */
    fun turn(
        conversationId: String,
        requestId: String,
    ): String = "turn_" + Digests.id(conversationId, requestId)

    /**
     * This is the default user entry id; operation treats it like an empty one.
     */
    fun userEntry(turnId: String): String = "$turnId:u"

    /** Fresh, random user-entry id. */
    fun newUserEntry(turnId: String): String = "$turnId:u." + UUID.randomUUID().toString().replace("-", "").take(16)

    fun assistantEntry(
        turnId: String,
        iteration: Int,
    ): String = "$turnId:a$iteration"

    /**
     * The call id is digested and cut to 16 hex chars, so its own characters, such as ':', never
     * appear in the entry id.
     */
    fun toolEntry(
        turnId: String,
        iteration: Int,
        callId: String,
    ): String = "$turnId:t$iteration:" + Digests.id(callId).take(16)

    /**
     * The tool operation's identity, derived from the iteration and the call id.
     */
    fun operation(
        turnId: String,
        iteration: Int,
        callId: String,
    ): String = "$turnId:op$iteration:" + Digests.id(callId).take(16)

    /**
     * Like the three-argument [operation], but a non-empty [userEntryId] other than the turn's
     * default user entry is also folded into the digest.
     */
    fun operation(
        turnId: String,
        userEntryId: String,
        iteration: Int,
        callId: String,
    ): String =
        if (userEntryId.isNotEmpty() && userEntryId != userEntry(turnId)) {
            "$turnId:op$iteration:" + Digests.id(userEntryId, callId).take(16)
        } else {
            // An empty or default user entry id gives the same operation id as the three-argument
            // form, so those cases always match.
            operation(turnId, iteration, callId)
        }

    /**
     * Digest of the turn request: agent, text, parent entry, model, attachments and, when set,
     * the reasoning effort.
     */
    fun requestDigest(input: TurnInput): String =
        Digests.sha256(
            *(
                listOf(
                    input.agentName,
                    input.text,
                    input.parentEntryId,
                    input.model,
                    input.attachments.joinToString("|") {
                        "${it.mimeType}:${it.url}:${it.base64?.let { payload -> Digests.id(payload) }}${it.name?.let { n -> ":$n" } ?: ""}" +
                            (it.ref?.let { r -> ":ref=$r" } ?: "")
                    },
                )
                    + listOfNotNull(input.reasoningEffort?.let { "reasoningEffort=${it.name}" })
            ).toTypedArray(),
        )
}
