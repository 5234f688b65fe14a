/*
 * Lists the locally stored order messages of type code "2" from NorroRelMsgDB in a pull-to-refresh
 * list, and shows a no-data image whenever that list is empty. initView loads the list once, wires
 * the pull, tap and long-press listeners, then stamps the last-updated label. Pull-down and a
 * confirmed delete both re-query the database and hand the new list to the adapter. The activity's
 * messages field and the adapter's list are reassigned together, so a tapped position indexes the
 * same list the rows were drawn from. A tap opens an order detail screen chosen by the order
 * number's two-letter prefix, and a long press offers deletion.
 */
package norrorel.help.customer.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.order.BuyOrderDetailActivity;
import norrorel.help.customer.activity.order.ExpressOrderDetailActivity;
import norrorel.help.customer.activity.order.WashOrderDetailActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.db.NorroRelMsgDB;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.entity.Message;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_order_messgae)
public class OrderMessgaeActivity extends BaseActivity2 {
    @InjectView
    ImageView iv_nodata;
    @InjectView
    PullToRefreshListView ptr;
    /**
     * Local message store, queried by type code and deleted from by message id; created in
     * initView before any listener can use it.
     */
    private NorroRelMsgDB msgDB;
    private ListView listView;
    private MyAdapter adapter;
    private boolean isRefresh = false;
    private List<Message> messages = new ArrayList<Message>();
    /**
     * Pattern for the pull header's last-updated label: two-digit month and day plus 24-hour time,
     * with no year.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    public void initView() {
        setTitle("订单消息");
        msgDB = new NorroRelMsgDB(mContext);
        // Pull-up is enabled but loading on scroll to the end is off, so the load-more callback
        // runs only on a manual pull-up, and that callback just ends the refresh state.
        ptr.setPullLoadEnabled(true);
        ptr.setScrollLoadEnabled(false);
        ptr.setPullRefreshEnabled(true);
        listView = ptr.getRefreshableView();
        listView.setVerticalScrollBarEnabled(false);
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isRefresh = true;
                // The query returns a new list reference rather than filling the old one, so the
                // adapter must be given the same reference through setMessages before
                // notifyDataSetChanged, or it keeps drawing the stale list.
                messages = msgDB.getByUidTypeMessage("2");
                if (messages.size() == 0) {
                    iv_nodata.setVisibility(View.VISIBLE);
                } else
                    iv_nodata.setVisibility(View.INVISIBLE);
                adapter.setMessages(messages);
                adapter.notifyDataSetChanged();
                // Ends both refresh indicators and renews the last-updated label.
                closePull();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Every message is already shown; there is no more to load.
                closePull();
            }
        });
        // The initial load must come before the adapter is built, because MyAdapter keeps this
        // exact list reference.
        messages = msgDB.getByUidTypeMessage("2");
        if (messages.size() == 0) {
            iv_nodata.setVisibility(View.VISIBLE);
        } else
            iv_nodata.setVisibility(View.INVISIBLE);
        adapter = new MyAdapter(messages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the activity's list, which every reload assigns to the
                // adapter as well, so the tapped row and the message read here match.
                Message message = messages.get(i);
                String orderNo = message.getData();
                Bundle bundle = new Bundle();
                if (!Tools.isNull(orderNo)) {
                    // The first two characters of the order number pick the detail screen, and
                    // each branch passes the full number under "orderNo"; a prefix matching none
                    // of the three branches opens nothing.
                    String order_type = orderNo.substring(0, 2);//订单类型
                    if (Tools.isNull(order_type) == false && order_type.equals("DM")) {//如果是代买
                        bundle.putString("orderNo", orderNo);
                        startAct(BuyOrderDetailActivity.class, bundle);
                    } else if (Tools.isNull(order_type) == false && order_type.equals("KD")) {//如果快递
                        bundle.putString("orderNo", orderNo);
                        startAct(ExpressOrderDetailActivity.class, bundle);
                    } else if (Tools.isNull(order_type) == false && order_type.equals("GX")) {//如果是清洗订单
                        bundle.putString("orderNo", orderNo);
                        startAct(WashOrderDetailActivity.class, bundle);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                Message message = messages.get(arg2);
                showDeleteDialog(message);
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire and open a detail screen.
                return true;
            }
        });
        setLastUpdateTime();
    }


    /**
     * 删除个人通知消息弹窗
     */
    private void showDeleteDialog(final Message message) {
        // The dialog is three quarters of the screen width and a quarter of its height; with
        // integer division a 1080x1920 screen gives 810x480.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        tv_content.setText("确定要删除此消息吗？");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After deleting by id the list is re-queried rather than edited in memory, so the
                // rows and the no-data image follow the stored state.
                msgDB.deleteMessage(message.getMid());
                messages = msgDB.getByUidTypeMessage("2");
                if (messages.size() == 0) {
                    iv_nodata.setVisibility(View.VISIBLE);
                } else
                    iv_nodata.setVisibility(View.INVISIBLE);
                adapter.setMessages(messages);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 关闭刷新状态
     */
    private void closePull() {
        // Both completions are called because the same helper ends either pull direction.
        ptr.onPullDownRefreshComplete();
        ptr.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    /**
     * Draws message rows from a list reference it holds without copying, swapped through
     * setMessages by the activity on each reload.
     */
    private class MyAdapter extends BaseAdapter {
        private List<Message> messages;

        public MyAdapter(List<Message> messages) {
            this.messages = messages;
        }

        public void setMessages(List<Message> messages) {
            this.messages = messages;
        }

        @Override
        public int getCount() {
            // The row count follows the list size; with an empty list no rows appear, and the
            // activity shows iv_nodata instead.
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Views are inflated and looked up only for a new row; a recycled row reuses the
            // Holder stored in its tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.order_msg_item, null);
                holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else
                holder = (Holder) convertView.getTag();
            Message message = messages.get(position);
            String title = message.getMsgTitle();
            String content = message.getMsgContent();
            String addTime = message.getAddTime();
            // A title that Tools.isNull rejects falls back to "未知", empty content to a blank, and
            // a missing time to "未知", so recycled rows never keep an earlier row's text.
            if (Tools.isNull(title) == false)
                holder.tv_title.setText(title);
            else
                holder.tv_title.setText("未知");
            if (Tools.isNull(content) == false)
                holder.tv_content.setText(content);
            else
                holder.tv_content.setText("");
            if (Tools.isNull(addTime) == false)
                holder.tv_time.setText(Tools.formatMessageTime(addTime));
            else
                holder.tv_time.setText("未知");
            return convertView;
        }

        class Holder {
            ImageView iv_image;
            TextView tv_title;
            TextView tv_content;
            TextView tv_time;

        }
    }

    /**
     * Labels the pull header with the current time; it runs after the initial load and after every
     * closePull.
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        ptr.setLastUpdatedLabel(text);

    }

    private String formatDateTime(long time) {
        // A zero time gives an empty label instead of formatting the epoch; setLastUpdateTime
        // passes the current clock, so it does not take this path.
        if (0 == time) {
            return "";
        }

        return mDateFormat.format(new Date(time));
    }
}
