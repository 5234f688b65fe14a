/*
 * Shows a list of saved addresses, one map of strings per row, each with a delete view and an edit
 * icon. A row's content view fills the full row width and the delete view is fixed at rightWidth,
 * so the row is wider than its container. Tapping delete reports the row position to the
 * IOnItemRightClickListener, while the edit icon opens EditAddressActivity with that row's fields
 * as extras.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.personal.EditAddressActivity;

public class AddressSwipeAdapter extends BaseAdapter{
	
	private Context mContext = null;
	/**
	 * Starts empty so getCount is 0 before setItem is called.
	 */
	private List<HashMap<String, String>> lists=new ArrayList<HashMap<String,String>>();
	/**
	 * Width in pixels given to each row's delete view.
	 */
	private int mRightWidth = 0;
	private IOnItemRightClickListener mListener = null ;
	private InputMethodManager imm;
	
	/**
	 * @param ctx  context
	 * @param rightWidth 删除按钮的宽度
	 * @param l  监听回调
	 */
	public AddressSwipeAdapter(Context ctx, int rightWidth, IOnItemRightClickListener l) {
		mContext = ctx ;
		mRightWidth = rightWidth ;
		mListener = l ;
		imm=(InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/**
	 * Keeps the caller's list by reference without copying; the view refreshes only after
	 * notifyDataSetChanged.
	 */
	public void setItem(List<HashMap<String, String>> list){
		lists=list;
	}
	
	@Override
	public int getCount() {
		return lists.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the index itself rather than the row map, so callers read the data from their
		// own list.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// A recycled view reuses the holder stored in its tag, so findViewById runs only once per
		// inflated row.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_address, parent, false);
			holder = new ViewHolder();
			holder.view_left = convertView.findViewById(R.id.view_left);
			holder.tv_address=(TextView) convertView.findViewById(R.id.tv_address);
			holder.tv_name=(TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_sex=(TextView) convertView.findViewById(R.id.tv_sex);
			holder.tv_phone=(TextView) convertView.findViewById(R.id.tv_phone);
			holder.tv_delete=(TextView) convertView.findViewById(R.id.tv_delete);
			holder.iv_sel=(ImageView) convertView.findViewById(R.id.iv_sel);
			holder.iv_def=(ImageView) convertView.findViewById(R.id.iv_def);
			holder.iv_address_more=(ImageView) convertView.findViewById(R.id.iv_address_more);
			holder.iv_edit=(ImageView) convertView.findViewById(R.id.iv_edit);
			holder.ll_address=(LinearLayout) convertView.findViewById(R.id.ll_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Layout params are set on every bind, so recycled rows keep the full-width content and
		// rightWidth delete sizes.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.view_left.setLayoutParams(lp1);
		
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.tv_delete.setLayoutParams(lp2);
		// A new listener is attached on each bind so a recycled row reports its current position,
		// not the one it first showed.
		holder.tv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onRightClick(v, position) ;
			}
		});
		
		final HashMap<String, String> map=lists.get(position);
		holder.ll_address.setVisibility(View.VISIBLE);
		// Joins three fields with spaces; for example "A", "B" and "3-201" show as "A B 3-201".
		holder.tv_address.setText(map.get("communityAddress")+" "+map.get("communityName")+" "+map.get("house"));
		holder.tv_name.setText(map.get("linkman"));
		// Only "1" shows 先生; any other value shows 女士.
		if (map.get("msMr").equals("1")) {
			holder.tv_sex.setText("先生");
		}else{
			holder.tv_sex.setText("女士");
		}
		holder.tv_phone.setText(map.get("phone"));
		holder.iv_def.setVisibility(View.GONE);
		holder.iv_sel.setVisibility(View.GONE);
		holder.iv_edit.setVisibility(View.VISIBLE);
		holder.iv_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				// Extra keys differ from the map's keys (linkman becomes name, msMr becomes sex,
				// communityName becomes community), and communityAddress is not passed.
				intent=new Intent(mContext, EditAddressActivity.class);
				intent.putExtra("name", map.get("linkman"));
				intent.putExtra("sex", map.get("msMr"));
				intent.putExtra("phone", map.get("phone"));
				intent.putExtra("community", map.get("communityName"));
				intent.putExtra("communityid", map.get("communityId"));
				intent.putExtra("addressid", map.get("addressId"));
				intent.putExtra("house", map.get("house"));
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}

	private class ViewHolder {
		View view_left ;
		TextView tv_address,tv_name,tv_sex,tv_phone,tv_delete;
		ImageView iv_sel,iv_def,iv_address_more,iv_edit;
		LinearLayout ll_address;
	}
	
	/**
	 * 删除按钮监听
	 */
	public interface IOnItemRightClickListener {
		void onRightClick(View v, int position);
	}
	
}
