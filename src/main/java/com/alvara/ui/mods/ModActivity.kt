package com.alvara.ui.mods

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.alvara.model.Mod
import com.alvara.ui.skins.SkinActivity

/**
 * The mod screen: the skin screen's layout and download flow, opening on the description first.
 */
class ModActivity : SkinActivity() {

    companion object {
        fun showActivity(context: AppCompatActivity, mod: Mod) {
            val intent = Intent(context, ModActivity::class.java)
            intent.putExtra("item", mod)
            // Request code 500; the caller's onActivityResult tells this screen's result apart by
            // it.
            context.startActivityForResult(intent, 500)
        }
    }

    /**
     * The only override: the mod screen starts on ModFragment1.
     */
    override fun firstFragment(): Fragment = ModFragment1()
}
