/*
 * Lets the user publish a question with a title and a description. initView wires the back and
 * next buttons and inserts the description layout. The next button builds a Question and posts it
 * through MyHandler, and handMsg receives the server reply. On code "200", toQuestion hands that
 * same Question back to the caller as the activity result and closes the screen.
 */
package com.telvafen.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.example.mmode.Question;
import com.example.mmode.Task;
import com.solbefen.base.BaseActivity;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.Urls;
import com.main.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddQuestion extends BaseActivity implements View.OnClickListener, InterfaceHandler {
    Button          btn_back;
    ImageButton     ibtn_next;
    Context         context;
    EditText        et_add, et_title;
    Question        question;
    MyApplication   application;
    LinearLayout    layout_holder;
    View            layout_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        application = (MyApplication) getApplication();
        setContentView(R.layout.layout_publish);
        initView();
    }

    protected void initView() {
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
        ibtn_next.setOnClickListener(this);
        et_title = (EditText) findViewById(R.id.et_name);
        et_add = (EditText) findViewById(R.id.et_content);
        layout_title = findViewById(R.id.layout_title);
        btn_back.setText(context.getString(R.string.fabuwenti));

        layout_holder = (LinearLayout) findViewById(R.id.layout_desc);
        View view_desc = LayoutInflater.from(context).inflate(R.layout.layout_description, null);
        layout_holder.addView(view_desc);
    }

    // 发布问题
    protected void addQuestion() {
        // The Question gets a fresh UUID, the current user's mid, the current time in milliseconds
        // as a string, the body text and the title text, with the other fields left empty. It is
        // kept in the field so that toQuestion can return it.
        question = new Question(new Utils().getUUID(), InitHelper.getInstance(context).getMid(),
                String.valueOf(System.currentTimeMillis()), et_add.getText().toString(), "", et_title.getText()
                        .toString(), "", "");

        Task addTask = new Task(this, Urls.postQuestion(), question, Task.TYPE_POST_SEARIABLE_OBJ,
                application.getDialog(context));
        MyHandler.putTask(addTask);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.ibtn_next:
                addQuestion();
                break;
        }
    }

    /**
     * Puts the posted Question in the result intent under "question" with RESULT_OK, for a caller
     * that started this screen for a result.
     */
    void toQuestion() {
        Intent intent = new Intent(context, QuestionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("question", question);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void handMsg(Object... objs) {
        // A null reply is ignored; a reply that is not valid JSON, or whose code is not "200",
        // leaves the screen open for another try.
        if (objs[0] == null)
            return;
        try {
            JSONObject object = new JSONObject(objs[0].toString());
            if (object.getString("code").equals("200"))
                toQuestion();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
