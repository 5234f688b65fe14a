/*
 * Shows a customer's rating and comment for an order's butler and up to two shops, either
 * read-only or for entry. initView reads orderNo, flag and from from the launching Intent, sets
 * the title and which sections are visible, then calls getComment. getComment sends a signed
 * request and, on a success code, stores the returned data in map and calls initData, which fills
 * the name, avatar, stars, comment text and shop rows. flag chooses viewing (0) or adding (1), and
 * from decides whether shop rows are built. initStar turns a numeric score into full and half star
 * images, and onClick redraws the five butler stars when one is tapped.
 */
package norrorel.help.customer.activity.order;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedHashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.roundimageview.RoundedImageView;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * The injection framework inflates activity_evaluate into rl_body_main of the base layout and
 * fills the annotated fields by matching their names to view ids.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_evaluate)
public class EvaluateActivity extends BaseActivity2 {

	/**
	 * Routed to onClick like the stars; it is hidden in initView when flag is 0, so only the
	 * adding mode shows it.
	 */
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	TextView tv_commit;// 提交

	/**
	 * The butler's five rating stars; onClick redraws them on tap, and initData makes them
	 * unclickable and fills them with initStar when viewing.
	 */
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_star1;// star1
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_star2;// star2
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_star3;// star3
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_star4;// star4
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_star5;// star5

	/**
	 * Star fields for the first shop row; when flag is 1, initData points them at the star views
	 * of the inflated row, replacing what injection assigned.
	 */
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop1_star1;// star1
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop1_star2;// star2
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop1_star3;// star3
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop1_star4;// star4
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop1_star5;// star5

	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop2_star1;// star1
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop2_star2;// star2
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop2_star3;// star3
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop2_star4;// star4
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	ImageView iv_shop2_star5;// star5

	@InjectView
	TextView tv_name;// 管家姓名

	@InjectView
	RoundedImageView riv;// 管家头像

	@InjectView
	EditText et_text;// 评论内容

	@InjectView
	LinearLayout ll_shop;// 评论的商家

	@InjectView
	TextView tv_shop_lable;// 店铺评价
	
