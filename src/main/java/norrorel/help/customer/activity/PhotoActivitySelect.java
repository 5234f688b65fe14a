/*
 * Shows the image URLs passed in the "imgs" extra as swipeable full-screen pages, starting at the
 * position in the "Id" extra. Each page is a new PhotoView that the shared ImageLoader fills
 * asynchronously with the application's display options. The title tracks the visible page as
 * "current/total".
 */
package norrorel.help.customer.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.PhotoView;

/**
 * Full-screen browser over the "imgs" URLs, opened at index "Id"; each page can be zoomed.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_photo_select)
public class PhotoActivitySelect extends BaseActivity {
	@InjectView
	ViewPager vp_photo;
	private List<String> imgs;

	@Override
	public void initView() {
		// The adapter callbacks and the title all read imgs, so it is assigned before the adapter
		// is attached.
		imgs = (List<String>) getIntent().getSerializableExtra("imgs");
		vp_photo.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return imgs.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key is its own view, so an identity comparison matches a view to its
				// key.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				PhotoView pv = new PhotoView(mContext);
				ImageLoader.getInstance().displayImage(imgs.get(position), pv, MyApplication.getInstance().getOptions());
				container.addView(pv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				return pv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The view is dropped when the pager releases the page, and instantiateItem builds
				// a fresh PhotoView if the user swipes back.
				container.removeView((View) object);
			}
		});
		vp_photo.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// position is zero-based, so page 0 of 5 shows "1/5".
				setTitle((position + 1) + "/" + imgs.size());
			}
		});
		int index = getIntent().getIntExtra("Id", 0);
		// false skips the scroll animation. The title is set by hand next because at index 0 the
		// item does not change and no onPageSelected fires.
		vp_photo.setCurrentItem(index, false);
		setTitle((index + 1) + "/" + imgs.size());
	}
}
