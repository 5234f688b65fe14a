/*
 * Lists the locally stored account messages of type code "1" from NorroRelMsgDB in a
 * pull-to-refresh list, and shows a no-data image whenever that list is empty. initView loads the
 * list, wires the pull, tap and long-press listeners, then stamps the last-updated label.
 * Pull-down and a confirmed delete re-query the database and hand the new list to the adapter,
 * keeping the activity's list and the adapter's list the same reference. A tap routes by the
 * message's data type and the prefix of its data string to one of many screens; messages matching
 * no rule open SystemDetailsActivity with their text.
 */
package norrorel.help.customer.activity;

import android.content.Intent;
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
import norrorel.help.customer.activity.home.ApplyActivity;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.activity.home.OnSaleActivity;
import norrorel.help.customer.activity.home.daimai.ShopListActivity;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.activity.home.express.ExpressShopListActivity;
import norrorel.help.customer.activity.home.fix.FixShopListActivity;
import norrorel.help.customer.activity.home.houserent.HouseRentActivity;
import norrorel.help.customer.activity.home.washcloth.WashShopListActivity;
import norrorel.help.customer.activity.personal.RedBagActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.db.NorroRelMsgDB;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.entity.Message;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_system)
public class SystemActivity extends BaseActivity2 {
    @InjectView
    ImageView iv_nodata;
    @InjectView
    PullToRefreshListView ptr;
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
        setTitle("账号消息");
        msgDB = new NorroRelMsgDB(mContext);
        // Pull-up is enabled while loading on scroll to the end is off; the pull-down callback
        // below is what reloads the list.
        ptr.setPullLoadEnabled(true);
        ptr.setScrollLoadEnabled(false);
        ptr.setPullRefreshEnabled(true);
        listView = ptr.getRefreshableView();
        listView.setVerticalScrollBarEnabled(false);
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isRefresh = true;
                // The query returns a new list reference, so it must also go to the adapter
                // through setMessages before notifyDataSetChanged, or taps and rows drift apart.
                messages = msgDB.getByUidTypeMessage("1");
                if (messages.size() == 0) {
                    iv_nodata.setVisibility(View.VISIBLE);
                } else
                    iv_nodata.setVisibility(View.INVISIBLE);
                adapter.setMessages(messages);
                adapter.notifyDataSetChanged();
                closePull();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            }
        });
        // The initial load must come before the adapter is built, because MyAdapter keeps this
        // exact list reference.
        messages = msgDB.getByUidTypeMessage("1");
        if (messages.size() == 0) {
            iv_nodata.setVisibility(View.VISIBLE);
        } else
            iv_nodata.setVisibility(View.INVISIBLE);
        adapter = new MyAdapter(messages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the activity's list, which every reload also assigns to the
                // adapter, so the tapped row and this message match.
                Message message = messages.get(i);
                // One Bundle and one Intent are prepared per tap, and each branch fills only what
                // its target needs; some branches go through startAct, others set the class on the
                // intent and call startActivity.
                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                String type = message.getDataType();//链接类型
                String href = message.getData();//链接地址
                // The data type is tested before any prefix, so a type of "2" opens RedBagActivity
                // whatever the data string holds.
                if (Tools.isNull(type) == false && type.equals("2")) {//如果是领取红包
                    startAct(RedBagActivity.class);
                } else if (Tools.isNull(href) == false && href.startsWith("DMSP")) {//如果是代买商品
                    // The text after the four-character prefix is the shop id, e.g. "DMSP123"
                    // passes "123" as "shopId".
                    String spids = href.substring(4);
                    intent.putExtra("shopId", spids);
                    intent.setClass(mContext, ShopMenuActivity.class);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("DMDP")) {//如果是代买店铺列表
                    // As above, the text after the four-character prefix becomes "tid", e.g.
                    // "DMDP45" gives "45".
                    String tid = href.substring(4);
                    intent.putExtra("tid", tid);
                    intent.setClass(mContext, ShopListActivity.class);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("TH")) {//如果是特惠
                    intent.setClass(mContext, OnSaleActivity.class);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("http")) {//如果是广告链接
                    // For a web link the whole data string goes as "href" and the message title as
                    // "ads_title".
                    String ads_title = message.getMsgTitle();//事件标题
                    bundle.putString("href", href);
                    bundle.putString("ads_title", ads_title);
                    intent.putExtras(bundle);
                    intent.setClass(mContext, HomeWebView.class);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("KD")) {//如果是快递
                    intent.setClass(mContext, ExpressShopListActivity.class);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("FWZC")) {//如果是房屋租赁
                    intent.setClass(mContext, HouseRentActivity.class);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("WG")) {//如果是物管
                    intent.setClass(mContext, ApplyActivity.class);
                    // ApplyActivity is shared by two prefixes and told apart by the extras: this
                    // branch sends type "1", the later one sends type "2", each with its own
                    // title.
                    bundle.putString("type", "1");
                    bundle.putString("title", "物管");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("HS")) {//如果是回收
                    // FixShopListActivity is shared by four prefixes, which send type codes "4",
                    // "2", "1" and "3" with matching titles.
                    bundle.putString("type", "4");
                    bundle.putString("title", "回收");
                    intent.setClass(mContext, FixShopListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("CW")) {//如果是宠物
                    bundle.putString("type", "2");
                    bundle.putString("title", "宠物");
                    intent.setClass(mContext, FixShopListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("WX")) {//如果是维修
                    bundle.putString("type", "1");
                    bundle.putString("title", "维修");
                    intent.setClass(mContext, FixShopListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("JZ")) {//如果是家政
                    bundle.putString("type", "3");
                    bundle.putString("title", "家政");
                    intent.setClass(mContext, FixShopListActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("LDB")) {//如果是邻里帮
                    intent.setClass(mContext, ApplyActivity.class);
                    bundle.putString("type", "2");
                    bundle.putString("title", "邻里帮");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (Tools.isNull(href) == false && href.startsWith("GX")) {//如果是清洗
                    intent.setClass(mContext, WashShopListActivity.class);
                    startActivity(intent);
                } else {
                    // Fallback for every tap no rule matched, including an empty data string when
                    // the type is not "2": the message body is shown as plain text.
                    bundle.putString("content", message.getMsgContent());
                    startAct(SystemDetailsActivity.class, bundle);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                Message message = messages.get(arg2);
                showDeleteDialog(message);
                // Returning true consumes the long press, so the routing click above does not also
                // fire.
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
                messages = msgDB.getByUidTypeMessage("1");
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
                convertView = LayoutInflater.from(mContext).inflate(R.layout.system_item, null);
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
            // Empty titles fall back to "未知", empty content to a blank, and a missing time to
            // "未知", so a recycled row never keeps an earlier row's text.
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
