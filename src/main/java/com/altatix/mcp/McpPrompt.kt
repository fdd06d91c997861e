package com.altatix.mcp

public data class McpPrompt(
    val name: String,
    val title: String,
    val description: String,
    val arguments: List<McpPromptArgument> = emptyList(),
    val template: String,
) {
    init {
        val names = arguments.map { it.name }
        // Argument names must be unique; a duplicate makes construction fail.
        require(names.toSet().size == names.size) {
            "Two arguments of $name share a name"
        }
    }

    /**
     * Resolve the template against [given] answers. A placeholder written
     * as `{{name|fallback}}` uses the given value, or the fallback when none
     * or only a blank one was given. A missing required argument is refused.
     */
    public fun render(given: Map<String, String>): String {
        val missing = arguments.filter {
            // A blank value counts as missing, so a required argument given only whitespace is
            // refused.
            it.required && given[it.name].isNullOrBlank()
        }
        require(missing.isEmpty()) {
            "$name needs ${missing.joinToString { it.name }}."
        }
        return PLACEHOLDER.replace(template) { match ->
            val value = given[match.groupValues[1]]?.trim()
            // Values are trimmed, so a blank answer falls back too; without a fallback the
            // placeholder becomes empty.
            if (value.isNullOrEmpty()) match.groupValues[2] else value
        }
    }

    private companion object {
        /**
         * Group 1 is the word-character name; group 2 is the optional fallback after the bar, with
         * no closing brace.
         */
        val PLACEHOLDER = Regex("""\{\{(\w+)(?:\|([^}]*))?}}""")
    }
}
