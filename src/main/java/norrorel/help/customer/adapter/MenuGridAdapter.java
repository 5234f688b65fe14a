/*
 * Feeds a GridView of menu cells, each an icon from pics and a title from titles at the same
 * index. flag picks the cell layout when a view is first inflated, and new cells get a rotate
 * animation unless the adapter was built with isLoading true.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import norrorel.help.customer.R;
import norrorel.help.customer.utils.SwitchAnimationUtil;

public class MenuGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * Empty defaults keep getCount at 0 until setPics is called.
     */
    private int[] pics = new int[0];
    private String[] titles = new String[0];
    private int flag = 0;
    private boolean isLoading;

    public MenuGridAdapter(Context context, boolean isLoading) {
        this.context = context;
        this.isLoading = isLoading;
    }

    public void setPics(int[] pics) {
        this.pics = pics;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public int getCount() {
        // The count comes from pics, so titles needs at least as many entries, or indexing it
        // throws ArrayIndexOutOfBoundsException.
        return pics.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // flag 0 inflates gv_menu and 1 inflates gv_all_menu; this happens only for new views,
            // so changing flag later leaves recycled cells on the old layout.
            if (flag == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.gv_menu, null);
            } else if (flag == 1) {
                convertView = LayoutInflater.from(context).inflate(R.layout.gv_all_menu, null);
            }
            holder.iv = (ImageView) convertView.findViewById(R.id.iv);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            //判断加载GridView时是否显示动画
            if (isLoading != true) {
                new SwitchAnimationUtil()
                        .startAnimation(convertView, SwitchAnimationUtil.AnimationType.ROTATE);//设置动画式样
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.iv.setImageResource(pics[position]);
        holder.tv_title.setText(titles[position]);
        return convertView;
    }

    class ViewHolder {
        ImageView iv;
        TextView tv_title;
    }

}
