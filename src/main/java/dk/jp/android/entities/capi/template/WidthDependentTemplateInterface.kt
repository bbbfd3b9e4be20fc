/*
 * Common shape for templates with separate phone and tablet block lists.
 */
package dk.jp.android.entities.capi.template

/**
 * A template with one block list for phones and one for tablets.
 */
interface WidthDependentTemplateInterface {
    /**
     * May be null, and both block lists may contain null entries.
     */
    var metadata: TemplateMetadata?
    var blocks: List<BlockItem?>?
    var blocksTablet: List<BlockItem?>?
}
