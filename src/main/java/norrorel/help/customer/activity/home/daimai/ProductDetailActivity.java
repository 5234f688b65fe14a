/*
 * Shows one product's detail, fetched by id from the server, above a bottom cart bar for the
 * current shop that is backed by ShopCarDB. initView reads the intent extras and creates the
 * database before getProductDetail runs, because its success callback fills the text views through
 * initDetail and then builds the cart bar through initShopCar. Add and remove taps go through
 * saveProduct, which writes the database and calls initShopCar again, so products, count and
 * sum_price are reloaded from the stored cart after each change. When th equals "10086", the add
 * button becomes a direct purchase through checkBuy that never touches the cart, and the cart bars
 * stay hidden. The cart icon opens PopupWindows, which lists the cart and reads and writes these
 * same fields.
 */
package norrorel.help.customer.activity.home.daimai;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.adapter.ShopCarExpandListAdapter;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.NXHooldeView;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.entity.Product;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.NumberUtils;
import norrorel.help.customer.utils.Tools;

@InjectLayer(R.layout.activity_product_detail)
public class ProductDetailActivity extends BaseActivity{
    @InjectView
    TextView  tv_title,tv_price,tv_dec,tv_car_count,tv_sum_price,tv_shop_car_status,tv_order_num;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class,method = "onClick"))
    ImageView iv_back,iv_pic;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class,method = "onClick"))
    Button btn_add,btn_pay;
    @InjectView
    LinearLayout ll_btn;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class,method = "onClick"))
    LinearLayout img_order_sub,img_order_add;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class,method = "onClick"))
    FrameLayout fl_car;
    @InjectView
    RelativeLayout relative_bottom,relative_bottom_null;
    /**
     * These come from the intent and are copied into every Product that is saved or sent to the
     * order screen; productId also picks out this page's row in the cart.
     */
    private String productId = "", shopId = "",shopName="";
    /**
     * Set to 1 when the back icon must tell ShopMenuActivity to refresh; the parameter of the same
     * name in saveProduct shadows it.
     */
    private int flag = 0;
    /**
     * Holds the server's detail fields (productName, productImage, productPrice, specialPrice,
     * productContent). It stays empty until the detail request succeeds, so a saveProduct call
     * before then reads nulls.
     */
    private HashMap<String, String>map = new HashMap<String, String>();
    /**
     * Cart rows for shopId, reloaded from the database by initShopCar and by the popup's count
     * listener.
     */
    List<Product> products = new ArrayList<Product>();
    /**
     * The sum of price times count over products. For example, rows priced 2.5 with count 3 and 4
     * with count 1 give 11.5.
     */
    private double sum_price = 0;
    /**
     * The value "2" is treated as closed: adding is refused and the empty bar shows the not-open
     * text. initView overwrites this default from the intent.
     */
    private String businessStatus = "2";
    /**
     * Compared with "10086" throughout to switch between cart mode and direct-purchase mode.
     */
    private String th="";
    onFinishRefreshListener mOnFinishRefreshListener;
    private NXHooldeView nxHooldeView;
    @Override
    public void initView() {
        productId = getIntent().getStringExtra("productId");
        shopId = getIntent().getStringExtra("shopId");
        shopName = getIntent().getStringExtra("shopName");
        flag = getIntent().getIntExtra("flag", 0);
        th = getIntent().getStringExtra("th");
        if(!Tools.isNull(th)&&th.equals("10086")){
            btn_add.setText("立即购买");
        }
        businessStatus = getIntent().getStringExtra("businessStatus");
        // The image box is three quarters of the screen width tall, a 4:3 frame; a screen 1080
        // pixels wide gives 810.
        int height=MyApplication.screenWidth*3/4;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,height);
        iv_pic.setLayoutParams(params);
        // Must exist before getProductDetail, because its success callback runs initShopCar, which
        // queries the database.
        shopCarDB = new ShopCarDB(mContext);
        getProductDetail();
        setPhoneStatus();
    }
    public void setPhoneStatus(){ //设置透明状态栏
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // OR-ing keeps the window's other flags while adding the translucent status bar.
        params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(params);
    }
    private  ShopCarDB shopCarDB;
    /**
     * Total units in the cart, the sum of every row's count; shown in the badge and in the popup.
     */
    private  int count;
    /**
     * Rebuilds the bottom bar from the database. Counts are stored as strings and parsed here, so
     * a non-numeric count throws. An empty cart or a closed shop gets the placeholder bar.
     * Direct-purchase mode hides the cart bar. Otherwise the bar shows the count and total, and
     * the add button is swapped for the stepper when this product is already in the cart.
     */
    private void initShopCar(){
        products = shopCarDB.getAllProduct(shopId);
        int sum_count = 0;
        for (int i = 0; i < products.size(); i++) {
            Product p = products.get(i);
            sum_count += Integer.parseInt(p.getCount());
        }
        count = sum_count;
        // A closed shop takes this branch even with items in the cart, so no total is shown while
        // it is closed.
        if(count==0||businessStatus.equals("2")){
            if(businessStatus.equals("2")){
                tv_shop_car_status.setText("商铺暂未营业");
            }
            // Direct-purchase mode hides both bars and leaves the add and stepper buttons as they
            // are.
            if(!Tools.isNull(th)&&th.equals("10086")){
                relative_bottom_null.setVisibility(View.GONE);
                relative_bottom.setVisibility(View.INVISIBLE);
            }else{
                relative_bottom_null.setVisibility(View.VISIBLE);
                relative_bottom.setVisibility(View.INVISIBLE);
                ll_btn.setVisibility(View.INVISIBLE);
                btn_add.setVisibility(View.VISIBLE);
            }
            
        }else{
            // Returns before the totals are computed, so in this mode sum_price keeps its previous
            // value.
            if(!Tools.isNull(th)&&th.equals("10086")){
                relative_bottom.setVisibility(View.GONE);
                relative_bottom_null.setVisibility(View.INVISIBLE);
                return;
            }
            relative_bottom.setVisibility(View.VISIBLE);
            relative_bottom_null.setVisibility(View.INVISIBLE);
            tv_car_count.setText(count+"");
            double sum = 0;
            boolean isExist=false;
            String productCount="";
            for (int i = 0; i < products.size(); i++) {
                Product p = products.get(i);
                // Only this page's row sets isExist, and its count feeds the stepper label; if
                // several rows match, the last one wins.
                if(p.getProductId().equals(productId)){
                    isExist=true;
                    productCount=p.getCount();
                }
                double single =NumberUtils.mul(Double.parseDouble(p.getPrice()),Double.parseDouble(p.getCount())) ;
                sum= NumberUtils.add(sum,single);
            }
            sum_price = sum;
            tv_sum_price.setText(Tools.formatString(sum_price));

            if(isExist){
                ll_btn.setVisibility(View.VISIBLE);
                btn_add.setVisibility(View.INVISIBLE);
                tv_order_num.setText(productCount);
            }else{
                ll_btn.setVisibility(View.INVISIBLE);
                btn_add.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Shows the progress dialog, then posts productId to the detail endpoint; both callbacks close
     * the dialog.
     */
    private void getProductDetail() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // "A0000" is the success code. Any other code shows the server's msg and leaves
                // the cart bar in its layout state.
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    map = (HashMap<String, String>) data.get("data");
                    // The detail goes first so that map is filled before any cart action can read
                    // it, then the cart bar is built.
                    initDetail();
                    initShopCar();
                }else{
                    SimpleHUD.showInfoMessage(mContext, Tools.formatString(data.get("msg")));
                }}

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                SimpleHUD.showInfoMessage(mContext,getResources().getString(R.string.net_work_fail));
            }
        });
        // LinkedHashMap keeps insertion order, and _sign is computed from the entries already put,
        // so it has to be added last.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("productId", productId);
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/shop/productDetail.json", params);
    }

    private void initDetail() {
        ImageLoader.getInstance() .displayImage(map.get("productImage"), iv_pic, MyApplication.getInstance().getOptions());
        tv_title.setText(map.get("productName"));
        tv_price.setText("￥"+map.get("productPrice"));
        String dec= map.get("productContent");
        // Falls back to the placeholder description when the server sends none.
        if(Tools.isNull(dec)){
            dec="暂无相关介绍";
        }
        tv_dec.setText(dec);
    }

    /**
     * A single handler, bound to the clickable fields by the injection annotations above.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // The back icon refreshes the menu only when the page was opened with flag 1,
                // while the hardware back key in onKeyDown refreshes regardless of flag.
                if(flag==1&&null!=ShopMenuActivity.getFinishRefreshListener()){
                    ShopMenuActivity.getFinishRefreshListener().onFinishRefresh();
                }
                finish();
                break;
            case R.id.btn_add:
                // In direct-purchase mode, a missing authToken opens login; otherwise checkBuy
                // asks the server. The cart is never written.
                if(!Tools.isNull(th)&&th.equals("10086")){
                    if(Tools.isNull(sp.getString("authToken", ""))){
                        startAct(LoginActivity.class);
                    }else{
                        checkBuy(v);
                    }
                   return;
                }
                // The stepper is shown before saving. saveProduct then calls initShopCar, which
                // resets both buttons from the stored cart, for example back to the add button if
                // the shop is closed and nothing was saved.
                ll_btn.setVisibility(View.VISIBLE);
                btn_add.setVisibility(View.INVISIBLE);
                saveProduct(1,v);
                break;
            case R.id.img_order_sub:
                // A flag of 0 removes one unit through delProductCount; 1 adds one unit.
                saveProduct(0,v);
                break;
            case R.id.img_order_add:
                saveProduct(1,v);
                break;
            case R.id.btn_pay:
                // Checkout needs a login token; shopId is passed so the order screen knows which
                // shop the cart belongs to.
                if(Tools.isNull(sp.getString("authToken", ""))){
                    startAct(LoginActivity.class);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putString("shopId",shopId);
                    startAct(PlaceOrderActivity.class,bundle);
                }
                break;

            case R.id.fl_car:
                // The popup shows itself from its constructor, so no reference to it is kept.
                new PopupWindows(mContext, v);
                break;
            default:
                break;
        }
    }
    /**
     * Sends the token and productId to the purchase check. On success it skips the cart and opens
     * the order screen with a one-unit Product built from map, together with index 1.
     */
    private void checkBuy(final View v) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    Product p = new Product();
                    p.setShopId(shopId);
                    p.setShopName(shopName);
                    p.setProductId(productId);
                    p.setProductName(Tools.formatString(map.get("productName")));
                    p.setImg(Tools.formatString(map.get("productImage")));
                    p.setPrice(Tools.formatString(map.get("productPrice")));
                    p.setDisPrice(Tools.formatString(map.get("specialPrice")));
                    p.setContent(Tools.formatString(map.get("productContent")));
                    // A direct purchase is always one unit.
                    p.setCount("1");
                    Bundle bundle=new Bundle();
                    bundle.putString("productId",productId);
                    bundle.putSerializable("Product", p);
                    bundle.putInt("index",1);
                    startAct(PlaceOrderActivity.class,bundle);
                }else{
                    SimpleHUD.showInfoMessage(mContext, Tools.formatString(data.get("msg")));
                }}

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                SimpleHUD.showInfoMessage(mContext,getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("productId", productId);
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/shoporder/checkBuy.json", params);
    }
    /**
     * Intercepts back only to notify the shop menu; returning super's result keeps the normal back
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(null!=ShopMenuActivity.getFinishRefreshListener()){
                ShopMenuActivity.getFinishRefreshListener().onFinishRefresh();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A refresh callback with a single method, called when this screen is left.
     */
    interface  onFinishRefreshListener{
        public void  onFinishRefresh();
    }
    /**
     * A full-screen popup that lists the cart grouped by shop, with its own count, total, clear
     * and pay controls. It reads and writes the activity's products, count and sum_price, and
     * calls initShopCar after each change so the page bar stays in step.
     */
    public class PopupWindows extends PopupWindow {
        public PopupWindows(Context mContext, View parent) {
            super(mContext);
            View view = View.inflate(mContext, R.layout.layout_shop_car_list,
                    null);
            LinearLayout ll_popup =(LinearLayout)view.findViewById(R.id.ll_popup);
            LinearLayout ll_bg = (LinearLayout)view.findViewById(R.id.ll_bg);
            ExpandableListView lv = (ExpandableListView)view.findViewById(R.id.lv);
            TextView tv_del =(TextView)view.findViewById(R.id.tv_del);
            FrameLayout fl_car2 = (FrameLayout)view.findViewById(R.id.fl_car2);
            final TextView tv_car_count2 =(TextView)view.findViewById(R.id.tv_car_count2);
            final TextView tv_sum_price2 =(TextView)view.findViewById(R.id.tv_sum_price2);
            Button btn_pay2 =(Button)view.findViewById(R.id.btn_pay2);
            tv_car_count2.setText(count+"");
            tv_sum_price2.setText(String.valueOf(sum_price));
            // getProductList reads products.get(0), so this relies on the cart not being empty
            // when the cart icon is tapped.
            final List<List<Product>> lists = getProductList();
            final ShopCarExpandListAdapter shopCarExpandListAdapter = new ShopCarExpandListAdapter(mContext);
            shopCarExpandListAdapter.setLists(lists);
            lv.setAdapter(shopCarExpandListAdapter);
            shopCarExpandListAdapter.setmOnCountChangeListener(new  ShopCarExpandListAdapter.onCountChangeListener() {
                @Override
                public void onCountChange() {
                    // Reloads from the database because the adapter changed the stored counts.
                    // When the last item is gone, the popup closes and the page falls back to the
                    // empty bar.
                    products = shopCarDB.getAllProduct(shopId);
                    if(products.size()==0){
                        dismiss();
                        initShopCar();
                    }else{
                        shopCarExpandListAdapter.setLists(getProductList());
                        shopCarExpandListAdapter.notifyDataSetChanged();
                        // Runs before the popup labels are set, because it recomputes count and
                        // sum_price.
                        initShopCar();
                        tv_car_count2.setText(count+"");
                        tv_sum_price2.setText(String.valueOf(sum_price));
                    }
                }
            });

            // Every group is expanded so all products show without tapping their headers.
            for (int i = 0; i < lists.size(); i++) {
                lv.expandGroup(i);
            }
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
             // A background drawable is set so that, together with setOutsideTouchable, outside
             // touches can dismiss the popup.
             setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.TOP, 0, 0);
            update();
            tv_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showComfirDialog();
                }
            });

            fl_car2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            btn_pay2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Tools.isNull(sp.getString("authToken", ""))){
                        startAct(LoginActivity.class);
                    }else{
                        startAct(PlaceOrderActivity.class);
                        dismiss();
                    }
                }
            });
            // A no-op listener makes the panel consume taps on itself.
            ll_popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // 单击空白处消失
            ll_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // 设置显示动画
             ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                     R.anim.popshow_anim));

        }
        /**
         * Asks before clearing the cart. Confirming deletes every row for shopId, refreshes the
         * page bar, then closes the popup and the dialog. The dialog is three quarters of the
         * screen width wide and a quarter of its height tall.
         */
        private void showComfirDialog() {
            final CustomDialog dialog = new CustomDialog(mContext,MyApplication.screenWidth*3/4, MyApplication.screenHeight/4,R.layout.wind_del_dialog_xml,R.style.Theme_dialog);
            Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
            Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
            TextView tv_content=(TextView)dialog.findViewById(R.id.tv_content);
            tv_content.setText("确定清空购物车吗？");
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            btn_commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shopCarDB.deleteAll(shopId);
                    initShopCar();
                    dismiss();
                    dialog.dismiss();


                }
            });
            dialog.show();
        }
    }
    /**
     * 将商品按店铺分组
     */
    private List<List<Product>> getProductList() {
        List<List<Product>> lists = new ArrayList<List<Product>>();
        // Requires a non-empty products list. It looks for the first shop id that differs from the
        // first row's; if none is found, the whole list is the only group.
        String sid1 = products.get(0).getShopId();
        String sid2 = "";
        for (int i = 0; i < products.size(); i++) {
            if (!sid1.equals(products.get(i).getShopId())) {
                sid2 = products.get(i).getShopId();
                break;
            }
        }

        // Otherwise there are two groups: rows with the first shop id and rows with the first
        // differing id. For example, ids A, B, A give [A, A] and [B], and rows with any third id
        // fall into neither group.
        if (Tools.isNull(sid2)) {
            lists.add(products);
        } else {
            List<Product> lists1 = new ArrayList<Product>();
            List<Product> lists2 = new ArrayList<Product>();

            for (int i = 0; i < products.size(); i++) {
                Product p = products.get(i);
                if (p.getShopId().equals(sid1)) {
                    lists1.add(p);
                } else if (p.getShopId().equals(sid2)) {
                    lists2.add(p);
                }
            }
            lists.add(lists1);
            lists.add(lists2);
        }
        return lists;

    }

    /**
     * Builds a one-unit Product from map and the intent values, then adds a unit (flag 1) or
     * removes one (any other flag), and finally rebuilds the bar through initShopCar. Removing has
     * no closed-shop check.
     */
    private void  saveProduct(int flag,final View v){
        Product p = new Product();
        p.setShopId(shopId);
        p.setShopName(shopName);
        p.setProductId(productId);
        p.setProductName(map.get("productName"));
        p.setImg(map.get("productImage"));
        p.setPrice(map.get("productPrice"));
        p.setDisPrice(map.get("specialPrice"));
        p.setContent(map.get("productContent"));
        p.setCount("1");
        if(flag==1){
            // Adding while closed only shows a message; nothing is saved, though initShopCar still
            // runs.
            if(businessStatus.equals("2")){
                SimpleHUD.showInfoMessage(mContext,"商铺还未营业哦");
            }else{
                if(Tools.isNull(th)||!th.equals("10086")){
                    // In cart mode, a view is added to the decor view and animated from the tapped
                    // button to the cart badge. Its callback redraws the badge and total from
                    // count and products as they stand when it fires.
                    nxHooldeView = new NXHooldeView(this);
                    int [] position = new int[2];
                    v.getLocationInWindow(position);
                    nxHooldeView.setStartPosition(new Point(position[0], position[1]));
                    // Both ends use window coordinates, which match the decor view the animation
                    // is attached to.
                    ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
                    rootView.addView(nxHooldeView);
                    int [] endPosition = new int[2];
                    tv_car_count.getLocationInWindow(endPosition);
                    nxHooldeView.setEndPosition(new Point(endPosition[0], endPosition[1]));
                    nxHooldeView.setnXanimatioListener(new NXHooldeView.NXanimatioListener() {
                        @Override
                        public void startChangeProductNum() {
                            tv_car_count.setText(count+"");
                            double sum = 0;
                            for (int i = 0; i < products.size(); i++) {
                                Product p = products.get(i);
                                double single =NumberUtils.mul(Double.parseDouble(p.getPrice()),Double.parseDouble(p.getCount())) ;
                                sum= NumberUtils.add(sum, single);
                            }
                            sum_price = sum;
                            tv_sum_price.setText(Tools.formatString(sum_price));
                        }
                    });
                    nxHooldeView.startBeizerAnimation();
                }
                // Saved whether or not the animation ran.
                shopCarDB.saveProduct(p);
            }
        }else{
            shopCarDB.delProductCount(p);
        }
        initShopCar();
    }
}
