/*
 * Binds a list of order maps to rows of the lv_buy_order layout, showing shop, product, price,
 * time, confirmation code and the current status step, and choosing the labels and visibility of
 * two action buttons from the numeric orderStatus. Button clicks are routed by the button's
 * current text. Cancel and delete first ask for confirmation in a dialog, "联系小哥" offers to call
 * the courier's phone, and the other actions go straight to the onBackOrder callback with a type
 * code. The host supplies rows through setLists and receives every order action through
 * onClickType.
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
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.utils.Tools;

/**
 * 订单列表适配器
 */
public class BuyOrderListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    /**
     * Starts empty so getCount returns 0 until setLists is called; after that it holds the
     * caller's list object itself, and getView and the click handlers read rows from it.
     */
    private List<HashMap<String, Object>> list = new ArrayList<>();
    /**
     * Receiver of every order action; it is given the row position, an action type code and that
     * row's map.
     */
    public onBackOrder onBackOrder;

    //构造方法
    public BuyOrderListAdapter(Context context,onBackOrder onBackOrder) {
        this.context = context;
        this.onBackOrder = onBackOrder;
    }

    /**
     * Only swaps the reference and does not refresh, so the caller must notify the adapter
     * afterwards; passing null would make getCount throw on the next layout.
     */
    public void setLists(List<HashMap<String, Object>> lists) {
        this.list = lists;
    }

    //订单操作回调
    public interface onBackOrder {
        /**
         * Type codes sent by this adapter: 1 cancel confirmed, 2 pay now, 3 delete confirmed, 4
         * apply for refund, 50 go to review, 60 view review.
         */
        void onClickType(int position, int type, HashMap<String, Object> map);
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
        // Rows have no stable ids, so the position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A null convertView means a fresh row: inflate it and look up its views once, then keep
        // them in the tag so recycled rows skip the findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lv_buy_order, null);
            holder = new ViewHolder();

            holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
            holder.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
            holder.iv_status = (ImageView) convertView.findViewById(R.id.iv_status);

            //商家名称
            holder.tv_shop_name = (TextView) convertView.findViewById(R.id.tv_shop_name);
            //产品
            holder.tv_product = (TextView) convertView.findViewById(R.id.tv_product);
            //时间
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            //价格
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
            //状态
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);

            //状态标题
            holder.tv_status_title = (TextView) convertView.findViewById(R.id.tv_status_title);
            //状态时间
            holder.tv_status_time = (TextView) convertView.findViewById(R.id.tv_status_time);
            //状态描述
            holder.tv_status_dec = (TextView) convertView.findViewById(R.id.tv_status_dec);

            //订单CODE
            holder.tv_code = (TextView) convertView.findViewById(R.id.tv_code);
            //订单CODE帮助
            holder.tv_what_code = (TextView) convertView.findViewById(R.id.tv_what_code);

            holder.rl_product = (RelativeLayout) convertView.findViewById(R.id.rl_product);
            holder.rl_status = (RelativeLayout) convertView.findViewById(R.id.rl_status);
            //取消订单
            holder.tv_cancel_order = (TextView) convertView.findViewById(R.id.tv_cancel_order);
            //申请退款
            holder.tv_order_apply = (TextView) convertView.findViewById(R.id.tv_order_apply);
            holder.iv_menu_bg = (ImageView) convertView.findViewById(R.id.iv_menu_bg);
            // The holder travels with the row view, so the else branch can restore it when the
            // view is recycled.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //获取当前的数据集合
        HashMap<String, Object> map = list.get(position);

        //商家名称
        String shopName = Tools.formatString(map.get("shopName"));
        //产品名称
        String productName = Tools.formatString(map.get("productName"));
        //价格
        String ordertPrice = Tools.formatString(map.get("ordertPrice"));
        //时间
        String addTime = Tools.formatString(map.get("addTime"));
        //订单号
        final String orderNo = Tools.formatString(map.get("orderNo"));
        //订单状态
        final int orderStatus = Tools.formatInt(map.get("orderStatus"));
        //状态标题
        final String orderStatusLabel = Tools.formatString(map.get("orderStatusLabel"));
        //确认码
        final String sureCode = Tools.formatString(map.get("sureCode"));
        //可否申请退款
        String  butlerRefund = Tools.formatString(map.get("butlerRefund"));

        //订单状态
        HashMap<String, String> item = (HashMap<String, String>) map.get("currentStatus");
        //订单状态
        String type = item.get("type");
        // Only types "1" to "4" set an icon; any other value leaves whatever icon the recycled row
        // showed before.
        if (type.equals("1")) {
            holder.iv_status.setImageResource(R.mipmap.zhuangtai_dindan_1x);
        }else if (type.equals("2")) {
            holder.iv_status.setImageResource(R.mipmap.zhuangtai_ren_1x);
        }else if (type.equals("3")) {
            holder.iv_status.setImageResource(R.mipmap.zhuangtai_zhifu_1x);
        }else if (type.equals("4")) {
            holder.iv_status.setImageResource(R.mipmap.zhuangtai_wancheng_1x);
        }


        //订单标题
        String title = item.get("title");
        holder.tv_status_title.setText(title);

        //订单内容
        String subTitle = item.get("subTitle");
        holder.tv_status_dec.setText(subTitle);

        //时间
        String haddTime = item.get("haddTime");
        holder.tv_status_time.setText(haddTime);

        //跑腿
        HashMap<String, Object> brother = (HashMap<String, Object>) map.get("brother");
        // Kept final so the cancel-button listener can capture it for the call dialog.
        final String brotherPhone = Tools.formatString(brother.get("brotherPhone"));


        // A missing shop name shows the "暂无" placeholder, while the other missing fields below
        // fall back to blank text.
        if (! Tools.isNull(shopName)) {
            holder.tv_shop_name.setText(shopName);
        } else {
            holder.tv_shop_name.setText("暂无");
        }

        if (! Tools.isNull(productName)) {
            holder.tv_product.setText(productName);
        } else {
            holder.tv_product.setText("");
        }

        // The price is shown with a "￥" prefix, and a missing price shows "￥0" rather than an
        // empty field.
        if (! Tools.isNull(ordertPrice)) {
            holder.tv_price.setText("￥" + ordertPrice);
        } else {
            holder.tv_price.setText("￥0");
        }

        if (! Tools.isNull(addTime)) {
            holder.tv_time.setText(addTime);
        } else {
            holder.tv_time.setText("");
        }

        if (! Tools.isNull(orderStatusLabel)) {
            holder.tv_status.setText(orderStatusLabel);
        } else {
            holder.tv_status.setText("");
        }

        if (! Tools.isNull(sureCode)) {
            holder.tv_code.setText(sureCode);
        } else {
            holder.tv_code.setText("");
        }


        // Each case resets both buttons because the row view may be recycled from an order in
        // another state. For example, status 10 shows "取消订单" and "立即支付", while status 20 hides the
        // second button. A status not listed here leaves the previous row's buttons in place.
        switch (orderStatus) {
            case 10: //待支付
                holder.tv_cancel_order.setVisibility(View.VISIBLE);
                holder.tv_order_apply.setVisibility(View.VISIBLE);
                holder.tv_cancel_order.setText("取消订单");
                holder.tv_order_apply.setText("立即支付");
                holder.iv_menu_bg.setVisibility(View.INVISIBLE);
                break;

            case 20: //已支付
                holder.tv_cancel_order.setVisibility(View.VISIBLE);
                holder.tv_order_apply.setVisibility(View.GONE);
                holder.tv_cancel_order.setText("取消订单");
                holder.iv_menu_bg.setVisibility(View.INVISIBLE);
                break;

            case 30:

                // The refund button appears only when butlerRefund is exactly "1"; statuses 30 and
                // 40 share this logic and both turn the first button into the courier-contact
                // action.
                if ( ! Tools.isNull(butlerRefund) && butlerRefund.equals("1")) {
                    holder.tv_order_apply.setVisibility(View.VISIBLE);
                    holder.tv_order_apply.setText("申请退款");
                } else {
                    holder.tv_order_apply.setVisibility(View.GONE);
                }

                holder.tv_cancel_order.setVisibility(View.VISIBLE);
                holder.tv_cancel_order.setText("联系小哥");
                holder.iv_menu_bg.setVisibility(View.INVISIBLE);
                break;

            case 40:

                if ( ! Tools.isNull(butlerRefund) && butlerRefund.equals("1")) {
                    holder.tv_order_apply.setVisibility(View.VISIBLE);
                    holder.tv_order_apply.setText("申请退款");
                } else {
                    holder.tv_order_apply.setVisibility(View.GONE);
                }

                holder.tv_cancel_order.setVisibility(View.VISIBLE);
                holder.tv_cancel_order.setText("联系小哥");
                holder.iv_menu_bg.setVisibility(View.INVISIBLE);
                break;

            // Completed orders offer only "去评价", which skips any dialog and sends type 50.
            case 50: //已完成
                holder.tv_order_apply.setVisibility(View.GONE);
                holder.tv_cancel_order.setVisibility(View.VISIBLE);
                holder.tv_cancel_order.setText("去评价");
                holder.iv_menu_bg.setVisibility(View.INVISIBLE);
                break;

            case 60: //已评价
                holder.tv_order_apply.setVisibility(View.VISIBLE);
                holder.tv_cancel_order.setVisibility(View.VISIBLE);
                holder.tv_cancel_order.setText("删除订单");
                holder.tv_order_apply.setText("查看评价");
                holder.iv_menu_bg.setVisibility(View.INVISIBLE);
                break;

            // Status 70 differs from 60 only in dropping the second button and showing iv_menu_bg.
            case 70:

                holder.tv_order_apply.setVisibility(View.GONE);
                holder.tv_cancel_order.setVisibility(View.VISIBLE);
                holder.tv_cancel_order.setText("删除订单");
                holder.iv_menu_bg.setVisibility(View.VISIBLE);
                break;
        }

        //订单CODE帮助
        holder.tv_what_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog(context).builder();
                alertDialog.setMsg("“确认码”是用来确认收到货物或确认\n服务完成的一串数字或拼音代码。\n在我们的业务中，业务员把货物送给用\n户，用户收到货物或完成服务后，把“确\n认码”给业务员，业务员输入“确认码”代\n表服务完成。");
                alertDialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                alertDialog.show();
            }
        });

        // The anonymous listeners below need a final reference, and they read the button text
        // through it at click time.
        final ViewHolder finalHolder = holder;
        //取消订单
        holder.tv_cancel_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取取消订单按钮文字
                String cancelText = finalHolder.tv_cancel_order.getText().toString().trim();

                //获取当前点击的数据map集合
                HashMap<String, Object> map = list.get(position);

                if (cancelText.equals("取消订单")) {
                    showCancelOrder(position,map);
                } else  if (cancelText.equals("联系小哥")) {
                    // The phone number is captured at bind time; when Tools.isNull reports it
                    // missing, a short info message replaces the call dialog.
                    if (! Tools.isNull(brotherPhone)) {
                        showPhoneDialog(brotherPhone);
                    } else {
                        SimpleHUD.showInfoMessage(context,"暂无联系方式");
                    }
                } else  if (cancelText.equals("去评价")) {
                    onBackOrder.onClickType(position,50,map);
                } else  if (cancelText.equals("删除订单")) {
                    showDeleteOrder(position,map);
                }
            }
        });

        //申请退款按钮
        holder.tv_order_apply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //获取当前点击的数据map集合
                HashMap<String, Object> map = list.get(position);
                // Pay sends type 2, refund sends 4 and view review sends 60; any other text does
                // nothing.
                String applyText = finalHolder.tv_order_apply.getText().toString().trim();

                if (applyText.equals("立即支付")) {
                    onBackOrder.onClickType(position, 2,map);
                } else  if (applyText.equals("申请退款")) {
                         onBackOrder.onClickType(position,4,map);
                } else  if (applyText.equals("查看评价")) {
                    onBackOrder.onClickType(position,60,map);
                }
            }
        });

        return convertView;
    }

    //拨打电话
    private void showPhoneDialog(final String phone) {
        AlertDialog alertDialog = new AlertDialog(context).builder();
        alertDialog.setTitle("温馨提示").setMsg("拨打" + phone + "？")
                .setCancelable(true)
                .setNegativeButton("稍后", new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                })
                .setPositiveButton("确定", new View.OnClickListener() {
                    public void onClick(View v) {
                        Tools.callPhone(phone, context);
                    }
                }).show();
    }

    //是否取消订单
    private void showCancelOrder(final int position, final HashMap<String, Object> map) {
        // The dialog is sized from the screen dimensions stored in MyApplication; for a 1080×1920
        // screen that is 810 wide by 480 high.
        final CustomDialog dialog = new CustomDialog(context, MyApplication.screenWidth
                * 3 / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml,
                R.style.Theme_dialog);

        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);

        // The same wind_del_dialog_xml layout serves both cancel and delete, and only this message
        // text and the type code sent on commit tell them apart.
        tv_content.setText("确定要取消该订单吗？");

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel type 1 reaches the callback only after the user confirms; the
                // callback runs before the dialog is dismissed.
                onBackOrder.onClickType(position,1,map);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //是否删除订单
    private void showDeleteOrder(final int position, final HashMap<String, Object> map) {
        // Built exactly like the cancel dialog, but confirming sends type 3 for deletion.
        final CustomDialog dialog = new CustomDialog(context, MyApplication.screenWidth
                * 3 / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml,
                R.style.Theme_dialog);

        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);

        tv_content.setText("确定要删除该订单吗？");

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is given the position and map captured when the delete button was
                // tapped.
                onBackOrder.onClickType(position,3,map);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Both product and status cases have empty bodies, so clicks on these ids do nothing.
        switch (v.getId()) {
            case R.id.rl_product: //产品


                break;

            case R.id.rl_status: //状态

                break;
        }
    }

    /**
     * Caches one row's views; getView stores it in the row's tag and fills each field again on
     * every bind.
     */
    class ViewHolder {

        ImageView iv_logo;
        ImageView iv_status;
        ImageView iv_bg;
        ImageView iv_menu_bg;

        TextView tv_shop_name;
        TextView tv_product;
        TextView tv_time;
        TextView tv_price;
        TextView tv_status;

        TextView tv_status_title;
        TextView tv_status_dec;
        TextView tv_status_time;

        TextView tv_code;
        TextView tv_what_code;

        TextView tv_cancel_order;
        TextView tv_order_apply;

        RelativeLayout rl_product;
        RelativeLayout rl_status;
    }
}
