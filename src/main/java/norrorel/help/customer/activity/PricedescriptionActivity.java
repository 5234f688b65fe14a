/*
 * Shows a price-description image whose address arrives in the "priceImage" intent extra, loaded
 * by Glide into a zoomable PhotoView with centre cropping and disk caching of all versions.
 * Nothing is loaded when Tools.isNull rejects the extra.
 */
package norrorel.help.customer.activity;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import norrorel.help.customer.R;
import norrorel.help.customer.customview.PhotoView;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.pricedescri_layot)
public class PricedescriptionActivity extends BaseActivity {
    @InjectView
    PhotoView iv_image;
    private String priceImage = "";

    @Override
    public void initView() {
        setTitle("价格说明");
        priceImage = getIntent().getStringExtra("priceImage");
        if (!Tools.isNull(priceImage))
            Glide.with(mContext).load(priceImage).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(iv_image);
    }
}
