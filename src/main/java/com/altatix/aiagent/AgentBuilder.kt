package com.altatix.aiagent

/**
 * PublishedApi lets public inline functions in this module reference this internal logger.
 */
@PublishedApi
internal val LOGGER: System.Logger = System.getLogger("com.altatix.aiagent")
