/*
 * Plays a Lottie animation named by the LOTTIE_JSON intent extra, and when it ends opens the
 * language screen and closes itself. Resuming also reports a loading screen view to analytics.
 */
package com.aldenor.orpheodroidui.loading;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.airbnb.lottie.LottieAnimationView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;
import com.aldenor.orpheodroidui.managers.AnalyticsManager;

public class LottieActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.lottie);

        try{
            Intent intent = getIntent ();

            String lottie_json = intent.getStringExtra ("LOTTIE_JSON");

            LottieAnimationView lottieAnimationView = findViewById (R.id.lottie_view);
            // The string overload of setAnimation loads the animation from the app's assets by
            // that name.
            lottieAnimationView.setAnimation (lottie_json);
            lottieAnimationView.playAnimation ();
            lottieAnimationView.addAnimatorListener (new Animator.AnimatorListener () {

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    Intent newIntent = new Intent(LottieActivity.this, LanguagesActivity.class);
                    // CLEAR_TOP with NEW_TASK, followed by finish, keeps this animation screen
                    // from staying behind the language screen in the back stack.
                    newIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    LottieActivity.this.startActivity(newIntent);
                    LottieActivity.this.finish();

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

        }catch (Exception e){
            // Any failure, such as a missing extra or animation, is only logged; the activity then
            // stays on its layout without moving on.
            e.printStackTrace ();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.sendScreenView(this, getResources().getString(R.string.analytics_screen_loading), getClass().getSimpleName());
    }
}
