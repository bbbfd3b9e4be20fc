// Stand-in for the consent SDK's banner (Usercentrics is not served): plain AlertDialogs. The first
// layer offers accept all / deny all / more; the second lists the services with a check box each.
// The choice is stored (Usercentrics.instance) and handed to the caller's callback.
// Obfuscated names as the code calls them: l0_2 = banner (k = show first layer), e_2 = banner
// settings (general, first layer, -, -), n_2 = general settings (9th = logo), m_2 = first-layer
// settings (layout, header image, ...), u0_2.b_2 = popup layout at a u_2 position, o_2.b_2 = logo
// header (image, e0_2 alignment, height), r0_2.a_2 = image from a Drawable.
package com.usercentrics.sdk

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import com.usercentrics.sdk.ui.PredefinedUIResponse

sealed class r0_2 { class a_2(val drawable: Drawable) : r0_2() }

enum class e0_2 { CENTER }

sealed class o_2 { class b_2(val image: r0_2, val alignment: e0_2, val height: Float?) : o_2() }

enum class u_2 { CENTER }

sealed class u0_2 { class b_2(val position: u_2) : u0_2() }

class m_2(val layout: u0_2?, val headerImage: o_2?, a3: Any?, a4: Any?, a5: Any?, a6: Any?, a7: Any?, a8: Any?)

class n_2(a1: Any?, a2: Any?, a3: Any?, a4: Any?, a5: Any?, a6: Any?, a7: Any?, a8: Any?, val logo: r0_2?, a10: Any?, a11: Any?)

class e_2(val general: n_2?, val firstLayer: m_2?, secondLayer: Any?, variant: Any?)

class l0_2(private val context: Context, private val settings: e_2?) {
    private val logo: Drawable?
        get() = ((settings?.firstLayer?.headerImage as? o_2.b_2)?.image ?: settings?.general?.logo)
            .let { (it as? r0_2.a_2)?.drawable }

    fun k(callback: (PredefinedUIResponse) -> Unit) {
        val services = Usercentrics.services
        // The texts here are fixed English, unlike the SDK's banner, which takes them from the
        // settings in the chosen language.
        val dialog = AlertDialog.Builder(context)
            .setTitle("Privacy settings")
            .setIcon(logo)
            .setMessage(if (services.isEmpty()) "We ask for your consent before using optional services."
                        else "This app would like to use:\n" + services.joinToString("\n") { "• " + it.i() })
            .setCancelable(false)
            .setPositiveButton("Accept all") { _, _ -> finish(services.map { it.B() }.toSet(), callback) }
            .setNegativeButton("Deny all") { _, _ -> finish(emptySet(), callback) }
            .setNeutralButton("More") { _, _ -> showSecondLayer(callback) }
            .create()
        // Only a centred popup position changes the dialog here, while the SDK also lays out
        // bottom popups, sheets and full screens.
        if ((settings?.firstLayer?.layout as? u0_2.b_2)?.position == u_2.CENTER) dialog.window?.setGravity(Gravity.CENTER)
        dialog.show()
    }

    private fun showSecondLayer(callback: (PredefinedUIResponse) -> Unit) {
        val services = Usercentrics.services
        val stored = Usercentrics.instance.g().associate { it.templateId to it.status }
        val checked = BooleanArray(services.size) { stored[services[it].B()] == true }
        AlertDialog.Builder(context)
            .setTitle("Privacy settings")
            .setCancelable(false)
            .setMultiChoiceItems(services.map { it.i() + " (" + it.e() + ")" }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton("Save") { _, _ -> finish(services.filterIndexed { i, _ -> checked[i] }.map { it.B() }.toSet(), callback) }
            .setNeutralButton("Accept all") { _, _ -> finish(services.map { it.B() }.toSet(), callback) }
            .setNegativeButton("Deny all") { _, _ -> finish(emptySet(), callback) }
            .show()
    }

    private fun finish(accepted: Set<String>, callback: (PredefinedUIResponse) -> Unit) {
        val sdk = Usercentrics.instance
        sdk.store(accepted)
        callback(PredefinedUIResponse(sdk.g()))
    }
}
