package app.spreaker

import app.network.HostSetting

/** The podcast API's host; the system property "podcast.url" points it at another server. */
object PodcastHost : HostSetting("api.spreaker.com", "podcast.url")
