/*
 * Adds a practical info button to the shared action bar. initActionBar hides the home button
 * inside a stop or menu screen, or while the current tour is the practical info tour, and
 * otherwise shows the info icon. A tap builds a tour id from the constant and the app language,
 * then opens DownloadActivity for it.
 */
package jp.go.selrivia.iha

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.ActionBar

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager
import com.aldenor.orpheodroidmodel.tourml.Tour
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.menu.MenuActivity
import com.aldenor.orpheodroidui.navigation.BrateriaActionBar
import com.aldenor.orpheodroidui.stop.StopActivity

class IHAActionBar : BrateriaActionBar() {

    companion object {
        const val PracticalInfoTourId = "2d2a2962-6365-4667-ba60-6e010cf6323b"
    }

    override fun initActionBar(activity: Activity, actionbar: ActionBar) {
        super.initActionBar(activity, actionbar)

        // Both cases hide the home button, so users cannot reopen practical info from within
        // itself or a tour.
        if (isPracticalInfoTour(TourMLManager.getInstance().currentTour) || isInsideTour(activity)) {
            displayHome(false)
        } else {
            displayPracticalInfoActionBar()
        }
    }

    fun displayPracticalInfoActionBar() {
        displayHome(true)
        homeImageView.setImageResource(R.drawable.navbar_info)
        setOnClickHomeListener(View.OnClickListener { onPracticalInfoButtonClicked() })
    }

    private fun isInsideTour(activity: Activity): Boolean {
        return activity is StopActivity || activity is MenuActivity
    }

    private fun isPracticalInfoTour(currentTour: Tour?): Boolean {
        // contains, not equals, so language-suffixed ids built in getPracticalInfoTourRef also
        // match.
        return currentTour?.getId()?.contains(PracticalInfoTourId) == true
    }

    private fun onPracticalInfoButtonClicked() {
        // A tap does nothing if the activity is gone or no tour matches the built id.
        val activity = activityReference.get() ?: return
        val practicalInfoTourRef = getPracticalInfoTourRef() ?: return
        val intent = Intent(activity, DownloadActivity::class.java)
        intent.putExtra("tour", practicalInfoTourRef.getId())
        activity.startActivity(intent)
    }

    private fun getPracticalInfoTourRef(): TourRef? {
        val activity = activityReference.get() ?: return null
        val lang = (activity.applicationContext as BrateriaApplication).getLanguage().getLang()
        val app = TourMLManager.getInstance().currentApplication
        // The id is the constant, a dash and the language code, so each language has its own tour.
        val id = "$PracticalInfoTourId-$lang"
        return TourMLManager.getInstance().getTourRef(app, id)
    }
}
