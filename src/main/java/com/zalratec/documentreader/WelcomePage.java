/*
 * Shows the welcome image while a fade animation plays. It then opens the main reader page on the
 * shelf tab and finishes itself, so Back does not return here.
 */
package com.zalratec.documentreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * 启动页：显示欢迎图片，淡入结束后打开书架
 */
public class WelcomePage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.welcome_alpha);
		((ImageView) findViewById(R.id.welcome_image_view)).startAnimation(animation);
		// The delay equals the animation's duration, so the switch happens as the fade ends.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// ReaderMainPage读取clickRadioButtonId，必须传入
				Intent intent = new Intent(WelcomePage.this, ReaderMainPage.class);
				intent.putExtra("clickRadioButtonId", R.id.radioBookShelf);
				startActivity(intent);
				finish();
			}
		}, animation.getDuration());
	}
}
