package com.altatix.aiagent.telemetry

import com.altatix.aiagent.AgentBuilder
import com.altatix.aiagent.AgentDsl
import com.altatix.aiagent.AgentPlugin

/**
 * Connects the agent to the [Telemetry] pipeline: installing it sets content
 * capture to the pipeline's [Telemetry.capture] level and adds the pipeline as an
 * [AgentEventListener][com.altatix.aiagent.event.AgentEventListener].
 *
 * ```
 * install(Observability) {
 *     telemetry(pipeline)
 * }
 * ```
 */
object Observability : AgentPlugin<Observability.Config> {
    override val name = "observability"

    override fun createConfig() = Config()

    override fun install(
        agent: AgentBuilder,
        config: Config,
    ) {
        // A pipeline is mandatory, so installing without calling telemetry(...) fails here.
        val telemetry =
            config.telemetry
                ?: throw IllegalArgumentException(
                    "The observability plugin needs a pipeline: call telemetry(...)",
                )
        // The capture level is taken from the pipeline, not set on this config.
        agent.captureContent(telemetry.capture)
        // The pipeline itself receives agent events as a listener.
        agent.listener(telemetry)
    }

    @AgentDsl
    class Config {
        internal var telemetry: Telemetry? = null

        /** Sets the telemetry pipeline the agent is connected to. */
        fun telemetry(telemetry: Telemetry) {
            // A later call replaces the earlier pipeline; only the last one is installed.
            this.telemetry = telemetry
        }
    }
}
