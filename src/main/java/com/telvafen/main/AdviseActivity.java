/*
 * Sends user feedback together with a contact email. Both the header next button and the OK button
 * call postAdvise, which checks the two fields and posts them through MyHandler. handMsg then
 * closes the screen when the reply carries code "200" and shows a toast otherwise.
 */
package com.telvafen.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.example.mmode.Task;
import com.google.gson.JsonParser;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.Urls;

import java.util.HashMap;

/**
 * 提交建议
 *
 */
public class AdviseActivity extends BaseActivity implements InterfaceHandler, View.OnClickListener {
    Button btn_back, btn_ok;
    Context context;
    InitHelper initHelper;
    EditText et_content, et_email;
    ImageButton ibtn_next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advise);
        context = this;
        initHelper = InitHelper.getInstance(getApplicationContext());
        initView();
    }

    protected void initView() {
        et_content = (EditText) findViewById(R.id.et_content);
        et_email = (EditText) findViewById(R.id.et_email);
        // 返回键
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        // The header back button doubles as the screen title.
        btn_back.setText(getApplicationContext().getString(R.string.tijiaojianyi));
        // 下一项
        ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
        ibtn_next.setImageResource(R.drawable.ic_action_accept);
        ibtn_next.setOnClickListener(this);

        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_ok.setVisibility(View.VISIBLE);
        btn_ok.setText(getString(R.string.tijiao));
    }

    protected void postAdvise() {
        // Both fields must be non-empty; otherwise nothing is sent and a toast asks the user to
        // complete the form.
        if (et_content.getText().length() > 0 && et_email.getText().length() > 0) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The mid sent is the email text, then "|", then initHelper.get(InitHelper.MID).
            params.put("mid", et_email.getText().toString() + "|" + initHelper.get(InitHelper.MID));
            params.put("content", et_content.getText().toString());
            Task weiBoTask = new Task(this, Urls.postAdvertise(), params, Task.TYPE_POST_DATA_PARAMS,
                    ((MyApplication) getApplication()).getDialog(context));
            MyHandler.putTask(weiBoTask);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.wanshanziliao), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handMsg(Object... objs) {
        String result = objs[0].toString();
        // Success needs a JSON object with a "code" member whose string value is "200"; a JSON
        // array, a missing code or any other value counts as failure and shows the toast.
        if (new JsonParser().parse(result).isJsonObject()
                && new JsonParser().parse(result).getAsJsonObject().has("code")
                && new JsonParser().parse(result).getAsJsonObject().get("code").getAsString().equals("200")) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "post failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The OK case falls through to the next-button case, so either button submits.
            case R.id.btn_ok:// 提交
            case R.id.ibtn_next:
                postAdvise();
                break;
            case R.id.btn_back:// 返回键
                finish();
                break;
        }
    }
}
