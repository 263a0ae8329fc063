/*
 * Extracts an Atlima event slug from user input, either a bare slug or a link containing the
 * atlima.com host; blank input or unusable links raise AtlimaException.
 */
package ru.telvoza.ipscstat.app.atlima

object AtlimaURLParser {
    fun parseSlug(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) {
            throw AtlimaException.InvalidSlug()
        }

        return when {
            trimmed.contains("atlima.com", ignoreCase = true) -> {
                val path = trimmed.substringAfter("atlima.com").trimStart(*charArrayOf())
                val parts = path.split(*charArrayOf()).filter { it.isNotBlank() }
                val slugIndex = parts.indexOf("")
                if (slugIndex < 0 || slugIndex + 1 >= parts.size) {
                    throw AtlimaException.InvalidUrl()
                }
                parts[slugIndex + 1]
            }
            // Slash-containing text that is not an atlima.com link is rejected rather than treated
            // as a slug.
            trimmed.contains('/') -> throw AtlimaException.InvalidUrl()
            else -> trimmed
        }
    }
}
