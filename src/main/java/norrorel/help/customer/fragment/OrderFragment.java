/*
 * Order menu page. It inflates fc_order, makes its three rows clickable, and on a tap opens the
 * buy, wash or express order screen for that row.
 */
package norrorel.help.customer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.order.BuyOrderActivity;
import norrorel.help.customer.activity.order.ExpressOrderActivity;
import norrorel.help.customer.activity.order.WashOrderActivity;
import norrorel.help.customer.utils.Tools;

public class OrderFragment extends BaseFragment implements View.OnClickListener{

	private View rootView;
	private RelativeLayout rl_daimai;
	private RelativeLayout rl_express;
	private RelativeLayout rl_wash;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		// findViews must follow the inflate because it reads rootView.
		rootView = inflater.inflate(R.layout.fc_order, container,false); 
		findViews();
		initViews();
		return rootView;
	}
	
	@Override
	public void initViews() {
		
	}

	@Override
	public void findViews() {
		rl_daimai = (RelativeLayout) rootView.findViewById(R.id.rl_daimai);
		rl_daimai.setOnClickListener(this);
		rl_express = (RelativeLayout) rootView.findViewById(R.id.rl_express);
		rl_express.setOnClickListener(this);
		rl_wash = (RelativeLayout) rootView.findViewById(R.id.rl_wash);
		rl_wash.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps that Tools.Utils.isFastDoubleClick reports as rapid repeats are dropped, so a
		// double tap opens the screen once. Ids not listed fall through to default and do nothing.
		if (!Tools.Utils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.rl_daimai:
				startAct(BuyOrderActivity.class);
				break;
			case R.id.rl_wash:
				startAct(WashOrderActivity.class);
				break;
			case R.id.rl_express:
				startAct(ExpressOrderActivity.class);
				break;
			default:
				break;
			}
		}
	}

}
