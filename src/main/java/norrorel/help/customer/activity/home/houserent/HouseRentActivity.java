/*
 * Collects a house-rental listing from a form and posts it to the server, uploading any chosen
 * photos first. initView restores the sex choice, binds the photo grid adapter to photoInfos, and
 * after a 500 ms delay shows an intro dialog unless this user ID has already dismissed it. Clicks
 * go through onClick: the sex labels toggle the choice, the house-type views open a
 * PopupWindowsCity whose three wheels write back into et_shi, et_ting and et_wei, and the photo
 * area opens GalleryFinal after initPhotos configures it. Submitting validates the fields, then
 * either calls uploadPictures, whose success passes the returned image string into commit, or
 * calls commit("") directly. photoInfos is shared by the gallery callback, the grid adapter, the
 * delete handler and the upload.
 */
package norrorel.help.customer.activity.home.houserent;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.PauseOnScrollListener;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.adapter.FilterImageGridAdapter;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.load.GlideImageLoader;
import norrorel.help.customer.load.GlidePauseOnScrollListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;
import norrorel.help.customer.widget.ArrayWheelAdapter;
import norrorel.help.customer.widget.ArrayWheelCityAdapter;
import norrorel.help.customer.widget.ArrayWheelDistrictAdapter;
import norrorel.help.customer.widget.OnWheelChangedListener;
import norrorel.help.customer.widget.WheelView;

