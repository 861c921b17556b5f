package com.alvara.adapters

import android.content.Context

import com.alvara.model.Mod

/**
 * The rows of SkinAdapter without its ad cell: every row, the first included, is a mod card.
 */
class ModAdapter(
    context: Context,
    list: ArrayList<Mod>,
    listener: OnShowDialog
) : SkinAdapter(context, list, listener) {

    /**
     * Turns off SkinAdapter's ad cell.
     */
    override val adCell = false

    /**
     * For the Kotlin callers; on the JVM the inherited property's setter already has this name.
     */
    @JvmName("replaceList")
    fun setList(list: ArrayList<Mod>) {
        // Assigns the inherited property, so its setter runs as for any other caller.
        this.list = list
    }

    interface OnShowDialog : SkinAdapter.OnShowDialog
}
