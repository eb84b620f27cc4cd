/*
 * Adds screen and fragment helpers to DasActivity for the document screens. Both keep-screen
 * methods act on the activity's own window flag, so the display stays on until the off method runs
 * or the window goes away. startFragment always replaces the container's content as a whole rather
 * than stacking fragments.
 */
package app.document.classification

import android.view.View
import android.view.WindowManager
import androidx.fragment.app.Fragment
import com.talbetro.activity.DasActivity
import com.talbetro.config.Configuration
import com.talbetro.lifecycle.DasViewModel

/**
 * Base for the document screens: keeps the screen on while they are in front and swaps the
 * fragment shown in their container.
 */
abstract class DocumentBaseActivity<C : Configuration, V : DasViewModel<C>> : DasActivity<C, V>() {

    fun keepScreenAutoOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun keepScreenAutoOff() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Lays the content out again, so a fragment added next goes into the current layout.
     */
    fun refreshLayout() {
        findViewById<View>(android.R.id.content).requestLayout()
    }

    /**
     * Replaces whatever the container shows with the fragment. The commit may come after the
     * state is saved; the screen then starts again from the view model.
     */
    fun startFragment(containerId: Int, fragment: Fragment) {
        // replace removes every fragment in the container before adding this one. The transaction
        // runs asynchronously after commit, so the fragment is not yet attached when this returns.
        supportFragmentManager.beginTransaction()
                .replace(containerId, fragment)
                .commitAllowingStateLoss()
    }
}
