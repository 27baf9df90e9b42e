package brimelio

import java.util.concurrent.ExecutorService

import androidx.appcompat.widget.p_2

import core.PostHogApi
import core.PostHogEndpoint
import core.PostHogRemoteSender
import replay.ReplayIntegration
import recorder.SnapshotRecorder

/**
 * Factory for creating senders based on endpoint type; unless [kind] is 0, snapshot
 * endpoints get a recorder around the sender.
 */
public class ApiClientFactory(val kind: Int) : (BrimeLioConfig, PostHogApi, PostHogEndpoint, String?, ExecutorService) -> Any {
    override fun invoke(
        config: BrimeLioConfig,
        api: PostHogApi,
        endpoint: PostHogEndpoint,
        apiKey: String?,
        executor: ExecutorService,
    ): Any {
        // Both branches build the same sender. Kind 0 never wraps it, so no recorder is created.
        when (kind) {
            0 -> {
                // This `when` is an expression, so adding an endpoint without a branch here fails
                // to compile.
                val httpClient = when (endpoint) {
                    PostHogEndpoint.ANALYTICS -> p_2.m(config, api, apiKey)
                    PostHogEndpoint.SNAPSHOT -> p_2.v(config, api, apiKey)
                }
                return PostHogRemoteSender(
                    config = config,
                    apiClient = httpClient,
                    executor = executor,
                )
            }

            else -> {
                val httpClient = when (endpoint) {
                    PostHogEndpoint.ANALYTICS -> p_2.m(config, api, apiKey)
                    PostHogEndpoint.SNAPSHOT -> p_2.v(config, api, apiKey)
                }
                val remoteSender =
                    PostHogRemoteSender(
                        config = config,
                        apiClient = httpClient,
                        executor = executor,
                    )

                // The recorder is returned instead of the sender. It is stored on config only when
                // config is a ReplayIntegration.
                if (endpoint == PostHogEndpoint.SNAPSHOT) {
                    val recorder =
                        SnapshotRecorder(
                            config = config,
                            sender = remoteSender,
                            apiKey = apiKey,
                            executor = executor,
                        )
                    (config as? ReplayIntegration)?.snapshotRecorder = recorder
                    return recorder
                }
                return remoteSender
            }
        }
    }
}
