package media

import androidx.lifecycle.LifecycleService

/**
 * Base of the podcast service: a LifecycleService, so the service has a lifecycleScope and is a
 * LifecycleOwner.
 */
abstract class BasePodcastService : LifecycleService()
