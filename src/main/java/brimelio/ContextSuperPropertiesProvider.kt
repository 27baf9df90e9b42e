package brimelio

import core.SuperPropertiesProvider

/**
 * SuperPropertiesProvider implementation that provides static and dynamic context properties.
 * This provider collects context properties from the BrimeLioConfig.
 */
public class ContextSuperPropertiesProvider(private val brimeLio: BrimeLio) : SuperPropertiesProvider {
    /**
     * Returns the super properties based on the configured context properties provider.
     *
     * @return Map of super properties. Properties whose value is null are left out.
     */
    override fun getSuperProperties(): Map<String, Any> {
        // Each early return gives an empty map, never null, so callers need no null check.
        if (!brimeLio.isReady()) {
            return emptyMap<String, Any>()
        }
        val config = brimeLio.config

        if (config == null || !config.enabled) {
            return emptyMap<String, Any>()
        }

        val provider = config.contextPropertiesProvider ?: return emptyMap<String, Any>()

        val staticProperties = provider.staticProperties
        val dynamicProperties = provider.dynamicProperties

        val properties = mutableMapOf<String, Any>()

        // Only these eight keys are copied, and other entries in either map are dropped. Absent or
        // null values are skipped, so the result holds no nulls.
        dynamicProperties["\$app_version"]?.let { appVersion -> properties["\$app_version"] = appVersion }
        dynamicProperties["\$app_build"]?.let { appBuild -> properties["\$app_build"] = appBuild }
        dynamicProperties["\$app_namespace"]?.let { appNamespace -> properties["\$app_namespace"] = appNamespace }
        dynamicProperties["\$os_name"]?.let { osName -> properties["\$os_name"] = osName }
        dynamicProperties["\$os_version"]?.let { osVersion -> properties["\$os_version"] = osVersion }
        dynamicProperties["\$device_type"]?.let { deviceType -> properties["\$device_type"] = deviceType }
        staticProperties["\$lib"]?.let { library -> properties["\$lib"] = library }
        staticProperties["\$lib_version"]?.let { version -> properties["\$lib_version"] = version }

        return properties
    }
}
