package com.altatix.aiagent.internal.runtime

import org.slf4j.LoggerFactory

/**
 * Shown to the caller, so it tells them to retry with a fresh id.
 */
private const val REQUEST_ID_TAKEN = "This request id is already in use. Use a new request id."

private val LOGGER = LoggerFactory.getLogger(TurnStarter::class.java)
