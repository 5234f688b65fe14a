/*
 * Shows picked photos in a grid, with one extra add cell after them while fewer than eight are
 * held. getCount counts the add cell, isShowAddItem finds its position, and getView draws either
 * the add icon or the photo loaded from its local path. Taps on the add cell and on a photo's
 * delete icon go to the two listeners given to the constructor, the delete one with the cell
 * position.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import norrorel.help.customer.R;

public class FilterImageGridAdapter extends BaseAdapter {
    private Context context;
    private List<PhotoInfo> files = new ArrayList<PhotoInfo>();
    private onAddPicClickListener mOnAddPicClickListener;
    private onDelClickListener mOnDelClickListener;
	private DisplayImageOptions options; // DisplayImageOption是用于设置图片显示的类

    public FilterImageGridAdapter(Context context,List<PhotoInfo> files,
   		 onAddPicClickListener onAddPicClickListener,onDelClickListener onDelClickListener) {
        this.context = context;
        this.files = files;
        this.mOnAddPicClickListener = onAddPicClickListener;
        this.mOnDelClickListener = onDelClickListener;
        	// The same placeholder image stands for loading, failed decoding and an empty URI.
        	options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.mipmap.load1b1) // 设置图片加载/解码过程中错误时候显示的图片
				.showImageForEmptyUri(R.mipmap.load1b1) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnLoading(R.mipmap.load1b1) // 设置图片在下载期间显示的图片
				.build();// 创建配置过得DisplayImageOption对象
    }

    private boolean isShowAddItem(int position) {
        // Both branches yield files.size(), so the add cell is the position just past the last
        // photo, e.g. position 3 with three photos.
        int size = files.size() == 0 ? 0 : files.size();
        return position == size;
    }

    @Override
    public int getCount() {
        // With 0 to 7 photos one add cell is counted, so 3 photos give 4 cells; at 8 or more only
        // photos show and isShowAddItem never matches.
        return files.size() < 8 ? files.size() + 1 : files.size();
    }

    public void setFiles(List<PhotoInfo> files) {
        this.files = files;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each call inflates a fresh cell, so no state carries over
        // from an earlier position.
        View view = LayoutInflater.from(context).inflate(R.layout.gv_filter_image, null);
        ImageView fiv = (ImageView) view.findViewById(R.id.fiv);
        ImageView iv_del = (ImageView) view.findViewById(R.id.iv_del);
        if (isShowAddItem(position)) {//如果是显示是+的位置
        	fiv.setImageResource(R.mipmap.add_zhaopian_1x);
        	fiv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mOnAddPicClickListener.onAddPicClick();
				}
			});
        	iv_del.setVisibility(View.INVISIBLE);
        } else {
        	PhotoInfo photoInfo= files.get(position);
			// The "file://" prefix gives Universal Image Loader a file-scheme URI for the absolute
			// local path.
			ImageLoader.getInstance().displayImage("file://" + photoInfo.getPhotoPath(), fiv, options);
        }
        // Photo cells report their position to the delete listener; the add cell gets the listener
        // too, but its icon was made invisible above.
        iv_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mOnDelClickListener.onDelClick(position);
			}
		});
        return view;
    }
    
    public interface onAddPicClickListener{
    	public void onAddPicClick();
    }
    
    public interface onDelClickListener{
    	public void onDelClick(int position);
    }
}
