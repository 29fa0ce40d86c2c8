/*
 * Shows a simple screen whose title-bar back button carries the wodexiaowo label and closes the
 * activity; the next button is hidden.
 */
package com.telvafen.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.solbefen.handler.InitHelper;

//我的小窝
public class MeActivity extends Activity implements View.OnClickListener{
	
	Button btn_back;
	ImageButton ibtn_next;
	View layout_title;
	InitHelper initHelper;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_me);
		initHelper = InitHelper.getInstance(getApplicationContext());
		initView();
		
	}
	
	protected void initView(){
		ibtn_next = (ImageButton) findViewById(R.id.ibtn_next);
		btn_back = (Button) findViewById(R.id.btn_back);
		
		// The next button is hidden and never gets a listener, so btn_back is the only control
		// handled in onClick.
		ibtn_next.setVisibility(View.GONE);
		btn_back.setText(getString(R.string.wodexiaowo));
		
		btn_back.setOnClickListener(this);

		
		
	}
	
	@Override
	public void onClick(View v){
		int id = v.getId();
		switch(id){		
		case R.id.btn_back:
			finish();
			break;			
		}
		
	}
	
}
