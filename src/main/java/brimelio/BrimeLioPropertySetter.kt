package brimelio

import core.PropertySetter

/**
 * Property setter implementation that forwards each value to [BrimeLio.updateProperty].
 */
public class BrimeLioPropertySetter(private val brimeLio: BrimeLio) : PropertySetter {
    /**
     * Key and value swap places, and the third argument is always null.
     */
    override fun setProperty(value: Any?, key: String) {
        brimeLio.updateProperty(key, value, null)
    }
}
