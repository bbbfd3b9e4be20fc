/*
 * Names the channel a gift-link share failed on, or says the gift limit stopped it.
 */
package gg

/**
 * Where a gift link was to be shared when sharing failed locally, or that the monthly gift limit
 * stopped it.
 */
enum class GiftShareTarget {
    CLIP_BOARD,
    SMS,
    MESSENGER,
    EMAIL,
    LIMIT_REACHED
}
