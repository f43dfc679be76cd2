/*
 * Holds mutable settings that a ModelProvider receives when creating a client; nullable fields
 * start unset, streaming is on and Chat Completions is the default API.
 */
package com.altatix.aiagent.model

import com.altatix.aiagent.AgentDsl
import java.time.Duration

@AgentDsl
public class ModelOptions {
    public var apiKey: String? = null
    public var baseUrl: String? = null
    public var temperature: Double? = null
    public var maxOutputTokens: Int? = null
    public var timeout: Duration? = null
    public var maxRetries: Int? = null
    public var reasoningEffort: ReasoningEffort? = null
    public var streaming: Boolean = true
    public var openAiApi: OpenAiApi = OpenAiApi.CHAT_COMPLETIONS
    /**
     * Prints only whether apiKey is set, never its value, and labels a null key as coming from the
     * environment.
     */
    override fun toString(): String {
        return "ModelOptions(apiKey=${if (apiKey == null) "from environment" else "set"}, baseUrl=$baseUrl, temperature=$temperature, maxOutputTokens=$maxOutputTokens, timeout=$timeout, maxRetries=$maxRetries, reasoningEffort=$reasoningEffort, streaming=$streaming, openAiApi=$openAiApi)"
    }
}
