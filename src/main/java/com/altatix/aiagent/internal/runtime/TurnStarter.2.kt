package com.altatix.aiagent.internal.runtime

import com.altatix.aiagent.execution.BeginStatus
import com.altatix.aiagent.execution.BeginTurnOutput
import com.altatix.aiagent.execution.TurnInput
import com.altatix.aiagent.internal.attachment.MediaIntake
import com.altatix.aiagent.internal.attachment.UploadedAttachments
import com.altatix.aiagent.internal.document.DocumentIntake
import com.altatix.aiagent.internal.skill.SurfaceCompiler
import kotlinx.coroutines.withContext

internal class TurnStarter(private val config: AgentConfig, private val compiler: SurfaceCompiler) {

  private val store = config.conversations
  private val events = config.events
  private val uploads = UploadedAttachments(config.attachments, config.documents)
  private val documents = DocumentIntake(config.documents, config.guard, uploads)
  private val media = MediaIntake(config, uploads)

  suspend fun beginTurn(input: TurnInput): BeginTurnOutput {
    val meter = UsageMeter()
    // The meter is placed in the coroutine context for the whole begin call, so usage recorded
    // during it accumulates on this turn's meter.
    val output = withContext(meter) { begin(input, meter) }
    // A COMPLETED output is returned unchanged; every other status has the meter's usage added to
    // its own.
    return if (output.status == BeginStatus.COMPLETED) {
      output
    } else {
      output.copy(usage = output.usage + meter.usage)
    }
  }

}
