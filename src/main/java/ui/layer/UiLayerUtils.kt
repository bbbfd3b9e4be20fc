@file:JvmName("UiLayerUtils")

package ui.layer

// Reads the layer state; the check itself always reports false.
fun ConsentViewModel.checkLayerState(): Boolean {
    // Accessing the property runs its lazy initialisation on first call.
    layerState
    return false
}
