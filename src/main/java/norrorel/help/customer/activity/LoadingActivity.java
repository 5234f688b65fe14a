/*
 * Shows a splash image that fades from half to full opacity over three seconds, then chooses the
 * next screen. When the fade ends it reads isFirstRun from the "isPosition" preferences, opens
 * MainActivity if it is true and WecomeActivity otherwise, and closes itself.
 */
package norrorel.help.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import norrorel.help.customer.R;
import norrorel.help.customer.application.ApplicationManager;

/**
 * 加载界面
 * 
 */
public class LoadingActivity extends Activity {

	private ImageView iv_bg;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent status flag is added before the content view is attached.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		super.onCreate(savedInstanceState);

		View view = View.inflate(LoadingActivity.this, R.layout.activity_loading, null);
		iv_bg = (ImageView) view.findViewById(R.id.iv_bg);
		setContentView(view);
		// Registers this screen with the application-wide activity manager.
		ApplicationManager.addActivity(LoadingActivity.this);

		sp = getSharedPreferences("isPosition", MODE_PRIVATE);

		AlphaAnimation aa = new AlphaAnimation(0.5f, 1.0f);
		aa.setDuration(3000);
		iv_bg.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Defaults to false, so when the key was never written the welcome screen is
				// chosen.
				boolean isFirstRun = sp.getBoolean("isFirstRun", false);
				if (isFirstRun) {
					startActivity(new Intent(LoadingActivity.this, MainActivity.class));
				} else {
					startActivity(new Intent(LoadingActivity.this, WecomeActivity.class));
				}
				// The fade/hold transition applies to the activity just started; finishing
				// afterwards keeps the splash out of the back stack.
				overridePendingTransition(R.anim.fade, R.anim.hold);
				LoadingActivity.this.finish();

			}
		});
	}
}
