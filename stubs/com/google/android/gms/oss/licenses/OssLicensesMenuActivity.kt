// Stand-in for the open-source licences screen of play-services-oss-licenses (not served): a plain
// screen under the title the caller set. The build has no generated licence list to show.
package com.google.android.gms.oss.licenses

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class OssLicensesMenuActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityTitle?.let { title = it }
        // Shows only the title, whereas the library lists the app's licences.
        setContentView(TextView(this).apply { text = activityTitle.orEmpty() })
    }

    companion object {
        private var activityTitle: String? = null
        @JvmStatic fun setActivityTitle(title: String) { activityTitle = title }
    }
}
