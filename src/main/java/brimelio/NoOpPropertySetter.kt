package brimelio

import core.PropertySetter

/**
 * No-op property setter implementation
 * This is used when no property setter is supplied.
 */
public class NoOpPropertySetter : PropertySetter {
    /**
     * Values are dropped. BrimeLioCoreFactory falls back to this when no setter is given.
     */
    override fun setProperty(value: Any?, key: String) {
        // no-op
    }
}
