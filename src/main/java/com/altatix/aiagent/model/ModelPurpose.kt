/*
 * Provides string tags for why a request is made; ModelRequest.purpose defaults to MAIN and, being
 * a String, also accepts other values.
 */
package com.altatix.aiagent.model

public object ModelPurpose {
    public const val MAIN: String = "main"
    public const val SUMMARY: String = "summary"
    public const val GUARD: String = "guard"
    public const val CLASSIFIER: String = "classifier"
    public const val TOOL_SELECTION: String = "tool_selection"
    public const val SUGGESTION: String = "suggestion"
    public const val IMAGE_DESCRIPTION: String = "image_description"
}
