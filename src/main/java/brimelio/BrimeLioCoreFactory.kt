package brimelio

import java.util.concurrent.ExecutorService

import core.PostHogApi
import core.PostHogCore
import core.PropertySetter
import core.SuperPropertiesProvider

/**
 * Factory for creating PostHogCore instances.
 */
public class BrimeLioCoreFactory : (BrimeLioConfig, PostHogApi, ExecutorService, SuperPropertiesProvider?, BrimeLioStorage?, PropertySetter?) -> PostHogCore {
    override fun invoke(
        config: BrimeLioConfig,
        api: PostHogApi,
        executor: ExecutorService,
        superPropertiesProvider: SuperPropertiesProvider?,
        storage: BrimeLioStorage?,
        propertySetter: PropertySetter?,
    ): PostHogCore {
        // A missing provider or setter is replaced, so the core always gets both. Storage is
        // passed on even when null.
        return PostHogCore(
            storage = storage,
            config = config,
            api = api,
            superPropertiesProvider = superPropertiesProvider ?: EmptySuperProperties(),
            propertySetter = propertySetter ?: NoOpPropertySetter(),
            executor = executor,
        )
    }
}
