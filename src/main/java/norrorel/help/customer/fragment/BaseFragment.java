/*
 * Base class for the app's fragments. onCreate stores the host activity as mContext and opens the
 * userInfo and cityInfo preference files. onActivityCreated builds the progress dialog, which
 * subclasses then show or hide by posting SHOW_DIALOG or CLOSE_DIALOG to fc_mHandler. Subclasses
 * supply findViews and initViews. startAct and showToast both use mContext, so they only work
 * after onCreate has run.
 */
package norrorel.help.customer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import norrorel.help.customer.R;
import norrorel.help.customer.dialog.ShowProgressDialog;

public abstract class BaseFragment extends Fragment{

	public static final int SHOW_DIALOG = 0;
	public static final int CLOSE_DIALOG = 1;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * network callbacks can post here to change the dialog on that thread. Each case checks
	 * isShowing, so a repeated message has no effect.
	 */
	public Handler fc_mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				if(mContext != null && dialog != null && !dialog.isShowing()){
					dialog.show();
				}
				break;
			case CLOSE_DIALOG:
				if(mContext != null && dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Stays null until onActivityCreated, and until then the handler ignores both messages.
	 */
	private ShowProgressDialog dialog;
	public Context mContext;
	public SharedPreferences sp;
	public SharedPreferences sp2;
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		dialog = getProDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Subclasses read login and profile data, such as authToken, from sp.
		sp = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		sp2 = mContext.getSharedPreferences("cityInfo", Context.MODE_PRIVATE);
	}
	private ShowProgressDialog getProDialog() {
		return new ShowProgressDialog(getActivity() ,getString(R.string.progress_msg));
	}
	public abstract void findViews();
	public abstract void initViews();
	/**
	 * Opens the activity class with a plain intent built from mContext.
	 */
	public void startAct(Class clz){
		Intent intent = new Intent(mContext, clz);
		startActivity(intent);
	}
	public void startAct(Class clz,Bundle bundle){
		Intent intent = new Intent(mContext, clz);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	public void showToast(String msg){
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
}
