/*
 * Collects the settings for a practice chat (topic, duration in minutes and coins to pay) and
 * sends a match request through the host ChildFragmentActivity. onCreate registers mChatListener
 * with the host and onDetach clears it, so incoming chat messages reach this fragment only while
 * it is attached. startMatch sends a JSON request with ACTION_MATCH and starts the radar image
 * spinning. When the listener gets ACTION_ACCEPT_MATCH it stops the spin, opens a ChatFragment
 * with the merged JSON and records the chat through DBHelper, while ACTION_DECLINE_MATCH only
 * updates the tip text. Arguments may carry a target "mid" and a "course" JSON that supplies the
 * topic and a course id.
 */
package com.telvafen.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.service.ChatService;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.chat.ChatMessageHandler;
import com.solbefen.handler.InitHelper;
import com.main.utils.JsonParseUtils;
import com.main.utils.Utils;

import org.apache.mina.core.session.IoSession;

public class ChatSettingFragment extends Fragment implements View.OnClickListener {

	Button btn_back, btn_start;
	TextView tv_name, tv_shichang, tv_jia, tv_jian, tv_tips, tv_quanbi;
	ImageView img_icon, img_leida;
	SeekBar seekBar_shichang;

	EditText et_huati, et_quanbi;

	private RotateAnimation rotate_animation;

	/**
	 * Parsed from the stored "points" value; it is the upper limit for the coin field.
	 */
	private int total_point = 0;

	private final String key_quanbi = "key_quanbi_lian";
	private final String key_shichang = "key_shichange_lian";

	private JsonObject object_course = null;// 练习时，对应的课堂信息

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must stay paired with the reset in onDetach, so the host never delivers chat
		// messages to a detached fragment.
		super.onCreate(savedInstanceState);
		((ChildFragmentActivity) getActivity()).setChatListener(mChatListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		((ChildFragmentActivity) getActivity()).setChatListener(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.layout_chatsetting, null);

		initView(mView);
		return mView;
	}

