/*
 * Binds a review block into a rating card: a nested list of detail blocks, a row of up to six star
 * images, and optional rating type, title and teaser text. The nested list gets a new
 * ArticleContentAdapter on each bind, and recycle() releases that adapter's attached holders, so
 * recycle belongs after a bind and before reuse. Every section is hidden when its data is missing,
 * so a rebind leaves no stale values visible.
 */
package app.article.holders

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import app.article.blocks.ContentItem
import app.article.blocks.ReviewBlock
import app.article.viewmodel.ArticleContentAdapter
import dk.jp.android.databinding.RatingBinding
import dk.jp.android.R.drawable as DrawableIds

class ArticleRatingHolder(
    view: View
) : ArticleContentHolder(view) {

    /**
     * A rating outside minStars..maxStars hides the whole star row instead of being clamped.
     */
    private val minStars = 0

    private val maxStars = 6

    private val binding = RatingBinding.bind(itemView)

    override fun bindContent(content: ContentItem) {
        setLoading(false)

        val item = content as ReviewBlock

        val recyclerView = binding.recyclerView

        if (!item.details.isNullOrEmpty()) {
            recyclerView.layoutManager = LinearLayoutManager(itemView.context)
            recyclerView.adapter = ArticleContentAdapter()
            (recyclerView.adapter as ArticleContentAdapter).updateContent(
                itemView.context,
                item.details
            )

            recyclerView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.GONE
        }

        // The rating arrives as text: "4" becomes 4, while "7", "-1" or "abc" become null.
        val rating = item.rating
            ?.toIntOrNull()
            ?.takeIf { it in minStars..maxStars }

        if (rating != null) {
            binding.starsContainer.visibility = View.VISIBLE

            val nonNullRatingViews = getRatingViews()

            // With rating 4, the first four stars are set and takeLast(2) unsets the remaining
            // two; with 0, take yields nothing and all six are unset.
            nonNullRatingViews.take(rating).forEach { view ->
                view.setImageResource(DrawableIds.ic_rating_star_set)
            }

            nonNullRatingViews.takeLast(maxStars - rating).forEach { view ->
                view.setImageResource(DrawableIds.ic_rating_star_unset)
            }
        } else {
            binding.starsContainer.visibility = View.GONE
        }

        val ratingType = item.ratingType
        binding.ratingTypeView.text = ratingType
        binding.ratingTypeView.visibility = if (!ratingType.isNullOrBlank()) View.VISIBLE else View.GONE

        val title = item.title
        binding.titleView.text = title
        binding.titleView.visibility = if (!title.isNullOrBlank()) View.VISIBLE else View.GONE

        val teaser = item.teaser
        binding.teaserView.text = teaser
        binding.teaserView.visibility = if (!teaser.isNullOrBlank()) View.VISIBLE else View.GONE
    }

    /**
     * The safe cast makes this a no-op when the last bind hid the list and never attached an
     * adapter.
     */
    override fun recycle() {
        (binding.recyclerView.adapter as? ArticleContentAdapter)
            ?.releaseAttachedHolders()
    }

    private fun getRatingViews(): NonNullRatingViews {
        return listOf(
            binding.star1,
            binding.star2,
            binding.star3,
            binding.star4,
            binding.star5,
            binding.star6,
        )
    }
}

private typealias NonNullRatingViews = List<ImageView>
