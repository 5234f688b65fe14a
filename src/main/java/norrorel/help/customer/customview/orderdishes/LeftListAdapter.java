/*
 * Lists product categories in a side column, one row per map in typeList, each showing its
 * categoryName. The caller's flagArray, indexed by position, marks which rows look selected: a
 * selected row gets the selected background and text colour and hides its divider line. Because
 * the array is held by reference, the caller can change flags and refresh the list without
 * building a new adapter. A scale animation runs once, when a row is first inflated.
 */
package norrorel.help.customer.customview.orderdishes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.utils.SwitchAnimationUtil;

public class LeftListAdapter extends BaseAdapter {
	/**
	 * Needs at least as many entries as typeList, since updataView reads it by row position.
	 */
	boolean[] flagArray;
	private List<HashMap<String, Object>> typeList = new ArrayList<HashMap<String, Object>>();

	private Context context;

	public LeftListAdapter(Context context,
			List<HashMap<String, Object>> typeList, boolean[] flagArray) {
		this.typeList = typeList;
		this.context = context;
		this.flagArray = flagArray;

	}

	@Override
	public int getCount() {
		return typeList.size();
	}

	@Override
	public Object getItem(int position) {
		return typeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		if (convertView == null) {
			holder = new Holder();

			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_shop_dishes_list, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.iv = (ImageView) convertView.findViewById(R.id.iv);
			holder.bg = (ImageView) convertView.findViewById(R.id.bg);
			holder.line = convertView.findViewById(R.id.line);
			// Runs only for newly inflated rows, so recycled rows appear without animating again.
			new SwitchAnimationUtil().startAnimation(convertView,SwitchAnimationUtil.AnimationType.SCALE);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}
		holder.updataView(position);

		return convertView;
	}

	private class Holder {
		private View line;
		private TextView tv_title;
		private ImageView iv,bg;


		public void updataView(int position) {
			HashMap<String, Object> message = typeList.get(position);
			// Concatenating with "" turns the Object value into text, so a missing key shows as
			// "null".
			tv_title.setText(""+message.get("categoryName"));

			// Both branches set text colour, background and line, so a recycled row never keeps
			// the look of its previous position.
			if (flagArray[position]) {


				tv_title.setTextColor(context.getResources().getColor(R.color.color_bg));
				bg.setImageResource(R.mipmap.menu_sel_1x);

				line.setVisibility(View.INVISIBLE);
			} else {
				tv_title.setTextColor(context.getResources().getColor(R.color.title_12));
				bg.setImageResource(R.mipmap.menu_def_1x);

				line.setVisibility(View.VISIBLE);
			}

		}
	}
}