	/**
	 * Taken from the Intent in initView and sent as the orderNo request parameter.
	 */
	private String orderNo = "";
	private int flag; // 0=查看评论，1=添加评论
	/**
	 * Caller context: 3 hides the shop section, 1 builds shop rows in initData, any other value
	 * leaves the section visible but empty.
	 */
	private int from;
	/**
	 * Holds the data object of the last success response; it starts empty and initData reads all
	 * its fields from it.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	@Override
	public void initView() {
		orderNo = getIntent().getStringExtra("orderNo");
		// A missing extra defaults to 0, so the screen opens in read-only viewing mode unless the
		// caller passes 1.
		flag = getIntent().getIntExtra("flag", 0);
		from = getIntent().getIntExtra("from", 0);
		// Any flag other than 0 or 1 leaves the layout's default title and a visible commit
		// button.
		if (flag == 0) { // 查看评论
			setTitle("查看评价");
			tv_commit.setVisibility(View.GONE);
		} else if (flag == 1) { // 添加评论
			setTitle("添加评价");
		}
		if (from == 3) { // 不显示店铺评价
			tv_shop_lable.setVisibility(View.GONE);
			ll_shop.setVisibility(View.GONE);
		}
		// Data is fetched in both modes: viewing needs the stored comment, adding needs the butler
		// and shop names.
		getComment();
	}

	// 查看评论
	@SuppressWarnings("unchecked")
	private void getComment() {
		// The loading dialog is closed in both callbacks below, so every outcome of the request
		// dismisses it.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController getData = new BaseGetDataController(mContext, new OnDataGetListener() {

			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> dataAll = JsonUtil.parseJsonFinal(jsonStr);
				// Only this exact code string counts as success; otherwise the server's msg text
				// is shown and the views stay unfilled.
				if (Tools.formatString(dataAll.get("code")).equals("A0000")) {
					// Unchecked cast: the data object is assumed to be a map of strings, since
					// initData passes its values straight to setText and initStar.
					map = (HashMap<String, String>) dataAll.get("data");
					initData();
				} else {
					showToast(Tools.formatString(dataAll.get("msg")));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				showToast(getResources().getString(R.string.net_work_fail));
			}
		});
		// LinkedHashMap keeps insertion order, so the parameters reach getSign and the request in
		// the order they are put here.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));

		// An empty token is sent when none is stored in preferences.
		params.put("authToken", sp.getString("authToken", ""));
		params.put("orderNo", orderNo);
		// The signature is computed from the entries present at this moment, so it must stay the
		// last put; any parameter added after it would not be covered.
		params.put("_sign", Tools.getSign(params));
		getData.getData("https://203.0.113.10/shoporder/getcomment.json", params);
	}

	// 初始化评价
	private void initData() {
		tv_name.setText(map.get("butlerName"));
		// The avatar URL comes from the response; the add_touxiang image passed through getOptions
		// is supplied to the loader's options for when no picture is shown.
		ImageLoader.getInstance().displayImage(map.get("butlerFaceimg"), riv,
				MyApplication.getInstance().getOptions(R.mipmap.add_touxiang_1x));// 管家头像
		// Viewing mode: every rating view is filled from the response and then locked so it cannot
		// be changed.
		if (flag == 0) {
			iv_star1.setClickable(false);
			iv_star2.setClickable(false);
			iv_star3.setClickable(false);
			iv_star4.setClickable(false);
			iv_star5.setClickable(false);
			initStar(map.get("butlerStar"), iv_star1, iv_star2, iv_star3, iv_star4, iv_star5);
			et_text.setText(map.get("butlerComment"));
			et_text.setEnabled(false);
			// Shop rows are built only for from == 1; from == 3 already hid this section in
			// initView.
			if (from == 1) {
				String shop1Id = map.get("shop1Id");
				if (!Tools.isNull(shop1Id)) {
					// Each shop gets its own inflated row, so its stars and text are looked up
					// inside that row rather than in the activity layout; inflating with a null
					// parent and then calling addView attaches it to ll_shop.
					View v = LayoutInflater.from(mContext).inflate(R.layout.layout_evaluate_shop, null);
					TextView tv_shop_name = (TextView) v.findViewById(R.id.tv_shop_name);
					ImageView iv_shop_star1 = (ImageView) v.findViewById(R.id.iv_shop_star1);
					ImageView iv_shop_star2 = (ImageView) v.findViewById(R.id.iv_shop_star2);
					ImageView iv_shop_star3 = (ImageView) v.findViewById(R.id.iv_shop_star3);
					ImageView iv_shop_star4 = (ImageView) v.findViewById(R.id.iv_shop_star4);
					ImageView iv_shop_star5 = (ImageView) v.findViewById(R.id.iv_shop_star5);
					EditText et_dec = (EditText) v.findViewById(R.id.et_dec);

					// Shop scores use the same scale as the butler score, so initStar divides them
					// by 10 as well.
					initStar(map.get("shop1Star"), iv_shop_star1, iv_shop_star2, iv_shop_star3, iv_shop_star4,
							iv_shop_star5);

					tv_shop_name.setText(map.get("shop1Name"));
					et_dec.setText(map.get("shop1Comment"));
					et_dec.setEnabled(false);

					ll_shop.addView(v);
				}
				String shop2Id = map.get("shop2Id");
				// The second row is added only when Tools.isNull reports shop2Id as present, so
				// one, two or no shop rows can appear.
				if (!Tools.isNull(shop2Id)) {
					View v = LayoutInflater.from(mContext).inflate(R.layout.layout_evaluate_shop, null);
					TextView tv_shop_name = (TextView) v.findViewById(R.id.tv_shop_name);
					ImageView iv_shop_star1 = (ImageView) v.findViewById(R.id.iv_shop_star1);
					ImageView iv_shop_star2 = (ImageView) v.findViewById(R.id.iv_shop_star2);
					ImageView iv_shop_star3 = (ImageView) v.findViewById(R.id.iv_shop_star3);
					ImageView iv_shop_star4 = (ImageView) v.findViewById(R.id.iv_shop_star4);
					ImageView iv_shop_star5 = (ImageView) v.findViewById(R.id.iv_shop_star5);
					EditText et_dec = (EditText) v.findViewById(R.id.et_dec);

					initStar(map.get("shop2Star"), iv_shop_star1, iv_shop_star2, iv_shop_star3, iv_shop_star4,
							iv_shop_star5);

					tv_shop_name.setText(map.get("shop2Name"));
					et_dec.setText(map.get("shop2Comment"));
					et_dec.setEnabled(false);

					ll_shop.addView(v);
				}

			}

		} else if (flag == 1) {
			// Adding mode builds empty rows with only the shop name, leaving stars and text as the
			// layout defines them.
			if (from == 1) {
				String shop1Id = map.get("shop1Id");
				if (!Tools.isNull(shop1Id)) {
					View v = LayoutInflater.from(mContext).inflate(R.layout.layout_evaluate_shop, null);
					TextView tv_shop_name = (TextView) v.findViewById(R.id.tv_shop_name);
					// Reassigning the fields lets later code reach the stars of this specific row;
					// the second row does the same with the shop2 fields.
					iv_shop1_star1 = (ImageView) v.findViewById(R.id.iv_shop_star1);
					iv_shop1_star2 = (ImageView) v.findViewById(R.id.iv_shop_star2);
					iv_shop1_star3 = (ImageView) v.findViewById(R.id.iv_shop_star3);
					iv_shop1_star4 = (ImageView) v.findViewById(R.id.iv_shop_star4);
					iv_shop1_star5 = (ImageView) v.findViewById(R.id.iv_shop_star5);
					EditText text = (EditText) v.findViewById(R.id.et_dec);

					tv_shop_name.setText(map.get("shop1Name"));

					ll_shop.addView(v);
				}

				String shop2Id = map.get("shop2Id");
				if (!Tools.isNull(shop2Id)) {
					View v = LayoutInflater.from(mContext).inflate(R.layout.layout_evaluate_shop, null);
					TextView tv_shop_name = (TextView) v.findViewById(R.id.tv_shop_name);
					iv_shop2_star1 = (ImageView) v.findViewById(R.id.iv_shop_star1);
					iv_shop2_star2 = (ImageView) v.findViewById(R.id.iv_shop_star2);
					iv_shop2_star3 = (ImageView) v.findViewById(R.id.iv_shop_star3);
					iv_shop2_star4 = (ImageView) v.findViewById(R.id.iv_shop_star4);
					iv_shop2_star5 = (ImageView) v.findViewById(R.id.iv_shop_star5);
					EditText text = (EditText) v.findViewById(R.id.et_dec);

					tv_shop_name.setText(map.get("shop2Name"));

					ll_shop.addView(v);
				}
			}
		}
	}

	/**
	 * Tapping star N shows stars 1 to N selected and the rest default, e.g. star 3 gives three
	 * selected and two default; ids not listed here fall to default and change nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_star1:
			iv_star1.setImageResource(R.mipmap.star_sel_1x);
			iv_star2.setImageResource(R.mipmap.star_def_1x);
			iv_star3.setImageResource(R.mipmap.star_def_1x);
			iv_star4.setImageResource(R.mipmap.star_def_1x);
			iv_star5.setImageResource(R.mipmap.star_def_1x);
			break;
		case R.id.iv_star2:
			iv_star1.setImageResource(R.mipmap.star_sel_1x);
			iv_star2.setImageResource(R.mipmap.star_sel_1x);
			iv_star3.setImageResource(R.mipmap.star_def_1x);
			iv_star4.setImageResource(R.mipmap.star_def_1x);
			iv_star5.setImageResource(R.mipmap.star_def_1x);
			break;
		case R.id.iv_star3:
			iv_star1.setImageResource(R.mipmap.star_sel_1x);
			iv_star2.setImageResource(R.mipmap.star_sel_1x);
			iv_star3.setImageResource(R.mipmap.star_sel_1x);
			iv_star4.setImageResource(R.mipmap.star_def_1x);
			iv_star5.setImageResource(R.mipmap.star_def_1x);
			break;
		case R.id.iv_star4:
			iv_star1.setImageResource(R.mipmap.star_sel_1x);
			iv_star2.setImageResource(R.mipmap.star_sel_1x);
			iv_star3.setImageResource(R.mipmap.star_sel_1x);
			iv_star4.setImageResource(R.mipmap.star_sel_1x);
			iv_star5.setImageResource(R.mipmap.star_def_1x);
			break;
		case R.id.iv_star5:
			iv_star1.setImageResource(R.mipmap.star_sel_1x);
			iv_star2.setImageResource(R.mipmap.star_sel_1x);
			iv_star3.setImageResource(R.mipmap.star_sel_1x);
			iv_star4.setImageResource(R.mipmap.star_sel_1x);
			iv_star5.setImageResource(R.mipmap.star_sel_1x);
			break;

		default:
			break;
		}
	}

	/**
	 * Paints up to five stars from a score; stars beyond the matched branch keep whatever image
	 * they already had, e.g. a score of 2 only sets the first two.
	 */
	private void initStar(String starNum, ImageView iv1, ImageView iv2, ImageView iv3, ImageView iv4, ImageView iv5) {
		// The score is read as tenths of a star: "35" gives 3.5, which falls in the star < 4
		// branch and shows three full stars and a half fourth. Double.parseDouble throws if the
		// formatted text is not numeric.
		double star = Double.parseDouble(Tools.formatString(starNum)) / 10;
		// Any score below 1, including 0, shows a half first star, so viewing never shows all
		// stars empty.
		if (star < 1) {
			iv1.setImageResource(R.mipmap.star_half_1x);
		} else if (star == 1) {
			iv1.setImageResource(R.mipmap.star_sel_1x);
		} else if (star < 2) {
			iv1.setImageResource(R.mipmap.star_sel_1x);
			iv2.setImageResource(R.mipmap.star_half_1x);
		} else if (star == 2) {
			iv1.setImageResource(R.mipmap.star_sel_1x);
			iv2.setImageResource(R.mipmap.star_sel_1x);
		} else if (star < 3) {
			iv1.setImageResource(R.mipmap.star_sel_1x);
			iv2.setImageResource(R.mipmap.star_sel_1x);
			iv3.setImageResource(R.mipmap.star_half_1x);
		} else if (star == 3) {
			iv1.setImageResource(R.mipmap.star_sel_1x);
			iv2.setImageResource(R.mipmap.star_sel_1x);
			iv3.setImageResource(R.mipmap.star_sel_1x);
		} else if (star < 4) {
			iv1.setImageResource(R.mipmap.star_sel_1x);
			iv2.setImageResource(R.mipmap.star_sel_1x);
			iv3.setImageResource(R.mipmap.star_sel_1x);
			iv4.setImageResource(R.mipmap.star_half_1x);
		} else if (star == 4) {
			iv1.setImageResource(R.mipmap.star_sel_1x);
			iv2.setImageResource(R.mipmap.star_sel_1x);
			iv3.setImageResource(R.mipmap.star_sel_1x);
			iv4.setImageResource(R.mipmap.star_sel_1x);
		} else if (star < 5) {
			iv1.setImageResource(R.mipmap.star_sel_1x);
			iv2.setImageResource(R.mipmap.star_sel_1x);
			iv3.setImageResource(R.mipmap.star_sel_1x);
			iv4.setImageResource(R.mipmap.star_sel_1x);
			iv5.setImageResource(R.mipmap.star_half_1x);
		} else {
			iv1.setImageResource(R.mipmap.star_sel_1x);
			iv2.setImageResource(R.mipmap.star_sel_1x);
			iv3.setImageResource(R.mipmap.star_sel_1x);
			iv4.setImageResource(R.mipmap.star_sel_1x);
			iv5.setImageResource(R.mipmap.star_sel_1x);
		}
	}
}
