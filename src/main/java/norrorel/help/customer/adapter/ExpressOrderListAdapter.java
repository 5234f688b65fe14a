/*
 * Binds a list of express orders, each a map of server fields, to list rows, and turns each row's
 * buttons into confirmation dialogs or host callbacks. getView reads orderStatus to pick which one
 * of six action bars the row shows. It then fills the price, tracking number and current-status
 * texts and wires every button to the map of its own row. Cancel, delete and tracking taps reach
 * the host through listeners stored by the setters at the end, while evaluate and pay taps go to
 * onOrderApplyListener. Each listener field starts null, so it must be set before its button is
 * tapped, and setLists does not redraw the list by itself.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.order.ExpressOrderDetailActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.utils.Tools;

public class ExpressOrderListAdapter extends BaseAdapter {
	/**
	 * Starts empty, so getCount returns 0 before setLists is called; setLists stores the caller's
	 * list reference itself rather than a copy.
	 */
	private List<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();

	public void setLists(List<HashMap<String, Object>> lists) {
		this.lists = lists;
	}

	private Context context;

	public ExpressOrderListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new holder is built and the row inflated only when no recycled view is offered;
		// otherwise every child view comes from the holder in the view's tag, which is why every
		// visibility, text and listener below is set again on each call.
		ViewHolder holder = null;
		// Built fresh on every call and filled in showWhich order, so index 0 is the status-10 bar
		// and index 5 the status-70 bar.
		LinearLayout lls[] = new LinearLayout[6];
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.lv_express_order, null);
			holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			holder.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
			holder.iv_status = (ImageView) convertView
					.findViewById(R.id.iv_status);
			holder.tv_shop_name = (TextView) convertView
					.findViewById(R.id.tv_shop_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tv_status = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.tv_status_title = (TextView) convertView
					.findViewById(R.id.tv_status_title);
			holder.tv_status_time = (TextView) convertView
					.findViewById(R.id.tv_status_time);
			holder.tv_status_dec = (TextView) convertView
					.findViewById(R.id.tv_status_dec);
			holder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
			holder.tv_what_code = (TextView) convertView.findViewById(R.id.tv_what_code);
			holder.rl_status = (RelativeLayout) convertView.findViewById(R.id.rl_status);
			holder.rl_express_no = (RelativeLayout) convertView
					.findViewById(R.id.rl_express_no);
			// 状态
			holder.ll_status_10 = (LinearLayout) convertView
					.findViewById(R.id.ll_status_10);
			holder.ll_status_2030 = (LinearLayout) convertView
					.findViewById(R.id.ll_status_2030);
			holder.ll_status_40 = (LinearLayout) convertView
					.findViewById(R.id.ll_status_40);
			holder.ll_status_50 = (LinearLayout) convertView
					.findViewById(R.id.ll_status_50);
			holder.ll_status_60 = (LinearLayout) convertView
					.findViewById(R.id.ll_status_60);
			holder.ll_status_70 = (LinearLayout) convertView
					.findViewById(R.id.ll_status_70);
			
			holder.tv_cancel_order = (TextView) convertView
					.findViewById(R.id.tv_cancel_order);
			holder.tv_cancel_order_2 = (TextView) convertView
					.findViewById(R.id.tv_cancel_order_2);
			holder.tv_contact = (TextView) convertView
					.findViewById(R.id.tv_contact);
			holder.tv_cancel_order_3 = (TextView) convertView
					.findViewById(R.id.tv_cancel_order_3);
			holder.tv_contact_2 = (TextView) convertView
					.findViewById(R.id.tv_contact_2);
			holder.tv_pay = (TextView) convertView.findViewById(R.id.tv_pay);
			holder.tv_go_envalute = (TextView) convertView
					.findViewById(R.id.tv_go_envalute);
			holder.tv_delete_order = (TextView) convertView
					.findViewById(R.id.tv_delete_order);
			holder.tv_check_envalute = (TextView) convertView
					.findViewById(R.id.tv_check_envalute);
			holder.tv_delete_order_2 = (TextView) convertView
					.findViewById(R.id.tv_delete_order_2);
			holder.iv_menu_bg = (ImageView) convertView
					.findViewById(R.id.iv_menu_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		lls[0] = holder.ll_status_10;
		lls[1] = holder.ll_status_2030;
		lls[2] = holder.ll_status_40;
		lls[3] = holder.ll_status_50;
		lls[4] = holder.ll_status_60;
		lls[5] = holder.ll_status_70;
		
		/**
		 * 数据获取
		 */
		final HashMap<String,Object> item = lists.get(position);
		holder.tv_shop_name.setText(item.get("expressName")+"");
		holder.tv_time.setText(item.get("addTime")+"");
		
		// orderStatus may arrive as any type, so it is turned into a string first; a value that is
		// not an integer makes parseInt throw NumberFormatException out of getView.
		int status =Integer.parseInt(""+item.get("orderStatus")); 
		int showWhich = 0;//showWhich : 要显示的操作栏在 lls 中的下标
		// Statuses 20 and 30 share bar 1. Any other status keeps showWhich at 0, so the status-10
		// bar shows and iv_menu_bg keeps whatever visibility the recycled row last had.
		switch (status) {
		case 10:
			showWhich = 0;
			holder.iv_menu_bg.setVisibility(View.INVISIBLE);
			break;
		case 20:
		case 30:
			showWhich = 1;
			holder.iv_menu_bg.setVisibility(View.INVISIBLE);
			break;
		case 40:
			showWhich = 2;
			holder.iv_menu_bg.setVisibility(View.INVISIBLE);
			break;
		case 50:
			showWhich = 3;
			holder.iv_menu_bg.setVisibility(View.INVISIBLE);
			break;
		case 60:
			showWhich = 4;
			holder.iv_menu_bg.setVisibility(View.INVISIBLE);
			break;
		case 70:
			showWhich = 5;
			// Only status 70 shows the menu background image; each other listed status hides it
			// again, which recycled rows need.
			holder.iv_menu_bg.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		// Indices 3 and 4 are statuses 50 and 60, the only ones whose row shows the
		// tracking-number block; status 40, for example, maps to index 2 and hides it.
		if(showWhich == 3 || showWhich == 4){
			holder.rl_express_no.setVisibility(View.VISIBLE);
		}else{
			holder.rl_express_no.setVisibility(View.GONE);
		}
		holder.tv_code.setText(""+item.get("trackNumber"));
		// Exactly one bar is made visible and the other five GONE, so a recycled row never keeps
		// the bar of the order it showed before.
		for(int i = 0;i < lls.length;i++){
			if(i == showWhich){
				lls[i].setVisibility(View.VISIBLE);
			}else{
				lls[i].setVisibility(View.GONE);
			}
		}
		//支付
		if(status <= 30){
			holder.tv_price.setText("支付金额待确认");
			holder.tv_price.setTextColor(context.getResources().getColor(R.color.title_12));
		}else{
			holder.tv_price.setText("￥" + item.get("orderPrice"));  
			holder.tv_price.setTextColor(context.getResources().getColor(R.color.title_14));
		}
		holder.tv_status.setText(""+item.get("orderStatusLabel"));
		// currentStatus must be a map holding type, title, subTitle and haddTime; a missing type
		// makes type.equals throw NullPointerException, and a type outside 1 to 4 leaves the icon
		// the recycled row last showed.
		HashMap<String,String> map = (HashMap<String, String>) item.get("currentStatus");
		String type = map.get("type");
		if(type.equals("1")){
			holder.iv_status.setImageResource(R.mipmap.zhuangtai_dindan_1x);
		}else if(type.equals("2")){
			holder.iv_status.setImageResource(R.mipmap.zhuangtai_ren_1x);
		}else if(type.equals("3")){
			holder.iv_status.setImageResource(R.mipmap.zhuangtai_zhifu_1x);
		}else if(type.equals("4")){
			holder.iv_status.setImageResource(R.mipmap.zhuangtai_wancheng_1x);
		}
		holder.tv_status_title.setText(map.get("title"));
		holder.tv_status_dec.setText(map.get("subTitle"));
		holder.tv_status_time.setText(map.get("haddTime"));
		// One intent per bound row, filled and started only when the pay button opens the detail
		// screen.
		Intent intent = new Intent();
		// The three cancel buttons sit on different action bars and all ask for confirmation
		// before the cancel listener gets this row's orderNo.
		holder.tv_cancel_order_3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showComfirDialog(""+item.get("orderNo"));
			}
		});
		holder.tv_cancel_order_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showComfirDialog(""+item.get("orderNo"));
			}
		});
		holder.tv_cancel_order.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showComfirDialog(""+item.get("orderNo"));
			}
		});
		// Both delete buttons go through the delete confirmation dialog with this row's orderNo.
		holder.tv_delete_order.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteComfirDialog(""+item.get("orderNo"));
			}
		});
		holder.tv_delete_order_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteComfirDialog(""+item.get("orderNo"));
			}
		});
		// Evaluate passes type 1, view-evaluation passes type 0 and pay passes type 2, each with
		// the whole row map, so the host tells them apart by that first argument.
		holder.tv_go_envalute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onOrderApplyListener.onOrderApply(1, item);
			}
		});
		holder.tv_check_envalute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onOrderApplyListener.onOrderApply(0, item);
			}
		});
		// brother must be a map of strings; when Tools.isNull flags brotherPhone, a toast replaces
		// the call dialog. tv_contact_2 repeats this for another action bar.
		holder.tv_contact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final HashMap<String, String> bro = (HashMap<String, String>) item.get("brother");
				if(!Tools.isNull(bro.get("brotherPhone"))){
					showContactDialog(bro.get("brotherPhone"));
				}else{
					Tools.Toast(context, "暂无小哥的联系方式");
				}
			}
		});
		holder.tv_contact_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final HashMap<String, String> bro = (HashMap<String, String>) item.get("brother");
				if(!Tools.isNull(bro.get("brotherPhone"))){
					showContactDialog(bro.get("brotherPhone"));
				}else{
					Tools.Toast(context, "暂无小哥的联系方式");
				}
			}
		});
		holder.tv_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A payment value of "0" opens the order detail screen with orderNo and payment as
				// extras; any other value goes to the host as apply type 2.
				String payment = Tools.formatString(item.get("payment"));
				if(payment.equals("0")){
					intent.setClass(context, ExpressOrderDetailActivity.class);
					intent.putExtra("orderNo", ""+item.get("orderNo"));
					intent.putExtra("payment", payment);
					context.startActivity(intent);
				}else{
					onOrderApplyListener.onOrderApply(2, item);
				}
			}
		});
		holder.tv_what_code.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The tracking number and name passed here are the same fields shown in tv_code
				// and tv_shop_name.
				monCheckExpressListener.onCheckExpress(""+item.get("trackNumber"), ""+item.get("expressName"));
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups; an instance
	 * lives in the row view's tag.
	 */
	class ViewHolder{
		ImageView iv_logo;
		ImageView iv_bg;
		ImageView iv_status;
		TextView tv_shop_name;
		TextView tv_time;
		TextView tv_price;
		TextView tv_status;
		TextView tv_status_title;
		TextView tv_status_time;
		TextView tv_status_dec;
		TextView tv_code;
		TextView tv_what_code;
		RelativeLayout rl_status;
		RelativeLayout rl_express_no;
		LinearLayout ll_status_10;
		LinearLayout ll_status_2030;
		LinearLayout ll_status_40;
		LinearLayout ll_status_50;
		LinearLayout ll_status_60;
		LinearLayout ll_status_70;
		
		TextView tv_cancel_order;
		TextView tv_cancel_order_2;
		TextView tv_contact;
		TextView tv_cancel_order_3;
		TextView tv_contact_2;
		TextView tv_pay;
		TextView tv_go_envalute;
		TextView tv_delete_order;
		TextView tv_check_envalute;
		TextView tv_delete_order_2;
		ImageView iv_menu_bg;
		
	}
	
	/**
	 * Package-private listener fields, null until their setters run; the dialogs and the tracking
	 * button call them with no null check.
	 */
	onOrdercancelListener mOnOrdercancelListener;
    onCheckExpressListener monCheckExpressListener;

	onOrderDeleteListener mOnOrderDeleteListener;
	
	/**
	 * Asks before phoning the brother: commit hands the number to Tools.callPhone and then closes,
	 * while cancel only closes.
	 */
	private void showContactDialog(final String phone) {
		// Sized as three quarters of the screen width by a quarter of its height, so 810 by 480 on
		// a 1080 by 1920 screen; the delete and cancel dialogs use the same layout and size.
		final CustomDialog dialog = new CustomDialog(context, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4,
				R.layout.wind_del_dialog_xml, R.style.Theme_dialog);

		final Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		final Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
		final TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
		tv_content.setText("现在拨打电话联系小哥？");
		btn_cancel.setText("稍后");
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_commit.setText("现在拨打");
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Tools.callPhone(phone,context);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Only commit calls the delete listener, with the orderNo captured when the row was bound, and
	 * it closes the dialog after the call returns.
	 */
	private void showDeleteComfirDialog(final String orderNo) {
		final CustomDialog dialog = new CustomDialog(context, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4,
				R.layout.wind_del_dialog_xml, R.style.Theme_dialog);

		final Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		final Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
		final TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
		tv_content.setText("确定要删除此订单吗？");
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOnOrderDeleteListener.onOrderDelete(orderNo);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Works like the delete dialog but asks about cancelling, and commit reports the orderNo to
	 * mOnOrdercancelListener before dismissing.
	 */
	private void showComfirDialog(final String orderNo) {
		final CustomDialog dialog = new CustomDialog(context, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4,
				R.layout.wind_del_dialog_xml, R.style.Theme_dialog);

		final Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		final Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
		final TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
		tv_content.setText("确定要取消此订单吗？");
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOnOrdercancelListener.onOrdercancel(orderNo);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Host callback for a confirmed cancel, given the order number as a string.
	 */
	public interface onOrdercancelListener{
		public void onOrdercancel(String orderNo);
	}
	
	public interface onCheckExpressListener{
		public void onCheckExpress(String trackNumber, String expressName);
	}
	
	public void setmOnOrdercancelListener(onOrdercancelListener mOnOrdercancelListener) {
		this.mOnOrdercancelListener = mOnOrdercancelListener;
	}
	
	public void setMonCheckExpressListener(onCheckExpressListener monCheckExpressListener) {
		this.monCheckExpressListener = monCheckExpressListener;
	}
	
	public interface onOrderDeleteListener{
		public void onOrderDelete(String orderNo);
	}

	public void setmOnOrderDeleteListener(onOrderDeleteListener mOnOrderDeleteListener) {
		this.mOnOrderDeleteListener = mOnOrderDeleteListener;
	}
	
	/**
	 * Host callback for evaluate (1), view evaluation (0) and pay (2), given the whole row map.
	 */
	public interface onOrderApplyListener{
		public void onOrderApply(int type,HashMap<String, Object> item);
	}
	
	/**
	 * Public, unlike the other listener fields, so the host may also assign it directly.
	 */
	public onOrderApplyListener onOrderApplyListener;

	
	public void setOnOrderApplyListener(onOrderApplyListener onOrderApplyListener) {
		this.onOrderApplyListener = onOrderApplyListener;
	}
}
