package frontpage.blocks

import android.view.View
import app.analytics.openLinkIfOnline
import dk.jp.android.entities.jobAds.JobAd
import dk.jp.android.databinding.JobAdBinding
import image.glide.loadImage

/**
 * A [RecyclerView.ViewHolder] for a [JobAd].
 * The [JobAd] is set into its fields and made clickable
 *
 * The [JobAdViewHolder] can bind a [JobAd]
 *
 * @see [BlockViewHolder]
 * @see [JobAdBinding]
 * @see [ContextUtils]
 */
class JobAdViewHolder(view: View) : BlockViewHolder(view), View.OnAttachStateChangeListener {
    private var jobAd: JobAd? = null

    /**
     * Only stores the ad; the views are filled later by bindView when the item is attached to the
     * window.
     */
    fun bind(jobAd: JobAd) {
        this.jobAd = jobAd
    }

    override fun onViewAttachedToWindow(v: View) {
        bindView()
    }

    override fun onViewDetachedFromWindow(v: View) {
    }

    /**
     * Fills the views with the stored [JobAd], if any; a click opens the job ad's url.
     */
    fun bindView() {
        jobAd?.let {
            val binding = JobAdBinding.bind(itemView)
            binding.titleView.text = it.title
            binding.imgJob.loadImage(it.imageUrl, false)
            // The listener opens the url of the ad that was stored when bindView ran.
            binding.applyView.setOnClickListener { view ->
                view.context.openLinkIfOnline(it.url)
            }
        }
    }
}
