/*
 * Binds a list of order maps to rows of an order list and turns taps on each row's buttons into
 * callbacks to the host. getView reads the row's fields and picks a status icon from the nested
 * "currentStatus" map. The numeric "orderStatus" decides which of the three action buttons show
 * and what they say. Each button's listener is rebuilt on every bind, so it holds that row's
 * position and status. Cancel and delete first go through a confirmation dialog and only then call
 * onBackClick. Paying, "去评价" and "查看评价" call onBackClick directly.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.dialog.AlertDialog;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

public class WashOrderListAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Starts as an empty list, so getCount returns 0 until setLists is called.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private Context context;
	public onBackClick onBackClick;
	/**
	 * The type argument tells the host what was chosen: 1 pay (status 40), 2 view review (status
	 * 90), 3 confirmed cancel (statuses 10–40), 4 go review (status 80), 5 confirmed delete
	 * (statuses 90 and 100).
	 */
	public interface onBackClick{
		void onClickType(int position, int type, HashMap<String, Object> object);
	}
	public WashOrderListAdapter(Context context, onBackClick onBackClick) {
		this.context = context;
		this.onBackClick = onBackClick;
	}
	
	/**
	 * Keeps the caller's list reference as given. Later changes to that list show up here, and the
	 * caller must refresh the list view itself.
	 */
	public void setLists(List<HashMap<String, Object>> lists) {
		list = lists;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder mViewHolder;
		// Rows are recycled. Views are looked up once and cached in the tag, so every bind must
		// set every field again, or a row keeps the previous order's values.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.lv_buy_order, null);
			mViewHolder = new ViewHolder();
			mViewHolder.iv_logo = (ImageView)convertView.findViewById(R.id.iv_logo);
			mViewHolder.iv_bg = (ImageView)convertView.findViewById(R.id.iv_bg);
			mViewHolder.iv_status = (ImageView)convertView.findViewById(R.id.iv_status);
			mViewHolder.tv_shop_name = (TextView)convertView.findViewById(R.id.tv_shop_name);
			mViewHolder.tv_product = (TextView)convertView.findViewById(R.id.tv_product);
			mViewHolder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			mViewHolder.tv_price = (TextView)convertView.findViewById(R.id.tv_price);
			mViewHolder.tv_status = (TextView)convertView.findViewById(R.id.tv_status);
			mViewHolder.tv_status_title = (TextView)convertView.findViewById(R.id.tv_status_title);
			mViewHolder.tv_status_time = (TextView)convertView.findViewById(R.id.tv_status_time);
			mViewHolder.tv_status_dec = (TextView)convertView.findViewById(R.id.tv_status_dec);
			mViewHolder.tv_code = (TextView)convertView.findViewById(R.id.tv_code);
			mViewHolder.tv_what_code = (TextView)convertView.findViewById(R.id.tv_what_code);
			mViewHolder.rl_product = (RelativeLayout)convertView.findViewById(R.id.rl_product);
			mViewHolder.tv_cancel_order = (TextView)convertView.findViewById(R.id.tv_cancel_order);
			mViewHolder.tv_order_apply = (TextView)convertView.findViewById(R.id.tv_order_apply);
			mViewHolder.tv_order_phone = (TextView)convertView.findViewById(R.id.tv_order_phone);
			mViewHolder.iv_menu_bg = (ImageView)convertView.findViewById(R.id.iv_menu_bg);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		final HashMap<String, Object> mHashMap = list.get(position);
		String dName = Tools.formatString(mHashMap.get("drycleanName"));	
		String productCount = Tools.formatString(mHashMap.get("productNum"));
		String price = Tools.formatString(mHashMap.get("orderPrice"));
		final String time = Tools.formatString(mHashMap.get("addTime"));
		String status = Tools.formatString(mHashMap.get("orderStatusLabel"));
		String code = Tools.formatString(mHashMap.get("sureCode")); //确认码
		final int orderStatus = Tools.formatInt(mHashMap.get("orderStatus"));
		// The "brother" map is held for the phone listener and is only read when that button is
		// tapped.
		final HashMap<String, Object> brother = (HashMap<String, Object>) mHashMap.get("brother");
		
		// The type "1" to "4" picks the status icon. Any other value sets no image, so the view
		// keeps what it showed last.
		final HashMap<String, String> currentStatus = (HashMap<String, String>) mHashMap.get("currentStatus"); //最新信息
		String sType = currentStatus.get("type");
		if (sType.equals("1")) {
			mViewHolder.iv_status.setImageResource(R.mipmap.zhuangtai_dindan_1x);
		} else if (sType.equals("2")) {
			mViewHolder.iv_status.setImageResource(R.mipmap.zhuangtai_ren_1x);
		} else if (sType.equals("3")) {
			mViewHolder.iv_status.setImageResource(R.mipmap.zhuangtai_zhifu_1x);
		} else if (sType.equals("4")) {
			mViewHolder.iv_status.setImageResource(R.mipmap.zhuangtai_wancheng_1x);
		}
		
		mViewHolder.tv_status_title.setText(currentStatus.get("title"));
		mViewHolder.tv_status_dec.setText(currentStatus.get("subTitle"));
		mViewHolder.tv_status_time.setText(currentStatus.get("haddTime"));
		mViewHolder.tv_code.setText(code);
		
		// Each text field has a fallback for empty values: a blank shop name, "0件服饰" for the item
		// count and "￥0" for the price. The fallback also overwrites text left over from a
		// recycled row.
		if (!Tools.isNull(dName)) {	
			mViewHolder.tv_shop_name.setText(dName);
		} else {
			mViewHolder.tv_shop_name.setText("");
		}
		
		if (!Tools.isNull(productCount)) {
			mViewHolder.tv_product.setText(productCount+"件服饰");
		} else {
			mViewHolder.tv_product.setText("0件服饰");
		}
		
		if (!Tools.isNull(price)) {
			mViewHolder.tv_price.setText("￥"+price);
		} else {
			mViewHolder.tv_price.setText("￥0");
		}
		
		if (!Tools.isNull(time)) {
			mViewHolder.tv_time.setText(time);
		} else {
			mViewHolder.tv_time.setText("");
		}
		
		if (!Tools.isNull(status)) {
			mViewHolder.tv_status.setText(status);
		} else {
			mViewHolder.tv_status.setText("");
		}
		
		// Finished ("已完成") and cancelled ("已取消") orders get the gray color. Every other status
		// uses the tab color, so a recycled row's color is always reset.
		if ((!Tools.isNull(status) && status.equals("已完成")) || status.equals("已取消")) {
			mViewHolder.tv_status.setTextColor(context.getResources().getColor(R.color.actionsheet_gray));
		}else{
			mViewHolder.tv_status.setTextColor(context.getResources().getColor(R.color.color_home_tab));
		}
		
		// tv_cancel_order serves as the main action button. It reads cancel for statuses 10–40,
		// review for 80 and delete for 90 and 100. iv_menu_bg is visible only for status 100. For
		// example, status 40 shows all three buttons: cancel, "立即支付" and contact. A status not
		// listed sets nothing here and keeps the recycled row's buttons.
		switch (orderStatus) {	
			case 10:
				mViewHolder.tv_cancel_order.setVisibility(View.VISIBLE);
				mViewHolder.tv_order_apply.setVisibility(View.GONE);
				mViewHolder.tv_order_phone.setVisibility(View.GONE);
				
				mViewHolder.tv_cancel_order.setText("取消订单");
				
				mViewHolder.iv_menu_bg.setVisibility(View.INVISIBLE);
				break;
				
			case 20:
				mViewHolder.tv_cancel_order.setVisibility(View.VISIBLE);
				mViewHolder.tv_order_apply.setVisibility(View.GONE);
				mViewHolder.tv_order_phone.setVisibility(View.VISIBLE);
				
				mViewHolder.tv_cancel_order.setText("取消订单");
				mViewHolder.tv_order_phone.setText("联系小哥");
				
				mViewHolder.iv_menu_bg.setVisibility(View.INVISIBLE);
				break;
				
			case 30:
				mViewHolder.tv_cancel_order.setVisibility(View.VISIBLE);
				mViewHolder.tv_order_apply.setVisibility(View.GONE);
				mViewHolder.tv_order_phone.setVisibility(View.VISIBLE);
				
				mViewHolder.tv_cancel_order.setText("取消订单");
				mViewHolder.tv_order_phone.setText("联系小哥");
				
				mViewHolder.iv_menu_bg.setVisibility(View.INVISIBLE);
				break;
				
			case 40:
				mViewHolder.tv_cancel_order.setVisibility(View.VISIBLE);
				mViewHolder.tv_order_apply.setVisibility(View.VISIBLE);
				mViewHolder.tv_order_phone.setVisibility(View.VISIBLE);
				
				mViewHolder.tv_cancel_order.setText("取消订单");
				mViewHolder.tv_order_apply.setText("立即支付");
				mViewHolder.tv_order_phone.setText("联系小哥");
				
				mViewHolder.iv_menu_bg.setVisibility(View.INVISIBLE);
				break;
				
			case 50:
				mViewHolder.tv_cancel_order.setVisibility(View.GONE);
				mViewHolder.tv_order_apply.setVisibility(View.GONE);
				mViewHolder.tv_order_phone.setVisibility(View.VISIBLE);
				
				mViewHolder.tv_order_phone.setText("联系小哥");
				
				mViewHolder.iv_menu_bg.setVisibility(View.INVISIBLE);
				break;
				
			case 60:
				mViewHolder.tv_cancel_order.setVisibility(View.GONE);
				mViewHolder.tv_order_apply.setVisibility(View.GONE);
				mViewHolder.tv_order_phone.setVisibility(View.VISIBLE);
				
				mViewHolder.tv_order_phone.setText("联系小哥");
				
				mViewHolder.iv_menu_bg.setVisibility(View.INVISIBLE);
				break;
				
			case 70:
				mViewHolder.tv_cancel_order.setVisibility(View.GONE);
				mViewHolder.tv_order_apply.setVisibility(View.GONE);
				mViewHolder.tv_order_phone.setVisibility(View.VISIBLE);
				
				mViewHolder.tv_order_phone.setText("联系小哥");
				
				mViewHolder.iv_menu_bg.setVisibility(View.INVISIBLE);
				break;
				
			case 80:
				mViewHolder.tv_cancel_order.setVisibility(View.VISIBLE);
				mViewHolder.tv_order_apply.setVisibility(View.GONE);
				mViewHolder.tv_order_phone.setVisibility(View.GONE);
				
				mViewHolder.tv_cancel_order.setText("去评价");
				
				mViewHolder.iv_menu_bg.setVisibility(View.INVISIBLE);
				break;
				
			case 90:
				mViewHolder.tv_cancel_order.setVisibility(View.VISIBLE);
				mViewHolder.tv_order_apply.setVisibility(View.VISIBLE);
				mViewHolder.tv_order_phone.setVisibility(View.GONE);
				
				mViewHolder.tv_cancel_order.setText("删除订单");
				mViewHolder.tv_order_apply.setText("查看评价");
				
				mViewHolder.iv_menu_bg.setVisibility(View.INVISIBLE);
				break;
				
			case 100:
				mViewHolder.tv_cancel_order.setVisibility(View.VISIBLE);
				mViewHolder.tv_order_apply.setVisibility(View.GONE);
				mViewHolder.tv_order_phone.setVisibility(View.GONE);
				
				mViewHolder.tv_cancel_order.setText("删除订单");
				
				mViewHolder.iv_menu_bg.setVisibility(View.VISIBLE);
				break;
				
			default:
				break;
		}
		
		// The phone is read from "brother" at tap time. If it is empty, a toast is shown instead
		// of the call dialog.
		mViewHolder.tv_order_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sPhone = Tools.formatString(brother.get("brotherPhone"));
				if (!Tools.isNull(sPhone)) {
					showPhoneDialog(sPhone);
				}else{
					T.showToast(context, "暂无联系方式~");
				}
			}
		});
		
		mViewHolder.tv_order_apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-reads the order from the list by position at tap time. Only status 40 (pay,
				// type 1) and 90 (view review, type 2) react, because those are the only statuses
				// that make this button visible.
				HashMap<String, Object> hashMap = list.get(position);
				switch (orderStatus) {	
				case 40://立即支付
					onBackClick.onClickType(position, 1, hashMap);					
					break;

				case 90://查看评价
					onBackClick.onClickType(position, 2, hashMap);
					break;
				}
			}
		});
		
		mViewHolder.tv_cancel_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local variable hides the outer mHashMap. Statuses 10–40 open the cancel
				// confirmation and 90 and 100 open the delete confirmation. Status 80 sends type 4
				// straight to the host.
				HashMap<String, Object> mHashMap = list.get(position);
				switch (orderStatus) {	
					case 10:
						showCancelOrder(position, mHashMap);
						break;
						
					case 20:
						showCancelOrder(position, mHashMap);
						break;
						
					case 30:
						showCancelOrder(position, mHashMap);
						break;
						
					case 40:
						showCancelOrder(position, mHashMap);
						break;
						
					case 80:
						onBackClick.onClickType(position, 4, mHashMap);
						break;
						
					case 90:
						showDeleteOrder(position, mHashMap);
						break;
						
					case 100:
						showDeleteOrder(position, mHashMap);
						break;
						
					default:
						break;
				}
			}
		});
		
		// Explains what the confirmation code is in a one-button dialog whose handler does
		// nothing.
		mViewHolder.tv_what_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 AlertDialog dialog = new AlertDialog(context).builder();
				 dialog.setMsg("“确认码”是用来确认收到货物或确认\n服务完成的一串数字或拼音代码。\n在我们的业务中，业务员把货物送给用\n户，用户收到货物或完成服务后，把“确\n认码”给业务员，业务员输入“确认码”代\n表服务完成。");
				 dialog.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
				 dialog.show();
				
			}
		});
		
		return convertView;
	}

	/**
	 * The dialog is sized from the stored screen size: three quarters of the width and a quarter
	 * of the height. For example, a 1080×1920 screen gives 810×480. Type 5 goes to the host only
	 * on commit, before the dialog is dismissed, while cancel just closes it.
	 */
	private void showDeleteOrder(final int position, final HashMap<String, Object> hashMap) {
		final CustomDialog mCustomDialog = new CustomDialog(context, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml,
				R.style.Theme_dialog);
		Button btn_cancel = (Button)mCustomDialog.findViewById(R.id.btn_cancel);
		Button btn_commit = (Button)mCustomDialog.findViewById(R.id.btn_commit);
		TextView tv_content = (TextView)mCustomDialog.findViewById(R.id.tv_content);
		tv_content.setText("确定要删除该订单吗？");
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCustomDialog.dismiss();
			}
		});
		
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				onBackClick.onClickType(position, 5,hashMap);
				mCustomDialog.dismiss();
			}
		});
		mCustomDialog.show();
	}
	
	/**
	 * Uses the same layout and sizing as the delete dialog but asks about cancelling and sends
	 * type 3 on commit.
	 */
	private void showCancelOrder(final int position, final HashMap<String, Object> hashMap) {
		final CustomDialog mCustomDialog = new CustomDialog(context, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml,
				R.style.Theme_dialog);
		Button btn_cancel = (Button)mCustomDialog.findViewById(R.id.btn_cancel);
		Button btn_commit = (Button)mCustomDialog.findViewById(R.id.btn_commit);
		TextView tv_content = (TextView)mCustomDialog.findViewById(R.id.tv_content);
		tv_content.setText("确定要取消该订单吗？");
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCustomDialog.dismiss();
			}
		});
		
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				onBackClick.onClickType(position, 3,hashMap);
				mCustomDialog.dismiss();
			}
		});
		mCustomDialog.show();
	}
	
	 /**
	    * 拨打电话
	    * **/
	   private void showPhoneDialog(final String phone){
		   // Asks before dialing. Tools.callPhone runs only from the positive button, and "稍后"
		   // does nothing.
		   new AlertDialog(context).builder()
		.setTitle("温馨提示")
		.setMsg("拨打"+phone+"？")
		.setCancelable(true)
		.setNegativeButton("稍后", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
								
							}
						}).setPositiveButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Tools.callPhone(phone, context);	
					}
				}).show();
	    }
	
	class ViewHolder {
		private TextView tv_cancel_order;
		private TextView tv_order_apply,tv_order_phone;
		private RelativeLayout rl_product;
		private TextView tv_status_title,tv_status_dec,tv_status_time;
		private TextView tv_code,tv_what_code;
		private ImageView iv_status;
		private ImageView iv_logo, iv_bg,iv_menu_bg;
		private TextView tv_shop_name, tv_product, tv_time,tv_status, tv_price;
	}
	
	@Override
	public void onClick(View v) {	

	}
}
