package com.altatix.aiagent.attachment

import com.altatix.aiagent.turn.AgentScope
import java.time.Duration

/**
 * Each member takes the caller's AgentScope with the ref. A null result from describe or read
 * means nothing is returned for that ref in that scope.
 */
interface AttachmentStore {
    suspend fun describe(ref: String, scope: AgentScope): StoredAttachment?
    suspend fun read(ref: String, scope: AgentScope): ByteArray?
    /**
     * A short-lived signed URL for [ref], or `null` if this store has no client-fetchable URL
     * form. A provider may also return a relative app-owned download endpoint. When non-null, the
     * capability lets tools expose [ref] over HTTPS; relative routes must be resolved and
     * authorized by the public host before crossing the network boundary.
     */
    suspend fun downloadUrl(ref: String, scope: AgentScope, ttl: Duration): String?
}
