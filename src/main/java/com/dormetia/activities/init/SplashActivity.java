/*
 * Shows the splash screen: it sets the layout, swaps in a cached logo bitmap when the file cache
 * holds one, and starts a bounce animation on the logo, while a background thread waits SLEEP_TIME
 * seconds and then opens the sign-in screen as a modal activity.
 */
package com.dormetia.activities.init;

import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dormetia.App;
import com.dormetia.R;
import com.dormetia.activities.auth.SignInActivity;
import com.dormetia.activities.common.BaseActivity;

public class SplashActivity extends BaseActivity {
   /**
    * Wait in seconds; run() multiplies it by 1000, so 2 gives a 2000 ms pause.
    */
   private static long SLEEP_TIME = 2;
	
   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_splash);

      // Start timer and launch sign-in activity
      IntentLauncher launcher = new IntentLauncher();
      launcher.start();
      
      ImageView logo = (ImageView) findViewById(R.id.logo);
      
      if (App.getInstance().getFileCache().containsKey("white_label_logo")) {
    	  logo.setImageBitmap(App.getInstance().getFileCache().getBitmap("white_label_logo"));
      }
      Animation image_bounce = AnimationUtils.loadAnimation(this, R.anim.splash_logo_anim);
      logo.startAnimation(image_bounce);
      
      
   }

   private class IntentLauncher extends Thread {
      /**
       * Sleep for some time and then start new activity.
       */
      @Override
      public void run() {
         try {
            // Sleeping
            Thread.sleep(SLEEP_TIME * 1000);
         } catch (Exception e) {
            Log.e(TAG, e.getMessage());
         }

         // Reached even when the sleep throws, so sign-in still opens after an interrupted wait.
         app.showModalActivity(SplashActivity.this, SignInActivity.class);
      }
   }
}
