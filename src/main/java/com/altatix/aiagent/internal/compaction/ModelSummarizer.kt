package com.altatix.aiagent.internal.compaction

import com.altatix.aiagent.compaction.Summarizer
import com.altatix.aiagent.compaction.SummaryRequest
import com.altatix.aiagent.message.FinishReason
import com.altatix.aiagent.message.UserMessage
import com.altatix.aiagent.model.ModelClient
import com.altatix.aiagent.model.ModelParameters
import com.altatix.aiagent.model.ModelPurpose
import com.altatix.aiagent.model.ModelRequest

/**
 * A [Summarizer] that summarizes through the agent's own [ModelClient], via a plain
 * model call. Failures propagate.
 */
internal class ModelSummarizer(
  private val client: ModelClient,
  private val instructions: String = Summarizer.DEFAULT_INSTRUCTIONS,
) : Summarizer {

  /**
   * Builds one user message from the previous summary, when given, and the transcript, each
   * wrapped in tags, then returns the reply text with surrounding whitespace trimmed.
   */
  override suspend fun summarize(request: SummaryRequest): String {
    val prompt = buildString {
      // With no previous summary the prompt holds only the transcript block.
      request.previousSummary?.let { previous ->
        append("<previous_summary>\n").append(previous).append("\n</previous_summary>\n\n")
      }
      append("<transcript>\n").append(request.transcript).append("\n</transcript>")
    }
    // The request's token cap becomes the model's output limit, so an overlong summary ends with
    // LENGTH and fails the check below.
    val response = client.generate(
      ModelRequest(
        system = instructions,
        messages = listOf(UserMessage(prompt)),
        parameters = ModelParameters(maxOutputTokens = request.maxOutputTokens),
        purpose = ModelPurpose.SUMMARY,
      ),
    )
    // A summary cut off at the token limit is rejected rather than returned.
    check(response.finishReason != FinishReason.LENGTH) {
      "the summary was cut off at the ${request.maxOutputTokens}-token limit"
    }
    return response.message.text.trim()
  }
}
