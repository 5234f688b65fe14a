/*
 * Shows an on-sale product's detail page. It caps the product image's height at the screen width
 * and draws the original price with strike-through. Back closes the screen, and the buy button
 * opens the order screen. Clicks within the fast-double-click window are ignored.
 */
package norrorel.help.customer.activity.home;

import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.activity.home.daimai.PlaceOrderActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.utils.Tools;

@InjectLayer(R.layout.activity_on_sale_detail)
public class OnSaleDetailActivity extends BaseActivity {

    @InjectView(binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
    ImageView iv_pic;

    @InjectView(binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
    ImageView iv_back;

    @InjectView
    TextView tv_old_price;

    @InjectView(binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
    Button btn_go_buy;

    @Override
    public void initView() {
        // setMaxHeight takes the screen width in pixels, so the image can be at most as tall as
        // the screen is wide.
        iv_pic.setMaxHeight(MyApplication.screenWidth);
        tv_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    public void onClick(View v) {
        // The isFastDoubleClick check drops clicks that come too soon after the last one, so the
        // order screen is not started twice.
        if (!Tools.Utils.isFastDoubleClick()) {
            switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_go_buy:
                startAct(PlaceOrderActivity.class);
                break;
            default:
                break;
            }
        }
    }
}
