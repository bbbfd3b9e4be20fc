package app.auth2

import app.network.HostSetting

/** The sign-in server's host; the system property "login.url" points it at another server. */
object LoginHost : HostSetting("login.examplemedia.example", "login.url")
