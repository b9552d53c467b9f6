/*
 * Shows a splash screen that waits a random delay, plays the SplashView exit animation and then
 * hands over to MainActivity. onCreate posts the delayed callback on mHandler. It then makes sure
 * the shared "language" preference holds a value, storing the device language if not, and applies
 * it through Helper.setLocale. When the delay ends, onLoadingDataEnded runs the animation: its
 * listener hides the logo at the start and, at the end, opens MainActivity and finishes this
 * activity. onDestroy clears the handler so a pending callback cannot run after the activity is
 * gone.
 */
package com.telsario.jemmel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.telsario.jemmel.utils.DBHandler;
import com.telsario.jemmel.utils.Helper;
import com.telsario.jemmel.utils.widgets.SplashView;

import java.util.Locale;
import java.util.Random;

public class SplashActivity extends Activity {
    private static final String TAG = "MainActivity";

    private SplashView mSplashView;
    private ImageView mLogo;
    /**
     * Holds the delayed loading callback; onDestroy clears this same handler, so startLoadingData
     * must post on it and on no other.
     */
    private Handler mHandler = new Handler();
    private DBHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mSplashView = findViewById(R.id.splash_view);
        mLogo = findViewById(R.id.iv_logo);

        // The handler is bound to the main thread, so the callback cannot run until onCreate
        // returns; the locale work below always finishes before the animation starts.
        startLoadingData();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = prefs.getString("language", "");
        // An empty default means the key was never stored; the device language, for example "fr",
        // is then saved so later launches read it back instead of recomputing it.
        if(lang == null || lang.equals("")){
            SharedPreferences.Editor e = prefs.edit();
            lang = Locale.getDefault().getLanguage();
            e.putString("language",Locale.getDefault().getLanguage());
            e.commit();
        }
        Helper.setLocale(SplashActivity.this, lang);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending runnable so onLoadingDataEnded never touches views or starts
        // MainActivity after this activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // The empty body swallows back presses, so the splash cannot be left before the handover
        // to MainActivity.
        return;
    }

    /**
     * This method will emulate data loading process
     */
    private void startLoadingData() {
        // Simulate waiting for background loading process
        Random random = new Random();
        final int millis = random.nextInt(2000) + 1000; // 1000..2999 millis
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoadingDataEnded();
            }
        }, millis);

    }

    /**
     * This method is called when background loading process has been finished.
     * It will launch SplashView animation.
     */
    private void onLoadingDataEnded() {
        mSplashView.splashAndDisappear(new SplashView.ISplashListener() {
            @Override
            public void onUpdate(float completionFraction) {
            }

            @Override
            public void onStart() {
                // The static logo is hidden once the animated view takes over the screen.
                mLogo.setVisibility(View.GONE);
            }

            @Override
            public void onEnd() {
                // launch new activity and finish current
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);

                startActivity(intent);

                // Close current activity:
                finish();

                // Force release memory
                mSplashView = null;
            }
        });
    }
}
