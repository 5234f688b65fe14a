/*
 * Builds a three-page introduction pager in code. Each page is inflated from one shared layout,
 * then coloured and captioned from TEXTS and COLORS at the same index. Only the last page shows
 * its start button. Pressing it stores the "isFirstRun" flag in the "isPosition" preferences,
 * opens MainActivity and finishes, so the guide does not stay on the back stack.
 */
package norrorel.help.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import norrorel.help.customer.R;

/**
 * 引导页: shown by LoadingActivity until "isPosition"/"isFirstRun" is true; the last page's
 * button stores it and opens MainActivity.
 */
public class WecomeActivity extends Activity {

	/**
	 * TEXTS and COLORS are read with the same index, so both arrays need the same length; adding a
	 * page means adding to both.
	 */
	private static final String[] TEXTS = {"代买跑腿，足不出户", "快递干洗，上门取送", "社区生活，一键搞定"};
	private static final int[] COLORS = {0xFFFF8A65, 0xFF4DB6AC, 0xFF7986CB};
	private List<View> pages = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wecome);

		for (int i = 0; i < TEXTS.length; i++) {
			View page = View.inflate(this, R.layout.layout_wecome_page, null);
			page.setBackgroundColor(COLORS[i]);
			((TextView) page.findViewById(R.id.tv_guide)).setText(TEXTS[i]);
			pages.add(page);
		}
		// Every page inflates btn_start from the shared layout, but only the last page's copy is
		// made visible and given a listener.
		Button btn_start = (Button) pages.get(pages.size() - 1).findViewById(R.id.btn_start);
		btn_start.setVisibility(View.VISIBLE);
		btn_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LoadingActivity opens MainActivity directly from now on.
				getSharedPreferences("isPosition", MODE_PRIVATE).edit().putBoolean("isFirstRun", true).commit();
				startActivity(new Intent(WecomeActivity.this, MainActivity.class));
				finish();
			}
		});

		ViewPager vp_guide = (ViewPager) findViewById(R.id.vp_guide);
		vp_guide.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same prebuilt view is re-added whenever the page comes back. destroyItem
				// removes it first, so it never has two parents.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
