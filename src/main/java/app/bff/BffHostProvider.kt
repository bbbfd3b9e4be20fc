/*
 * BffHostProviderImpl always answers with BffHost.defaultHost; the system-property redirect is
 * applied only inside HostSetting.redirect.
 */
package app.bff

import app.network.HostSetting

/** Names the back-end host the content calls are built for. */
interface BffHostProvider {
    fun host(): String
}

class BffHostProviderImpl : BffHostProvider {
    override fun host(): String = BffHost.defaultHost
}

/** The back end's host; the system property "bff.url" points it at another server. */
object BffHost : HostSetting("app-bff.aws.publisher.example", "bff.url")
