/*
 * Shows one Mod passed in the "item" extra: it sets the title, observes the view model's LiveData
 * for that mod, and on each emission puts in the fragment from firstFragment() and hides the
 * progress layout. Downloads go through startDownload, which first requests any missing read or
 * write storage permission. After the permission result it retries with selectDownload. Once both
 * permissions are granted, it shows the progress layout and starts DownloadService with the mod
 * and selectPosition. showView and hideView run 200 ms scale animations about the view's centre,
 * and subclasses can change the first fragment by overriding firstFragment.
 */
package com.alvara.ui.skins

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alvara.App
import com.alvara.BaseViewModelFactory
import com.alvara.ModViewModel
import com.alvara.R
import com.alvara.model.Mod
import com.alvara.service.DownloadService
import java.util.ArrayList

open class SkinActivity : AppCompatActivity() {

    companion object {
        /**
         * onCreate reads the extra back under the same "item" key with getSerializableExtra; the
         * result comes back with request code 500.
         */
        fun showActivity(context: AppCompatActivity, mod: Mod) {

            val intent = Intent(context, SkinActivity::class.java)
            intent.putExtra("item", mod)
            context.startActivityForResult(intent, 500)

        }
    }


    /**
     * Lazy, so the ViewModel is first built when onCreate calls getMod; the factory gives
     * ModViewModel the application context.
     */
    val viewModel: ModViewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory { ModViewModel(this.applicationContext) }).get(ModViewModel::class.java)
    }

    /**
     * Sent to DownloadService as "position"; it stays 0 until the two-argument startDownload sets
     * it.
     */
    var selectPosition: Int = 0
    /**
     * Only the two-argument startDownload sets this, and the permission callback uses it to retry.
     */
    var selectDownload: Mod? = null
    /**
     * Must match the request code checked in onRequestPermissionsResult.
     */
    private val PERMISSION_KAY = 155

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mod)

        // A missing extra, or one that is not a Mod, makes this cast throw.
        val mod = intent.getSerializableExtra("item") as Mod
        val itemTitle = findViewById<TextView>(R.id.itemTitle)
        itemTitle.text = mod.title

        // Observed for this activity's life. Each emitted Mod replaces the fragment with a new
        // first fragment.
        viewModel.getMod(mod).observe(this, object : Observer<Mod> {
            override fun onChanged(mod: Mod) {
                setModFragment(firstFragment())

                val progressBarLayout = findViewById<LinearLayout>(R.id.progressBarLayout)
                if (progressBarLayout != null) {
                    progressBarLayout.visibility = View.GONE
                }


            }
        })
    }


    /**
     * Hook for subclasses that show a different fragment once the mod has loaded.
     */
    open fun firstFragment(): Fragment = SkinFragment1()

    fun startDownload(download: Mod, position: Int) {
        selectPosition = position
        selectDownload = download
        startDownload(download)
    }

    /**
     * A direct call with no earlier two-argument call sends position 0 and leaves nothing for the
     * permission callback to retry.
     */
    fun startDownload(item: Mod) {
        var permissions = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        val permissionArray: Array<String> = Array(permissions.size, { i -> permissions[i] })

        // The download stops here; only onRequestPermissionsResult can resume it, and only if
        // selectDownload is set.
        if (permissionArray.size > 0) {
            ActivityCompat.requestPermissions(this,
                    permissionArray,
                    PERMISSION_KAY);
            return
        }

        App.showInter()
        val progressBarLayout = findViewById<LinearLayout>(R.id.progressBarLayout)
        showView(progressBarLayout)

        val downloadService = Intent(this, DownloadService::class.java)
        downloadService.putExtra("mod", item)
        downloadService.putExtra("position", selectPosition)
        startService(downloadService)

    }


    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)


        when (requestCode) {
            PERMISSION_KAY -> {

                // Null when the single-argument startDownload was called directly, so that request
                // is dropped.
                if (selectDownload == null) {
                    return
                }
                // If request is cancelled, the result arrays are empty.
                var readStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

                // Reads the current grant state instead of grantResults, so a cancelled request
                // counts as not granted.
                var writeStorge = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED


                // If either permission is still denied, nothing happens and the user must tap
                // again.
                if (writeStorge && readStorage) {

                    startDownload(selectDownload!!)
                }
            }
        }
    }


    fun showProgress() {
        val progressBarLayout = findViewById<LinearLayout>(R.id.progressBarLayout)
        // Acts only when the view is GONE. An INVISIBLE view is neither GONE nor VISIBLE, so
        // showProgress and hideProgress both leave it unchanged.
        if (progressBarLayout.visibility == View.GONE) {
            showView(findViewById(R.id.progressBarLayout))
        }

    }

    fun hideProgress() {
        val progressBarLayout = findViewById<LinearLayout>(R.id.progressBarLayout)
        if (progressBarLayout.visibility == View.VISIBLE) {
            hideView(findViewById(R.id.progressBarLayout))
        }

    }


    fun showView(view: View) {
        view.visibility = View.VISIBLE
        // Scales from 0 to full size, with the pivot at 0.5 of the view's own width and height.
        var scaleAnimation = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        scaleAnimation.duration = 200
        scaleAnimation.fillAfter = true

        scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(p0: Animation?) {
                // Clearing the animation removes the fillAfter state, so the view stays at its
                // normal size.
                view.clearAnimation()
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }

            override fun onAnimationStart(p0: Animation?) {

            }

        })

        view.startAnimation(scaleAnimation)
    }


    fun hideView(view: View) {
        var scaleAnimation = ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        scaleAnimation.duration = 200
        scaleAnimation.fillAfter = true


        scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(p0: Animation?) {
                // The view stays VISIBLE during the 200 ms shrink, so a showProgress call in that
                // window does nothing, and the view then goes GONE.
                view.visibility = View.GONE
                view.clearAnimation()
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }

            override fun onAnimationStart(p0: Animation?) {

            }

        })
        view.startAnimation(scaleAnimation)
    }

    /**
     * commitAllowingStateLoss lets the replace run after the state is saved, but the change can be
     * lost if the activity is restored.
     */
    fun setModFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commitAllowingStateLoss()

    }

}
