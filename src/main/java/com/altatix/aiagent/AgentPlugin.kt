package com.altatix.aiagent

/**
 * Bundles a slice of agent configuration that callers apply with
 * `install`.
 *
 * @param Config The configuration type produced by [createConfig] and
 *   passed to [install]. [Unit] for zero-config plugins.
 */
public interface AgentPlugin<Config : Any> {
    /** Plugin identifier. */
    public val name: String

    /** Creates the plugin's initial configuration object. */
    public fun createConfig(): Config

    /** Installs the plugin into [agent] using [config]. */
    public fun install(agent: AgentBuilder, config: Config)

    /**
     * The returned plugin carries no configuration: createConfig yields Unit, and install ignores
     * it.
     */
    public companion object {
        /**
         * Creates an [AgentPlugin] from a [name] plus an [install] callback
         * that is run against the builder.
         */
        public fun of(name: String, install: AgentBuilder.() -> Unit): AgentPlugin<Unit> =
            object : AgentPlugin<Unit> {
                override val name: String = name
                override fun createConfig(): Unit = Unit
                // The callback runs with the given builder as receiver, so it configures that
                // builder directly.
                override fun install(agent: AgentBuilder, config: Unit) = agent.install()
            }
    }
}
