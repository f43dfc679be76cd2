/*
 * Lets a hook inspect or replace a model response for a turn; it may return null.
 */
package com.altatix.aiagent.turn

import com.altatix.aiagent.model.ModelResponse

interface ResponseInterceptor {
    suspend fun intercept(response: ModelResponse, turn: TurnContext): ModelResponse?
}
