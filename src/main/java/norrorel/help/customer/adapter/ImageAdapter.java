/*
 * Runs a looping image banner for a ViewPager: each page shows one entry's contentImage, and
 * tapping it opens a screen chosen by the prefix of that entry's contentUrl. The count is the list
 * size times 100, and instantiateItem maps a page position back to an entry with position modulo
 * the list size, so the pager keeps scrolling through repeats of the same entries. Pages are added
 * in instantiateItem and removed in destroyItem, with each page's view serving as its key. A
 * prefix either carries an id after a four-letter code, passes fixed type and title extras to a
 * shared screen, or sends http links to a web view.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.home.ApplyActivity;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.activity.home.OnSaleActivity;
import norrorel.help.customer.activity.home.daimai.ShopListActivity;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.activity.home.express.ExpressShopListActivity;
import norrorel.help.customer.activity.home.fix.FixShopListActivity;
import norrorel.help.customer.activity.home.houserent.HouseRentActivity;
import norrorel.help.customer.activity.home.washcloth.WashShopListActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.utils.Tools;

public class ImageAdapter extends PagerAdapter {
    private List<HashMap<String, String>> list = new ArrayList<>();
    private Context context;
    /**
     * Opened on the "userInfo" preferences file so a click can read the stored authToken.
     */
    public SharedPreferences sp;
    private int flag;

    public ImageAdapter(Context context, List<HashMap<String, String>> list) {
        this.context = context;
        this.list = list;
        sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the reference only; the caller must tell the pager to refresh.
     */
    public void setList(List<HashMap<String, String>> list) {
        this.list = list;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public int getCount() {
        // Repeats the entries 100 times: 4 banners give 400 pages, while an empty list gives 0, so
        // the pager never requests a page and the modulo below never divides by zero.
        return list.size() * 100;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * Each page's key object is its own view, matching what instantiateItem returns.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    /**
     * No pager state is saved, and restoreState above ignores any state passed in.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View container) {

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false because the view is added to the pager explicitly
        // further down.
        View inflate = LayoutInflater.from(context).inflate(R.layout.ac_home_viewpage, container, false);
        ImageView imageview = (ImageView) inflate.findViewById(R.id.imageview);
        imageview.setScaleType(ImageView.ScaleType.FIT_XY);
        // Maps the virtual page back to an entry: with 4 entries, page 205 uses entry 205 % 4 = 1.
        // Final so the click listener reads this page's entry.
        final HashMap<String, String> hashMap = list.get(position % list.size());

        ImageLoader.getInstance().displayImage(Tools.formatString(hashMap.get("contentImage")), imageview, MyApplication.getInstance().getOptions(R.mipmap.load16b9));
        ((ViewPager) container).addView(inflate, 0);
        // 按contentUrl前缀跳转到对应页面
        inflate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Intent and Bundle are shared by all branches; a contentUrl matching none of
                // the prefixes starts nothing.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                String contentUrl = hashMap.get("contentUrl");
                // The four-letter code is cut off and the rest is the shop id: "DMSP123" opens
                // ShopMenuActivity with shopId "123".
                if (contentUrl.startsWith("DMSP")) {
                    String shopId = contentUrl.substring(4);
                    intent.putExtra("shopId", shopId);
                    intent.setClass(context, ShopMenuActivity.class);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("DMDP")) {
                    // Same four-letter cut, but the remainder is passed as "tid" to the shop list.
                    String tid = contentUrl.substring(4);
                    intent.putExtra("tid", tid);
                    intent.setClass(context, ShopListActivity.class);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("TH")) {
                    intent.setClass(context, OnSaleActivity.class);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("http")) {
                    // A link starting with http opens in HomeWebView, with contentTitle passed as
                    // ads_title.
                    String ads_title = Tools.formatString(hashMap.get("contentTitle"));
                    bundle.putString("href", contentUrl);
                    bundle.putString("ads_title", ads_title);
                    intent.putExtras(bundle);
                    intent.setClass(context, HomeWebView.class);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("KD")) {
                    intent.setClass(context, ExpressShopListActivity.class);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("FWZC")) {
                    // When Tools.isNull holds for the stored token (read as "" if the key is
                    // absent), the tap leads to LoginActivity instead of house renting.
                    String token = sp.getString("authToken", "");
                    if (Tools.isNull(token)) {
                        intent.setClass(context, LoginActivity.class);
                    } else {
                        intent.setClass(context, HouseRentActivity.class);
                    }
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("WG")) {
                    // ApplyActivity gets type "1" here and type "2" for the LDB prefix, each with
                    // its own title.
                    intent.setClass(context, ApplyActivity.class);
                    bundle.putString("type", "1");
                    bundle.putString("title", "物管");
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("HS")) {
                    // HS, CW, WX and JZ all open FixShopListActivity and differ only by type 4, 2,
                    // 1 and 3 and their titles.
                    bundle.putString("type", "4");
                    bundle.putString("title", "回收");
                    intent.setClass(context, FixShopListActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("CW")) {
                    bundle.putString("type", "2");
                    bundle.putString("title", "宠物");
                    intent.setClass(context, FixShopListActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("WX")) {
                    bundle.putString("type", "1");
                    bundle.putString("title", "维修");
                    intent.setClass(context, FixShopListActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("JZ")) {
                    bundle.putString("type", "3");
                    bundle.putString("title", "家政");
                    intent.setClass(context, FixShopListActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("LDB")) {
                    intent.setClass(context, ApplyActivity.class);
                    bundle.putString("type", "2");
                    bundle.putString("title", "邻里帮");
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else if (contentUrl.startsWith("GX")) {
                    intent.setClass(context, WashShopListActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        return inflate;
    }
}
