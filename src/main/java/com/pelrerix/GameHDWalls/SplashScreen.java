/*
 * Shows a splash screen that animates for 2.5 seconds and then opens ListCategory. An image view
 * is added to the splash layout. It cross-fades between two icon bitmaps while sliding upward, and
 * the layout background fades from black to a splash bitmap. A delayed callback then starts
 * ListCategory and finishes this activity. Pressing back first sets stopMe, which cancels that
 * callback's navigation.
 */
package com.pelrerix.GameHDWalls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SplashScreen extends Activity {
	private Thread newThread;
	/**
	 * Set only by onBackPressed and read by the delayed runnable, so a back press stops it from
	 * starting ListCategory.
	 */
	boolean stopMe=false;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setContentView(R.layout.splash);
		
		final DisplayMetrics metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		ImageView iv=new ImageView(this);

		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		int height=metrics.heightPixels;
		
		// Margins scale with screen height; for a height of 1000 pixels the top margin is 200 and
		// the bottom is 800.
		lp.setMargins(40, (int)(0.2*height), 30, (int)(0.8*height));
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.splash);
		rl.addView(iv,lp);
		Drawable[] op=new Drawable[2];
		op[0]=new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_secondary));
		op[1]=new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
		TransitionDrawable transitionDrawable=new TransitionDrawable(op);
		iv.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(1000);
		
		// Starts the view a third of the screen height lower and slides it to its laid-out
		// position.
		Animation anim=new TranslateAnimation(0, 0, metrics.heightPixels/3, 0);
		anim.setDuration(2000);
		iv.startAnimation(anim);
		
		// Refills the array for the background fade from black to the splash image.
		op[0]=new ColorDrawable(Color.BLACK);
		op[1]=new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.final_splash));
		transitionDrawable=new TransitionDrawable(op);
		rl.setBackgroundDrawable(transitionDrawable);
		transitionDrawable.startTransition(1000);
		
		Handler handler = new Handler();
		// Runs after 2500 ms, once the 1000 ms fades and the 2000 ms slide have ended.
		handler.postDelayed(new Runnable(){
			
			public void run(){
				if(!stopMe){
					Intent i=new Intent(SplashScreen.this,ListCategory.class);
					startActivity(i);
					SplashScreen.this.finish();}
			}
		}, 2500);
	}
	@Override
	public void onBackPressed(){
		stopMe=true;
		SplashScreen.this.finish();
	}	

}
