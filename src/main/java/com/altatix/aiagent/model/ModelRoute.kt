package com.altatix.aiagent.model

/**
 * One model and how it may be used. A route is what [ModelRouter] picks.
 *
 * [maxTools] is how many tools this model handles.
 */
data class ModelRoute(
    val name: String,
    val client: ModelClient,
    val maxTools: Int = Int.MAX_VALUE,
    /**
     * Name of another route to hand the request to when it does not fit this
     * one, or `null` for none.
     */
    val overflowRoute: String? = null,
    /** Model and sampling options for this route. */
    val parameters: ModelParameters = ModelParameters(),
)