/**
 * The injected layout goes into the rl_body_main container, and the activity is its own add and
 * delete listener for the photo grid adapter.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_house_rent)
public class HouseRentActivity extends BaseActivity2 implements FilterImageGridAdapter.onAddPicClickListener, FilterImageGridAdapter.onDelClickListener {
    @InjectView(binders = {@InjectBinder(method = "onClick", listeners = {OnClick.class})})
    TextView tv_man;
    @InjectView(binders = {@InjectBinder(method = "onClick", listeners = {OnClick.class})})
    TextView tv_woman;
    @InjectView
    EditText et_community;
    /**
     * et_shi, et_ting and et_wei are TextViews, not EditTexts; their text is set only by the
     * popup's ok button, which writes each chosen option without its unit character.
     */
    @InjectView(binders = {@InjectBinder(method = "onClick", listeners = {OnClick.class})})
    TextView et_shi;
    @InjectView(binders = {@InjectBinder(method = "onClick", listeners = {OnClick.class})})
    TextView et_ting;
    @InjectView(binders = {@InjectBinder(method = "onClick", listeners = {OnClick.class})})
    TextView et_wei;
    @InjectView
    EditText et_area;
    @InjectView
    EditText et_rent;
    @InjectView
    EditText et_dec;
    @InjectView
    EditText et_name;
    @InjectView
    EditText et_phone;
    @InjectView
    GridView gv_pic;
    @InjectView(binders = {@InjectBinder(method = "onClick", listeners = {OnClick.class})})
    LinearLayout ll_pic;
    @InjectView(binders = {@InjectBinder(method = "onClick", listeners = {OnClick.class})})
    LinearLayout ll_hou;
    @InjectView(binders = {@InjectBinder(method = "onClick", listeners = {OnClick.class})})
    LinearLayout ll_top;
    @InjectView(binders = {@InjectBinder(method = "onClick", listeners = {OnClick.class})})
    TextView tv_commit;

    /**
     * The wheel fields are reassigned every time a PopupWindowsCity is built, so setUpData,
     * updateHalls and updateBathrooms work only after that constructor has set them.
     */
    private WheelView wheel_s;
    private WheelView wheel_t;
    private WheelView wheel_w;

    /**
     * "1" highlights tv_man and "2" highlights tv_woman; the value is sent to the server as msMr.
     */
    private String sex = "1";

    /**
     * A wheel's current item is used directly as an index into these arrays, so each wheel's
     * adapter is built from the array read for it in the ok handler.
     */
    private String[] bedroomOptions = new String[]{"一室", "二室", "三室", "四室", "五室", "五室以上"};
    private String[] hallOptions = new String[]{"0厅", "1厅", "2厅", "3厅以上"};
    private String[] bathroomOptions = new String[]{"0卫", "1卫", "2卫", "3卫以上"};

    private FilterImageGridAdapter adapter;

    /**
     * Used only as a temporary inside the upload loop; each photo gets its own File entry in
     * fileParams.
     */
    private File file;

    private static final int REQUEST_IMAGE = 2;
    /**
     * This reference is replaced by the gallery's result list, so the adapter is handed the new
     * list through setFiles each time it changes.
     */
    private List<PhotoInfo> photoInfos = new ArrayList<>();
    /**
     * Created with the activity, so the delayed dialog runnable runs on the main thread.
     */
    private Handler handler = new Handler();
    private FunctionConfig functionConfig;

    @Override
    public void initView() {
        setTitle("房屋出租");
        setRightButtonResources("历史");
        // Any value other than "1" or "2" would leave both sex icons unchanged in changeSex, so
        // "0" is mapped to "1" here to give a highlighted default.
        sex = sp.getString("sex", "1");
        if (sex.equals("0"))
            sex = "1";
        // The adapter shares the photoInfos list, and this activity handles both its add and
        // delete callbacks.
        adapter = new FilterImageGridAdapter(mContext, photoInfos, this, this);
        gv_pic.setAdapter(adapter);
        changeSex(sex);
        // The flag key is "isHouse" plus the user ID and the stored value is the user ID itself;
        // for user ID "42" the dialog is skipped only when key "isHouse42" holds "42".
        String isHouse = sp.getString("isHouse" + sp.getString("userId", ""), "");
        if (!Tools.isNull(isHouse) && isHouse.equals(sp.getString("userId", ""))) {

        } else {
            // The dialog is posted 500 ms later rather than shown at once during initView.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSureDialog();
                }
            }, 500);
        }
    }

    /**
     * Both the ok button and the back button store the same flag, so closing the dialog either way
     * stops it from appearing again for this user ID.
     */
    private void showSureDialog() {
        final CustomDialog dialog = new CustomDialog(mContext, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, R.layout.house_main, R.style.Theme_dialog);

        TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);
        final ImageButton left_back = (ImageButton) dialog.findViewById(R.id.left_back);

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.putString("isHouse" + sp
                        .getString("userId", ""), sp.getString("userId", ""));
                // commit writes synchronously, so the flag is stored before the dialog closes.
                edit.commit();
                dialog.dismiss();
            }
        });

        left_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.putString("isHouse" + sp
                        .getString("userId", ""), sp.getString("userId", ""));
                edit.commit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Swaps the selected and default icons between the two labels; other values change neither
     * label.
     */
    private void changeSex(String sex) {
        if (sex.equals("1")) {
            Tools.modifyTextViewDrawable(mContext, tv_man, R.mipmap.select_sel_1x, 0);
            Tools.modifyTextViewDrawable(mContext, tv_woman, R.mipmap.select_def_1x, 0);
        } else if (sex.equals("2")) {
            Tools.modifyTextViewDrawable(mContext, tv_woman, R.mipmap.select_sel_1x, 0);
            Tools.modifyTextViewDrawable(mContext, tv_man, R.mipmap.select_def_1x, 0);
        }
    }

    @Override
    public void rightClick() {
        super.rightClick();
        // The history screen opens only when Tools.Utils.isFastDoubleClick() returns false, so a
        // quick second tap does not start it twice.
        if (!Tools.Utils.isFastDoubleClick())
            startAct(HistoryRentActivity.class);
    }

    /**
     * Rebuilds the gallery configuration before each open, so the picker starts with the current
     * photoInfos marked as selected, allows at most 8 photos, and crops to a square;
     * GalleryFinal.init runs before each openGalleryMuti call in this class.
     */
    private void initPhotos() {
        //使用默认主题
        ThemeConfig themeConfig = ThemeConfig.DEFAULT;

        //配置功能
        FunctionConfig.Builder functionConfigBuilder = new FunctionConfig.Builder();
        functionConfigBuilder.setMutiSelectMaxSize(8);//配置最多选择
        functionConfigBuilder.setEnableEdit(true); //开启编辑功能
        functionConfigBuilder.setEnableCamera(true); //开启相机功能
        functionConfigBuilder.setEnablePreview(true); //开启预览功能
        functionConfigBuilder.setRotateReplaceSource(true);//配置旋转图片时是否替换原始图片
        functionConfigBuilder.setEnableRotate(true);   //开启旋转功能
        functionConfigBuilder.setEnableCrop(true);     //开启裁剪功能
        functionConfigBuilder.setCropSquare(true);     //裁剪正方形
        functionConfigBuilder.setCropReplaceSource(true); //配置裁剪图片时是否替换原始图片
        // The builder gets the list referenced at this moment; since the callback later swaps
        // photoInfos for a new list, the config must be rebuilt here rather than kept from an
        // earlier open.
        functionConfigBuilder.setSelected(photoInfos); //配置已经选择好的图片
        ImageLoader imageLoader = new GlideImageLoader();
        PauseOnScrollListener pauseOnScrollListener = new GlidePauseOnScrollListener(false, true);
        functionConfig = functionConfigBuilder.build();

        //配置imageloader
        CoreConfig coreConfig = new CoreConfig.Builder(this, imageLoader, themeConfig)
                .setFunctionConfig(functionConfig)
                .setPauseOnScrollListener(pauseOnScrollListener)
                .setNoAnimcation(true)
                .build();
        GalleryFinal.init(coreConfig);
    }

    /**
     * Every case is skipped during a fast double click, including submit, which stops a double tap
     * from sending the listing twice.
     */
    public void onClick(View v) {
        if (!Tools.Utils.isFastDoubleClick())
            switch (v.getId()) {
                case R.id.tv_man:
                    sex = "1";
                    changeSex(sex);
                    break;
                case R.id.tv_woman:
                    sex = "2";
                    changeSex(sex);
                    break;
                // Checks run in order and the first failure shows its message and returns, so the
                // phone format is checked only after every other field has passed; a 31-character
                // community name, for example, stops here before the contact checks.
                case R.id.tv_commit:        //提交
                    String name = et_community.getText().toString();
                    if (Tools.isNull(name)) {
                        SimpleHUD.showInfoMessage(mContext, "小区名字不能为空哦");
                        return;
                    }
                    if (name.length() > 30) {
                        SimpleHUD.showInfoMessage(mContext, "小区名字要在30个字以内哦");
                        return;
                    }
                    if (Tools.isNull(et_name.getText().toString())) {
                        SimpleHUD.showInfoMessage(mContext, "联系人不能为空哦");
                        return;
                    }
                    if (Tools.isNull(et_phone.getText().toString())) {
                        SimpleHUD.showInfoMessage(mContext, "联系方式不能为空哦");
                        return;
                    }

                    // These three fields can be filled only through the house-type popup, so an
                    // empty one means the popup's ok button was never pressed.
                    if (Tools.isNull(et_shi.getText().toString()) || Tools.isNull(et_ting.getText().toString()) ||
                            Tools.isNull(et_wei.getText().toString())) {
                        SimpleHUD.showInfoMessage(mContext, "请把房屋的户型信息填写完整");
                        return;
                    }

                    if (Tools.isNull(et_area.getText().toString())) {
                        SimpleHUD.showInfoMessage(mContext, "房屋的面积不能为空哦");
                        return;
                    }
                    if (Tools.isNull(et_rent.getText().toString())) {
                        SimpleHUD.showInfoMessage(mContext, "房屋的租金不能为空哦");
                        return;
                    }
                    if (!Tools.validatePhone(et_phone.getText().toString())) {
                        SimpleHUD.showInfoMessage(mContext, "请填写正确的手机号码");
                        return;
                    }
                    // With photos, commit runs only from the upload's success callback and gets
                    // the server's image string; without photos housePic is sent empty.
                    if (photoInfos.size() != 0)
                        uploadPictures();
                    else
                        commit("");
                    break;
                // Does the same as onAddPicClick, which is reached from the grid once photos are
                // shown.
                case R.id.ll_pic:
                    initPhotos();
                    GalleryFinal.openGalleryMuti(1001, functionConfig, mOnHanlderResultCallback);
                    break;
                // All four ids fall through to the same popup; the keyboard is hidden using
                // et_name's window token, which belongs to this activity's window.
                case R.id.ll_hou:           //户型
                case R.id.et_shi:
                case R.id.et_ting:
                case R.id.et_wei:
                    new PopupWindowsCity(mContext, v);
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
                    break;
            }
    }

    // 选择图片
    private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
        // A null result keeps the previous photos; otherwise the new list replaces photoInfos, the
        // empty-state area ll_pic is hidden and the grid is shown.
        @Override
        public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
            if (resultList != null) {
                // Assigning rather than copying means the gallery's list is now the one that later
                // deletes and the upload loop work on.
                photoInfos = resultList;
                ll_pic.setVisibility(View.GONE);
                gv_pic.setVisibility(View.VISIBLE);
                ll_top.setBackgroundColor(getResources().getColor(R.color.xml_bg));
                adapter.setFiles(photoInfos);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onHanlderFailure(int requestCode, String errorMsg) {
            // Failure only reports the gallery's message; photoInfos and the grid stay as they
            // were.
            T.showToast(mContext, errorMsg);
        }
    };

    /**
     * Sends every selected photo in one multipart request; for three photos the file parts are
     * keyed imgs0, imgs1 and imgs2. A success code of "A0000" passes the response's data string
     * straight to commit, and any other code shows the server's msg.
     */
    private void uploadPictures() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                // The progress dialog is closed before commit opens its own, so the two requests
                // show one dialog at a time.
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    String imgs = (String) data.get("data");
                    commit(imgs);
                } else {
                    showToast(Tools.formatString(data.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        LinkedHashMap<String, File> fileParams = new LinkedHashMap<>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        // Paths come from the PhotoInfo entries; the file parts are kept apart from params, so
        // they do not feed into the signature.
        for (int i = 0; i < photoInfos.size(); i++) {
            file = new File(photoInfos.get(i).getPhotoPath());
            fileParams.put("imgs" + i, file);
        }
        // _sign is added last, so it is computed over the four entries above, in the insertion
        // order a LinkedHashMap keeps.
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/multiple/pictures.json", params, fileParams);
    }

    /**
     * Posts the form fields plus imgs; on code "A0000" it shows success, opens HistoryRentActivity
     * and finishes this screen, otherwise it shows the server's msg and leaves the form as it is.
     */
    private void commit(String imgs) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    SimpleHUD.showSuccessMessage(mContext, "提交成功");
                    startAct(HistoryRentActivity.class);
                    finish();
                } else {
                    showToast(Tools.formatString(data.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("communityName", et_community.getText().toString());
        // The three house-type parts are joined with no separator; choosing the second hall and
        // second bathroom options, for example, adds "1" and "1" after the bedroom part.
        params.put("houseType", et_shi.getText().toString() + et_ting.getText().toString() + et_wei.getText().toString());
        params.put("houseArea", et_area.getText().toString());
        params.put("rentPrice", et_rent.getText().toString());
        params.put("describe", et_dec.getText().toString());
        params.put("linkman", et_name.getText().toString());
        // Sends the current sex value, which is "1" or "2" after any tap on the labels.
        params.put("msMr", sex);
        params.put("phone", et_phone.getText().toString());
        params.put("housePic", imgs);
        // Added after every other field so the signature covers all of them in insertion order.
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/houserent/add.json", params);
    }


    @Override
    public void onAddPicClick() {
        initPhotos();
        GalleryFinal.openGalleryMuti(1001, functionConfig, mOnHanlderResultCallback);
    }

    /**
     * Removes by position from the shared list and hands it back to the adapter; i comes from the
     * adapter's delete callback.
     */
    @Override
    public void onDelClick(int i) {
        photoInfos.remove(i);
        adapter.setFiles(photoInfos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds, shows and animates itself from the constructor, so creating one is enough to open
     * it. It fills the screen, slides the ll_popup panel in, slides it out and dismisses on cancel
     * or on a tap on the root area, and on ok copies the three wheel choices into the form.
     */
    public class PopupWindowsCity extends PopupWindow {
        public PopupWindowsCity(final Context mContext, View parent) {
            super(mContext);

            final View view = View.inflate(mContext, R.layout.item_city_popupwindows, null);
            // These assignments set the activity's wheel fields, which setUpData and the ok
            // handler read.
            wheel_s = (WheelView) view.findViewById(R.id.wheel_province);
            wheel_t = (WheelView) view.findViewById(R.id.wheel_city);
            wheel_w = (WheelView) view.findViewById(R.id.wheel_district);
            wheel_s.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                }
            });
            wheel_t.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                }
            });
            wheel_w.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                }
            });
            LinearLayout ll_cancel = (LinearLayout) view.findViewById(R.id.ll_cancel);
            LinearLayout ll_ok = (LinearLayout) view.findViewById(R.id.ll_ok);
            RelativeLayout rl_root = (RelativeLayout) view.findViewById(R.id.rl_root);
            final LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);

            this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            // A non-null background lets the popup take outside touches and the back key on older
            // platform versions.
            this.setBackgroundDrawable(new BitmapDrawable());
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(view);
            // The popup is shown before its wheels get their final adapters; setUpData fills them
            // just after.
            this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            this.update();

            ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext, bedroomOptions);
            wheel_s.setViewAdapter(adapter);
            // Must follow the three findViewById calls above, since it uses the wheel fields they
            // set.
            setUpData();

            ll_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(mContext,
                            R.anim.pophidden_anim);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dismiss();
                        }
                    });
                    // dismiss waits for the hide animation to end, so the panel is seen sliding
                    // out before the window closes.
                    ll_popup.startAnimation(animation);
                }
            });

            rl_root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(mContext,
                            R.anim.pophidden_anim);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            dismiss();
                        }
                    });
                    ll_popup.startAnimation(animation);
                }
            });

            ll_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each current item indexes the array its wheel's adapter was built from; a
                    // hall wheel at index 2 yields the third hall option.
                    String bedroom = bedroomOptions[wheel_s.getCurrentItem()];
                    String hall = hallOptions[wheel_t.getCurrentItem()];
                    String bathroom = bathroomOptions[wheel_w.getCurrentItem()];
                    et_shi.setText(bedroom.replace("室", ""));
                    et_ting.setText(hall.replace("厅", ""));
                    et_wei.setText(bathroom.replace("卫", ""));
                    dismiss();
                }
            });
            // Starts the show animation on the inner panel only, while the full-screen window
            // itself appears at once.
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.popshow_anim));
        }
    }

    /**
     * Sets the bedroom wheel's adapter, shows seven rows on each wheel, and then fills the other
     * two wheels through updateHalls.
     */
    private void setUpData() {
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(mContext, bedroomOptions);
        wheel_s.setViewAdapter(adapter);

        wheel_s.setVisibleItems(7);
        wheel_t.setVisibleItems(7);
        wheel_w.setVisibleItems(7);

        updateHalls();
    }

    /**
     * Resets the hall wheel to its first option and then rebuilds the bathroom wheel, so each
     * popup starts those two at index 0.
     */
    private void updateHalls() {
        wheel_t.setViewAdapter(new ArrayWheelCityAdapter(this, hallOptions));
        wheel_t.setCurrentItem(0);
        updateBathrooms();
    }

    /**
     * Resets the bathroom wheel to its first option each time a popup is set up.
     */
    private void updateBathrooms() {
        wheel_w.setViewAdapter(new ArrayWheelDistrictAdapter(this, bathroomOptions));
        wheel_w.setCurrentItem(0);
    }
}
