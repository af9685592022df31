/*
 * Shows the themed start screen once: background image, text and a start button that opens the
 * tour list. After the first visit, the stored preference flag makes onCreate forward straight to
 * ToursActivity. The screen is still built before that check.
 */
package jp.go.selrivia.iha

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence
import com.aldenor.orpheodroidui.BrateriaApplication
import com.aldenor.orpheodroidui.presenters.AssetPresenter
import com.aldenor.orpheodroidutils.Color

import jp.go.selrivia.iha.tours.ToursActivity

class HomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.home)

        // In case locale as changed if the user has modified it in application itself
        (applicationContext as BrateriaApplication).refreshDefaultLocale()

        initHomeImage()
        initDescriptionView()
        initStartButton()

        // Checked after the views are set up; returning users skip this screen at once.
        if (IHAPreferencesManager.isHomeViewed(this)) {
            startToursActivity()
        }
    }

    private fun initHomeImage() {
        val imageUri = ThemeManager.getInstance().getAssetUri("theme_home_bg_image") ?: return
        val imageView = findViewById<ImageView>(R.id.home_image)
        AssetPresenter.loadBitmapInto(DataFilesPersistence(null), imageUri, imageView)
    }

    private fun initDescriptionView() {
        val color = ContextCompat.getColor(this, R.color.default_color)
        val textColor = ThemeManager.getInstance().getColor("theme_home_text_color", color)
        val text = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "home_text")

        val tv = findViewById<TextView>(R.id.home_text)
        tv.setTextColor(textColor)
        tv.text = text
    }

    private fun initStartButton() {
        val color = ContextCompat.getColor(this, R.color.default_color)
        val btnColor = ThemeManager.getInstance().getColor("theme_home_button_start_color", color)
        // The factor is passed to alterColor as is; the result colors the pressed, focused and
        // selected states.
        val btnColorTransparent = Color.alterColor(btnColor, 0.8f)
        val text = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "home_button")

        //Create our StateListDrawable
        val stateListDrawable = StateListDrawable()
        // Order matters: a StateListDrawable uses the first entry that matches, and the empty
        // state set at the end matches every state, so it must come last.
        stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(btnColorTransparent))
        stateListDrawable.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(btnColorTransparent))
        stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(btnColorTransparent))
        stateListDrawable.addState(intArrayOf(), ColorDrawable(btnColor))

        val btn = findViewById<TextView>(R.id.home_start)
        btn.background = stateListDrawable
        btn.text = text
        btn.setOnClickListener { startToursActivity() }
    }

    private fun startToursActivity() {
        //Set we have already seen the home on opening app
        IHAPreferencesManager.setHomeViewed(this)

        startActivity(Intent(this, ToursActivity::class.java))
        // Finishing removes the home screen from the back stack.
        finish()
    }
}
