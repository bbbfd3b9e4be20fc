/*
 * Bundles a controller id with its UI variant and settings.
 */
package app.controller

import app.models.UiVariant
import app.settings.ControllerSettings

public class ControllerConfig(
    val controllerId: String,
    val uiVariant: UiVariant,
    val settings: ControllerSettings,
)
