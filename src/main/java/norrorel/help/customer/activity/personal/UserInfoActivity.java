/*
 * Lets the user edit their profile picture, nickname and sex, and save them to the server.
 * initView configures GalleryFinal and fills the screen from the cached values in sp; tapping the
 * avatar opens a single-photo picker. The picked photo is previewed with Glide and uploaded at
 * once, and the server's reply is kept in faceImg. The save button checks the nickname, then posts
 * nickname, sex and faceImg; on success it writes the returned values back to sp and closes. The
 * save sends whatever faceImg holds at that moment, so it depends on an upload's reply having
 * already arrived.
 */
package norrorel.help.customer.activity.personal;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ImageLoader;
import cn.finalteam.galleryfinal.PauseOnScrollListener;
import cn.finalteam.galleryfinal.ThemeConfig;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.roundimageview.RoundedImageView;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.load.GlideImageLoader;
import norrorel.help.customer.load.GlidePauseOnScrollListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_user_info, parent = R.id.rl_body_main)
public class UserInfoActivity extends BaseActivity2{

	/**
	 * 上传的图片转化成的file
	 */
	private File file;
	
	/**
	 * 上传至服务器的头像图片地址
	 */
	private String faceImg;
	
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = OnClick.class))
	LinearLayout ll_avatar;
	
	@InjectView
	RoundedImageView riv_avatar;
	
	@InjectView
	EditText et_nickname;
	
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = OnClick.class))
	TextView tv_man;
	
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = OnClick.class))
	TextView tv_woman;
	
	/**
	 * Only "1" (man) and "2" (woman) change the highlighted option; it is sent as-is when saving.
	 */
	private String sex;
	
	/**
	 * 可选择的照片的全局配置
	 */
	private FunctionConfig functionConfig;
	
	private DisplayImageOptions options;

	/**
	 * Called by GalleryFinal after the picker closes; the request code is ignored, so every result
	 * is treated as a new avatar.
	 */
	private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
		@Override
		public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
			if (resultList != null) {
				PhotoInfo pPhotoInfo = resultList.get(0);
				file = new File(pPhotoInfo.getPhotoPath());
				// Shows the local file right away as a 100x100 preview, before the upload
				// finishes.
				Glide.with(UserInfoActivity.this).load(pPhotoInfo.getPhotoPath()).override(100,100).diskCacheStrategy(DiskCacheStrategy.ALL).into(riv_avatar);
				
				if(resultList.size() > 0){											//有拍到照片
					PhotoInfo info = resultList.get(0);
					uploadAvatar(info.getPhotoPath());
				}
			}
		}

		@Override
		public void onHanlderFailure(int requestCode,String errorMsg) {
			T.showToast(mContext, errorMsg);
		}
	};
		
	@Override
	public void initView() {
		setTitle("个人信息");
		setRightButtonResources("保存");
		
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.mipmap.load1b1)
				.showImageForEmptyUri(R.mipmap.load1b1)
				.showImageOnLoading(R.mipmap.load1b1)
				.build();
		
		initPhotos();
		
		// A missing value defaults to "1", and a stored "0" is also mapped to "1", so one option
		// is always highlighted; for example "0" becomes "1" and tv_man is marked.
		sex=sp.getString("sex", "1");
		if(sex.equals("0")){
			sex="1";
		}
		changeSex(sex);
		faceImg = sp.getString("faceImg", "");
		
		initInfo();
	}

	@Override
	public void rightClick() {
		super.rightClick();
		
		String nickName = et_nickname.getText().toString();
		
		// Length counts Java chars, so a 16-char nickname is rejected and a 15-char one is saved.
		if(Tools.isNull(nickName)){
			T.showToast(mContext, "请填写姓名~");
		}else if(nickName.length() > 15){
			T.showToast(mContext, "名字最长不能超过15个字符~");
		}else{
			saveInfo();
		}
	}

	private void saveInfo() {
		// The dialog is closed in both the success and failure callbacks.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController gt = new BaseGetDataController(mContext,new OnDataGetListener() {
			
			@Override
			public void onGetDataSucceed(ResponseEntity data) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				
				String jsonStr = data.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
				// "A0000" is the only code treated as success; any other code shows the server's
				// msg and keeps the screen open.
				if (Tools.formatString(map.get("code")).equals("A0000")) {
					showToast("保存成功");
					@SuppressWarnings("unchecked")
					HashMap<String, String> maps=(HashMap<String, String>) map.get("data");
					// The cache is updated from the server's echoed data rather than from the
					// local fields.
					edit.putString("faceImg", maps.get("faceImg"));
					edit.putString("nickName", maps.get("nickName"));
					edit.putString("sex", maps.get("sex"));
					edit.commit();
					finish();
				} else {
					SimpleHUD.showInfoMessage(mContext, Tools.formatString(map.get("msg")));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity data) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				SimpleHUD.showInfoMessage(mContext, "网络不给力");
			}
		});
		// _sign is put last so it is computed from every other field and is not included in its
		// own input.
		LinkedHashMap<String,String> params=new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("nickName", et_nickname.getText().toString());
		params.put("sex",sex);
		params.put("faceImg",faceImg);
		params.put("_sign", Tools.getSign(params));
		gt.getData("https://203.0.113.10/user/update.json", params);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_man:
			sex="1";
			changeSex(sex);
			break;
		case R.id.tv_woman:
			sex="2";
			changeSex(sex);
			break;
		case R.id.ll_avatar:
			// Needs the GalleryFinal.init call in initPhotos, which initView runs before any click
			// can arrive.
			GalleryFinal.openGallerySingle(1001, functionConfig, mOnHanlderResultCallback);			//弹出照片选择框
			break;

		default:
			break;
		}
	}

	/**
	 * 初始化选择照片的配置及参数
	 */
	private void initPhotos() {
		ThemeConfig pThemeConfig = ThemeConfig.DEFAULT;
		FunctionConfig.Builder pFunctionConfigBuilder = new FunctionConfig.Builder();
		pFunctionConfigBuilder.setMutiSelectMaxSize(9);
		pFunctionConfigBuilder.setEnableEdit(true);
		pFunctionConfigBuilder.setEnableCamera(true);
		pFunctionConfigBuilder.setEnablePreview(true);
		// Rotated and cropped results are written over the source file, so the path returned to
		// the callback is the edited image.
		pFunctionConfigBuilder.setRotateReplaceSource(true);
		pFunctionConfigBuilder.setEnableRotate(true);
		pFunctionConfigBuilder.setEnableCrop(true);
		// A square crop fits the round avatar view.
		pFunctionConfigBuilder.setCropSquare(true);
		pFunctionConfigBuilder.setCropReplaceSource(true);
		ImageLoader pImageLoader = new GlideImageLoader();
		PauseOnScrollListener pauseOnScrollListener = new GlidePauseOnScrollListener(false, true);

		functionConfig = pFunctionConfigBuilder.build();

		CoreConfig coreConfig = new CoreConfig.Builder(this, pImageLoader, pThemeConfig)
				.setFunctionConfig(functionConfig)
				.setPauseOnScrollListener(pauseOnScrollListener)
				.setNoAnimcation(true)
				.build();
		// Registers the loader, theme and options globally for every later openGallerySingle call.
		GalleryFinal.init(coreConfig);
	}
	
	/**
	 * 上传头像图片
	 * 
	 * @param path
	 */
	private void uploadAvatar(String path) {
		uc_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController gt = new BaseGetDataController(mContext,new OnDataGetListener() {
			
			@Override
			public void onGetDataSucceed(ResponseEntity data) {
				uc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				
				String jsonStr = data.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(map.get("code")).equals("A0000")) {// 获取参数成功
					// Holds the server's reference to the uploaded image; the next saveInfo sends
					// it as faceImg.
					faceImg = Tools.formatString(map.get("data"));
				} else {
					UserInfoActivity.this.showToast(Tools
							.formatString(map.get("msg")));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity data) {
				uc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				// On failure faceImg keeps its previous value, so a save still sends the old
				// avatar.
				showToast(getResources().getString(R.string.net_work_fail));
			}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		LinkedHashMap<String, File> fileParams = new LinkedHashMap<String, File>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		file=new File(path);
		// The file goes in a separate multipart map and is left out of the _sign input, which
		// covers only the text fields.
		fileParams.put("pictures[]", file);
		params.put("_sign", Tools.getSign(params));
		gt.getData("https://203.0.113.10/multiple/pictures.json", params, fileParams);
	}
	
	/**
	 * 选择性别
	 * @param sex
	 */
	private void changeSex(String sex) {
		// Any value other than "1" or "2" leaves both drawables unchanged.
		if (sex.equals("1")) {
			Tools.modifyTextViewDrawable(mContext, tv_man, R.mipmap.select_sel_1x, 0);
			Tools.modifyTextViewDrawable(mContext, tv_woman, R.mipmap.select_def_1x, 0);
		} else if (sex.equals("2")) {
			Tools.modifyTextViewDrawable(mContext, tv_woman, R.mipmap.select_sel_1x, 0);
			Tools.modifyTextViewDrawable(mContext, tv_man, R.mipmap.select_def_1x, 0);
		}
	}
	
	private void initInfo(){
		// Loads the cached avatar address, showing the add_touxiang_1x placeholder while loading
		// or when there is none.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(sp.getString("faceImg", ""),  riv_avatar,MyApplication.getInstance().getOptions(R.mipmap.add_touxiang_1x));
		// An empty cached nickname leaves the field blank for the user to fill in.
		if(!Tools.isNull(sp.getString("nickName", ""))){
			et_nickname.setText(sp.getString("nickName", ""));
		}
		changeSex(sex);
	}
}
