/*
 * Hosts the main screen: onCreate connects the toolbar and bottom navigation to the navigation
 * host, and showProgress and hideProgress pop a progress overlay in and out with a 200 ms scale
 * animation. viewModel is created through BaseViewModelFactory on first access. The fields back,
 * handler and runnable make a one-second exit window: onBackPressed sets back and posts runnable
 * to clear it, and onDestroy removes any pending callback.
 */
package com.alvara

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {
    /**
     * True only during the second after a first back press, until runnable resets it.
     */
    var back: Boolean = false

    val viewModel: MainViewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory {
            MainViewModel(applicationContext)
        }).get(MainViewModel::class.java)
    }


    val handler = Handler()
    // Ends the "press again to exit" window
    val runnable = Runnable {
        back = false
    }

    fun showProgress() {
        val progress = findViewById<RelativeLayout>(R.id.progressBarLayout)
        // Checking for GONE first stops a visible overlay from replaying its grow animation.
        if (progress.visibility == View.GONE) {
            showView(progress)
        }
    }


    fun hideProgress() {
        val progress = findViewById<RelativeLayout>(R.id.progressBarLayout)
        // hideView sets GONE only once its shrink ends, so a later showProgress passes its GONE
        // check again.
        if (progress.visibility == View.VISIBLE) {
            hideView(progress)
        }
    }

    fun showView(view: View) {
        // The view is made visible before animating so it can be drawn while it grows from zero
        // size.
        view.visibility = View.VISIBLE

        // Scales both axes from 0 to 1 around the view's centre, since the pivots are 0.5 relative
        // to the view itself.
        val scaleAnimation = ScaleAnimation(
            0f,
            1f,
            0f,
            1f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        scaleAnimation.duration = 200
        // fillAfter holds the final scale until onAnimationEnd clears the animation, so the view
        // then rests at its normal size.
        scaleAnimation.fillAfter = true
        scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                view.clearAnimation()
            }

            override fun onAnimationStart(p0: Animation?) {
            }

        })
        view.startAnimation(scaleAnimation)
    }

    fun hideView(view: View) {
        // The mirror of showView, shrinking from 1 to 0 about the centre.
        val scaleAnimation = ScaleAnimation(
            1f,
            0f,
            1f,
            0f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        scaleAnimation.duration = 200
        scaleAnimation.fillAfter = true
        scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                // The view becomes GONE only after the shrink finishes, so it stays drawn for the
                // full 200 ms.
                view.visibility = View.GONE
                view.clearAnimation()

            }

            override fun onAnimationStart(p0: Animation?) {
            }
        })
        view.startAnimation(scaleAnimation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolBar))
        // Bottom navigation selections now switch destinations inside nav_host_fragment.
        findViewById<BottomNavigationView>(R.id.nav_view)
            .setupWithNavController(findNavController(R.id.nav_host_fragment))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked, so an OK result from any started activity opens the skins
        // destination.
        if (resultCode == Activity.RESULT_OK) {
            findNavController(R.id.nav_host_fragment).navigate(R.id.navigation_skins)
        }
    }

    // Requires a second back press within one second to exit
    override fun onBackPressed() {
        if (!back) {
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show()
            back = true
            // For example, a press at 0 s shows the toast, a press at 0.8 s exits, but a press at
            // 1.2 s only shows the toast again.
            handler.postDelayed(runnable, 1000)
        } else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending reset so runnable does not run after the activity is gone.
        handler.removeCallbacks(runnable)
    }
}