	protected void initView(View mView) {
		img_leida = (ImageView) mView.findViewById(R.id.img_leida);

		btn_back = (Button) mView.findViewById(R.id.btn_back);
		btn_start = (Button) mView.findViewById(R.id.btn_start);
		btn_back.setOnClickListener(this);
		btn_start.setOnClickListener(this);
		btn_back.setText(getString(R.string.lianxishezhi));

		img_icon = (ImageView) mView.findViewById(R.id.img_icon);

		tv_name = (TextView) mView.findViewById(R.id.tv_name);
		tv_shichang = (TextView) mView.findViewById(R.id.tv_shichang);

		et_huati = (EditText) mView.findViewById(R.id.et_huati);
		et_quanbi = (EditText) mView.findViewById(R.id.et_quanbi);

		seekBar_shichang = (SeekBar) mView.findViewById(R.id.seek_shichang);
		tv_tips = (TextView) mView.findViewById(R.id.tv_tips);

		tv_jia = (TextView) mView.findViewById(R.id.tv_jia);
		tv_jia.setOnClickListener(this);
		tv_jian = (TextView) mView.findViewById(R.id.tv_jian);
		tv_jian.setOnClickListener(this);
		tv_quanbi = (TextView) mView.findViewById(R.id.tv_quanbi);
		seekBar_shichang
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Integer division turns progress into minutes: progress 25 shows 2.
						// startMatch and the listener divide the same way, so the value sent
						// matches the label.
						tv_shichang.setText("练习时长(" + progress / 10 + "分钟)");
					}
				});

		tv_shichang.setText("练习时长(" + seekBar_shichang.getProgress() / 10
				+ "分钟)");

		// A missing value comes back as "" and is read as 0 points.
		String point = InitHelper.getInstance().get("points");
		if (point.equals("")) {
			point = "0";
		}
		total_point = Integer.parseInt(point);
		tv_quanbi.setText("支付圈币(" + et_quanbi.getText().toString() + "/"
				+ total_point + ")");

		initBundleData();
	}

	public void setValue() {

	}

	/**
	 * 初始化bundle中数据
	 */
	public void initBundleData() {
		// getArguments() is used without a null check, so the fragment must always be given an
		// arguments bundle; a course JSON must hold "title" here and "id" later.
		if (getArguments().containsKey("course")) {
			if (!getArguments().getString("course").equals("")) {
				object_course = new JsonParseUtils(getArguments().getString(
						"course")).getJsonObject();
				et_huati.setText(object_course.get("title").getAsString());
			}
		}
	}

	protected void startMatch() {
		// An empty topic blocks the request; duration and coins are sent as they stand.
		if (et_huati.getText().length() == 0) {
			Toast.makeText(getActivity(), "请填写练习话题", Toast.LENGTH_SHORT).show();
			return;
		}
		JsonObject object = new JsonObject();
		// With no "mid" argument, "to" is an empty string.
		if (getArguments().containsKey("mid")) {
			object.addProperty("to", getArguments().getString("mid"));
		} else {
			object.addProperty("to", "");
		}

		object.addProperty("action", ChatMessageHandler.ACTION_MATCH);
		object.addProperty("from", InitHelper.getInstance().getMid());
		object.addProperty("huati", et_huati.getText().toString());
		object.addProperty("shichang", seekBar_shichang.getProgress() / 10);
		object.addProperty("quanbi", et_quanbi.getText().toString());
		object.addProperty("icon_url", InitHelper.getInstance().getMyIcon());
		object.addProperty("screen_name", InitHelper.getInstance()
				.getScreen_Name());
		object.addProperty("user_gender", InitHelper.getInstance()
				.getMyProfile().get("user_gender").getAsString());
		// Each request gets a new chatid, which the accept message echoes back and which keys the
		// stored chat record.
		object.addProperty("chatid", new Utils().getUUID());
		object.addProperty("mid", InitHelper.getInstance().getMid());
		
		if (object_course!=null) {
			object.addProperty("course_id", object_course.get("id").getAsString());
		}
		
		((ChildFragmentActivity) getActivity()).sendMessage(object.toString());

		// The spin keeps going until stopRotateImageView runs on an accepted match.
		roateImageView(img_leida);
		tv_tips.setText("匹配用户中...");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_start) {
			startMatch();
		} else if (v.getId() == R.id.btn_back) {
			getActivity().onBackPressed();
		} else if (v.getId() == R.id.tv_jia) {
			// An empty field counts as 0. The value steps by 10 and never goes past total_point:
			// with 100 points, 90 becomes 100, then stays.
			int quanbi = et_quanbi.length() == 0 ? 0 : Integer.parseInt(et_quanbi.getText().toString());
			if (quanbi <= total_point - 10) {
				et_quanbi.setText((quanbi + 10) + "");
				tv_quanbi.setText("支付圈币(" + et_quanbi.getText().toString() + "/"
						+ total_point + ")");
			}
		} else if (v.getId() == R.id.tv_jian) {
			int quanbi = et_quanbi.length() == 0 ? 0 : Integer.parseInt(et_quanbi.getText().toString());
			// Steps down by 10 only while the value is above zero, and stops at zero.
			if (quanbi > 0) {
				et_quanbi.setText(Math.max(quanbi - 10, 0) + "");
				tv_quanbi.setText("支付圈币(" + et_quanbi.getText().toString() + "/"
						+ total_point + ")");
			}
		}
	}

	protected void daojishi() {

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
			}
		}, 10 * 1000);

	}

	/**
	 * Spins around the view's centre at a steady rate, one turn every 3 seconds, with no end.
	 */
	private void roateImageView(ImageView imageview) {
		rotate_animation = new RotateAnimation(0, 360,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotate_animation.setRepeatCount(Animation.INFINITE);
		rotate_animation.setDuration(3000);
		rotate_animation.setInterpolator(new LinearInterpolator());
		imageview.startAnimation(rotate_animation);
	}

	private void stopRotateImageView(ImageView imageview) {
		// Cancels only an animation that was started, so calling this before any match is
		// harmless.
		if (rotate_animation != null) {
			rotate_animation.cancel();
		}
	}

	ChatService.ChatListener mChatListener = new ChatService.ChatListener() {

		@Override
		public void stateChange(IoSession session, String message, int state) {
			// Every incoming message is parsed; one without an "action" field is ignored.
			JsonParseUtils parseUtils = new JsonParseUtils(message);
			JsonObject object = parseUtils.getJsonObject();
			if (object.has("action")) {
				if (object.get("action").getAsInt() == ChatMessageHandler.ACTION_ACCEPT_MATCH) {// 匹配用户成功，进入聊天界面
					ChatFragment fragment = new ChatFragment();
					object.addProperty("chatid", object.get("chatid")
							.getAsString());
					// The local settings are merged into the peer's message, so ChatFragment
					// receives all of it as one JSON string under "user".
					object.addProperty("huati", et_huati.getText().toString());
					object.addProperty("shichang", seekBar_shichang
							.getProgress() / 10);
					object.addProperty("quanbi", et_quanbi.getText().toString());
					
					if (object_course!=null) {
						object.addProperty("course_id", object_course.get("id").getAsString());
					}
					
					stopRotateImageView(img_leida);
					Bundle bundle = new Bundle();
					bundle.putString("user", object.toString());
					fragment.setArguments(bundle);								
					((ChildFragmentActivity) getActivity())
							.addFragmentBackstack(fragment, "chatfragemtnt ");
					// Stores the chat under its chatid with the peer's "from" id, the full JSON
					// and the current time.
					DBHelper helper = new DBHelper(getActivity());
					helper.InsertDuilian(object.get("chatid").getAsString(),
							object.get("from").getAsString(),
							object.toString(), System.currentTimeMillis());
				} else if (object.get("action").getAsInt() == ChatMessageHandler.ACTION_DECLINE_MATCH) {// 现在没有用户，作死寻找中
					tv_tips.setText("作死寻找中...");
				}
			}

		}
	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}

	};
}
