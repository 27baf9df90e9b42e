package brimelio

/**
 * Represents the result of a feature flag evaluation.
 *
 * Contains the flag's enabled state, its variant and its payload.
 *
 * @property key The feature flag key
 * @property enabled Whether the flag is enabled
 * @property variant The variant name, or null
 * @property payload The payload associated with the flag, or null if none
 */
data class FeatureFlagResult(
    val key: String,
    val enabled: Boolean,
    val variant: String?,
    val payload: Any?,
) {
    /**
     * The key is quoted. A null variant or payload prints as the text null.
     */
    override fun toString(): String =
        "FeatureFlagResult(key='" + key + "', enabled=" + enabled + ", variant=" + variant + ", payload=" + payload + ")"
}
