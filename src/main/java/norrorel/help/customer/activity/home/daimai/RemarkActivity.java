/*
 * Edits an order remark: it prefills the text box from the "remark" extra and, on the confirm
 * button, returns the text as a "remark" result extra.
 */
package norrorel.help.customer.activity.home.daimai;

import android.content.Intent;
import android.widget.EditText;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_remark, parent = R.id.rl_body_main)
public class RemarkActivity extends BaseActivity2{
    @InjectView
    EditText edit_text;
    private String remark = "";

    @Override
    public void initView() {
        setTitle("填写备注");
        setRightButtonResources("确定");
        remark = getIntent().getStringExtra("remark");
        if (!Tools.isNull(remark)) {
            edit_text.setText(remark);
        }
    }
    /**
     * Empty text finishes without setResult, so the caller gets no remark extra; otherwise the
     * text goes back with RESULT_OK.
     */
    @Override
    public void rightClick() {
        super.rightClick();
        String text = edit_text.getText().toString();
        if (Tools.isNull(text)) {
            finish();
        } else {
            setResult(RESULT_OK, new Intent().putExtra("remark", text));
            finish();
        }
    }

}
