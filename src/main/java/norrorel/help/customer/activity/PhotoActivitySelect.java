package norrorel.help.customer.activity;

import com.android.pc.ioc.inject.InjectLayer;

import java.util.ArrayList;
import java.util.List;

import norrorel.help.customer.R;

/**
 * Full-screen browser over the "imgs" URLs, opened at index "Id".
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_photo_select)
public class PhotoActivitySelect extends BaseActivity {
	private int index = 0;
	private List<String> imgs = new ArrayList<String>();

	@Override
	public void initView() {
		index = getIntent().getIntExtra("Id", 0);
		imgs = (List<String>) getIntent().getSerializableExtra("imgs");
		setTitle((index + 1) + "/" + imgs.size());
	}
}
