package com.altatix.aiagent.document

/**
 * How an inline document should be read.
 */
public enum class DocumentMode {
    /** Let the agent pick the reader. */
    AUTO,

    /** Read the document with the model. */
    LLM,

    /** Extract the text and send only that. */
    STANDARD,
}
