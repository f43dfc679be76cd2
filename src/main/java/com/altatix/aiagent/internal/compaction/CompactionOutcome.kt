package com.altatix.aiagent.internal.compaction

import com.altatix.aiagent.store.Checkpoint

/** The result of one compaction attempt. */
sealed interface CompactionOutcome {
  /** A checkpoint was written. */
  data class Compacted(val checkpoint: Checkpoint, val summarizedEntries: Int) : CompactionOutcome

  /** Nothing was written; [reason] tells why. */
  data class Skipped(val reason: String) : CompactionOutcome
}
