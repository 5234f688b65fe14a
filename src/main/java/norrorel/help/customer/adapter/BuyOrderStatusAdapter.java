/*
 * Renders order status steps as a vertical timeline, each map supplying "type", "title",
 * "subTitle" and "haddTime". The connector above the first row and the one below the last row are
 * hidden. The last row gets the selected marker and every other row the default marker, so the
 * final entry reads as the current step.
 */
package norrorel.help.customer.adapter;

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

public class BuyOrderStatusAdapter extends BaseAdapter {
    private List<HashMap<String, String>> lists = new ArrayList<>();
    private Context context;

    public BuyOrderStatusAdapter(Context context, List<HashMap<String, String>> lists) {
        this.context = context;
        this.lists = lists;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the row map; callers needing data must index the list
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;

        // Inflation and view lookup happen only for new rows, and the Holder is then reused from
        // the view tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_buy_order_status, null);
            holder = new Holder();

            holder.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);
            holder.line = convertView.findViewById(R.id.line);
            holder.line2 = convertView.findViewById(R.id.line2);

            holder.tv_status_dec = (TextView) convertView.findViewById(R.id.tv_status_dec);
            holder.tv_status_title = (TextView) convertView.findViewById(R.id.tv_status_title);
            holder.tv_status_time = (TextView) convertView.findViewById(R.id.tv_status_time);
            holder.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);

            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        HashMap<String, String> map = lists.get(position);
        //订单状态
        String type = map.get("type");
        // Each map must hold a non-null "type"; values other than "1" to "4" keep the icon left by
        // a recycled row.
        if (type.equals("1")) {
            holder.iv_status.setImageResource(R.mipmap.zhuangtai_dindan_1x);
        }else if (type.equals("2")) {
            holder.iv_status.setImageResource(R.mipmap.zhuangtai_ren_1x);
        }else if (type.equals("3")) {
            holder.iv_status.setImageResource(R.mipmap.zhuangtai_zhifu_1x);
        }else if (type.equals("4")) {
            holder.iv_status.setImageResource(R.mipmap.zhuangtai_wancheng_1x);
        }


        holder.tv_status_title.setText(map.get("title"));
        holder.tv_status_dec.setText(map.get("subTitle"));
        holder.tv_status_time.setText(map.get("haddTime"));

        // The first step has nothing above it, so its upper connector is hidden.
        if (position == 0) {
            holder.line.setVisibility(View.INVISIBLE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }

        // With three steps, rows 0 and 1 get the default marker and a lower line, and row 2 gets
        // the selected marker with no line below.
        if (position != getCount() -1) {
            holder.iv_bg.setImageResource(R.mipmap.zhuangtai_def_1x);
            holder.line2.setVisibility(View.VISIBLE);
        } else {
            holder.iv_bg.setImageResource(R.mipmap.zhuangtai_sel_1x);
            holder.line2.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    class Holder {
        TextView tv_status_title;
        TextView tv_status_dec;
        TextView tv_status_time;

        ImageView iv_status;
        ImageView iv_bg;

        View line;
        View line2;
    }
}
