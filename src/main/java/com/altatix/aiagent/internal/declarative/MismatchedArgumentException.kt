package com.altatix.aiagent.internal.declarative

/** Argument-binding error whose message is reported back to the model. */
internal class MismatchedArgumentException(message: String) : IllegalArgumentException(message)
