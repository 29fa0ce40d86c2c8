/*
 * Shows one post with its comment list and lets the user reply by text or recorded voice, set the
 * youyong mark on the post, like single comments, and run the menu actions shoucangPosts,
 * sharePosts and jubaoPosts. onCreate reads the post id and title from the arguments; onCreateView
 * binds the views in findView, then queues the post-detail request and the comment-page request on
 * MyHandler. The detail reply reaches handMsg, which builds postDetail and fills the header
 * through setValue, while comments go into mList and notifyDataChange rebuilds layout_comments row
 * by row from the adapter. Each outgoing comment first appears locally with a status of 1
 * (sending) in the adapter; the server reply then removes that status or changes it to 2 (failed).
 */
package com.telvafen.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mmode.Comment;
import com.example.mmode.HttpResultSet;
import com.example.mmode.PointType;
import com.example.mmode.Posts;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.myclass.TouchImageView;
import com.example.myclass.VoiceMessageHandler;
import com.example.myclass.VoiceMessagStatus;
import com.example.push_adapter.CommentsAdapter;
import com.example.push_listener.OnTouchListenerAlpha;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.CacheManager;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.LoadingMoreHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PointHandler;
import com.solbefen.handler.ShareHandler;
import com.solbefen.handler.VoiceMessageMakerHandler;
import com.main.utils.ImageDownloadTask;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonParseUtils;
import com.main.utils.RecordUtil;
import com.main.utils.Urls;
import com.main.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 贴子详情页
 */
public class PostDetailFragment extends Fragment implements View.OnClickListener,
InterfaceHandler {

	/** 评论适配器 */
	CommentsAdapter adapter;
	/** 赞贴 */
	CheckBox chk_awesome;

	/** 上下文 */
	Context context;
	/** 对话框 */
	Dialog dialog;
	/** 全屏显示贴子图片对话框 */
	Dialog dialog_poster;
	/** 输入框 */
	EditText et_text;

	/**
	 * Reply bar. It is hidden while a voice reply is recorded and shown again when the recorder
	 * reports cancel or send.
	 */
	View view_huifu;

	/** 返回 */
	Button ibtn_back;
	/** 更多操作 */
	ImageButton ibtn_next;

	ImageView img;
	/** 贴子配图 */
	ImageView img_content;
	/** 语音播放图案 */
	ImageView img_player;
	/** 头像 */
	ImageView img_screenname;
	/**
	 * Microphone button; a tap goes through addVoice to start recording.
	 */
	ImageView img_voice;
	/** loading */
	ProgressBar pbar;

	/** 语音录制中 */
	ProgressBar pbar_record;

	/**
	 * Stays null until handMsg gets a detail reply that has an "id". setValue, sendComments, the
	 * youyong handlers and postAwesome all read it.
	 */
	Posts postDetail;

	/**
	 * Post id from the "postid" argument, used to build the detail URL and the load-more comment
	 * URLs.
	 */
	String qid;

	/** ScrollView */
	ScrollView mScrollView;

	/** 转发分享 */
	ShareHandler shareHandler;

	/** 提示语 */
	TextView tv_tishi;

	/** 贴子详情的页面标题 */
	String title;

	/** 内容 */
	TextView tv_content;
	/** 圈子名称 */
	TextView tv_quanziname;
	/** 发回复 */
	TextView tv_send;
	/** 昵称 */
	TextView tv_screenname;
	/**
	 * Header that shows the reply count taken from the post's "comments" field.
	 */
	TextView tv_comments;
	/**
	 * The post's own voice bubble. Its tag holds the voice URL that onClick passes to playVoice.
	 */
	TextView tv_voice;
	/** 贴子标题 */
	TextView tv_name;
	/**
	 * The tv_vedio tag holds the link that playVedio opens; tv_youyong is the label recoloured
	 * with the youyong state.
	 */
	TextView tv_vedio, tv_youyong;

	/** 字体 */
	Typeface mTypeface;

	/** listview */
	ListView listview_comments;

	/** 评论列表 */
	LinearLayout layout_comments;

	/**
	 * Supplies the current user's mid. An empty mid is treated as not signed in, and the code
	 * opens the registration dialog instead of sending.
	 */
	InitHelper initHelper;

	/** 头像 */
	View layout_screenname;
	/** 语音、有用 */
	View layout_voice, layout_youyong;
	/** webview */
	WebView web_content;

	/** 用于存放评论的list */
	List<Comment> mList = new ArrayList<Comment>();
	/**
	 * Adds points only after the server returns code 200 for a youyong mark, a reply or a comment
	 * like.
	 */
	PointHandler mPointHandler;

	boolean hasRemoveCache = false;

	/**
	 * Set to true when the header was filled from the "content" argument or from the cache before
	 * any network reply.
	 */
	boolean hasSeeBefor = false;

	/** 录音工具类 */
	RecordUtil mRecordUtil;

	/**
	 * Plays the post's own voice and reports its progress through voiceMessageListener.
	 */
	VoiceMessageHandler mVoiceMessageHandler;

	VoiceMessageHandler.VoiceMessageListener voiceMessageListener = new VoiceMessageHandler.VoiceMessageListener() {

		@Override
		public void voiceMessageStatusChange(int position, int status) {
			// LOADING replaces the player icon with the spinner, PLAYING brings the icon back and
			// starts its animation, and PLAYING_COMPLETED stops the animation. The position
			// argument is ignored because only one post voice exists here.
			if (status == VoiceMessagStatus.LOADING) {
				pbar.setVisibility(View.VISIBLE);
				img_player.setVisibility(View.GONE);
			}
			if (status == VoiceMessagStatus.PLAYING) {
				pbar.setVisibility(View.GONE);
				img_player.setVisibility(View.VISIBLE);
				mVoiceMessageHandler.playAnimation(img_player);
			}
			if (status == VoiceMessagStatus.PLAYING_COMPLETED) {
				pbar.setVisibility(View.GONE);
				img_player.setVisibility(View.VISIBLE);
				mVoiceMessageHandler.stopAnimation();
			}
		}
	};

	/**
	 * Records voice replies inside view_record and reports cancel or send through
	 * voiceMessageMakerListener.
	 */
	VoiceMessageMakerHandler voiceMessageMakerHandler;

	/** 点击事件的响应 */
	CommentsAdapter.CommentAdapterClickListener mAdapterClickListener = new CommentsAdapter.CommentAdapterClickListener() {

		@Override
		public void click(View view, Comment comment) {
			// Routes taps from comment rows by view id. The avatar opens the author's profile, the
			// reply icon picks a reply target, the retry control resends a failed comment, the
			// checkbox likes the comment and the image opens full screen.
			if (view.getId() == R.id.img) {
				String mid = comment.getJsonObject().get("mid").getAsString();
				String screen_name = comment.getJsonObject().get("screen_name")
						.getAsString();
				toUserProfile(mid, screen_name);
			} else if (view.getId() == R.id.img_huifu) {
				// The chosen comment is kept as et_text's tag. onClick, the record listener and
				// stopRec read that tag to add at_name and at_mid to the next reply; sendComments
				// clears it again.
				et_text.setHint(getString(R.string.at)
						+ comment.getJsonObject().get("screen_name")
						.getAsString());
				et_text.setTag(comment);
			} else if (view.getId() == R.id.tv_voice) {
				// A voice tap in a row only hides the post's own loading spinner here.
				pbar.setVisibility(View.GONE);
			} else if (view.getId() == R.id.tv_chongfa) {
				chongfaMessage(comment);
			} else if (view.getId() == R.id.chk_awesome) {
				// The comment id is turned into a string because updateCommentData matches ids by
				// string comparison.
				postAwesome(comment.getMid(), comment.getId() + "", view);
			} else if (view.getId() == R.id.img_content) {
				// The image view's tag carries the path that showBigPoster looks up in the disk
				// cache.
				showBigPoster(view.getTag().toString());
			}
		}
	};

	VoiceMessageMakerHandler.VoiceMessageMakerListener voiceMessageMakerListener = new VoiceMessageMakerHandler.VoiceMessageMakerListener() {

		@Override
		public void StateChanged(int state, Object obj) {
			// Cancel only restores the reply bar. Send adds the post author's mid and any reply
			// target to the recorder's result and sends it as a comment.
			if (state == VoiceMessageMakerHandler.CANCEL_RECORD)
				voiceMessageMakerHandler.showLayout(view_huifu);
			else if (state == VoiceMessageMakerHandler.SEND_RECORD) {
				// The recorder's result must be a JsonObject. sendComments copies its "voice" and
				// "voice_duration" into the request when they are present.
				JsonObject object = (JsonObject) obj;
				object.addProperty("postmid", postDetail.getMid());
				if (et_text.getTag() != null) {
					Comment comment = (Comment) et_text.getTag();
					String at_name = comment.getJsonObject().get("screen_name")
							.getAsString();
					String at_mid = comment.getMid();
					object.addProperty("at_name", at_name);
					object.addProperty("at_mid", at_mid);
				}
				sendComments(object);

				// The reply bar comes back right after the comment is queued, without waiting for
				// the server.
				voiceMessageMakerHandler.showLayout(view_huifu);
			}
		}
	};

	/** 加载更多评论 */
	LoadingMoreHandler mLoadingMoreHandler;

	LoadingMoreHandler.LoadingMoreListener loadingMoreListener = new LoadingMoreHandler.LoadingMoreListener() {

		@Override
		public void loadingComplete(JsonArray data) {
			// Pages hold 20 comments. A page whose size is a non-zero multiple of 20 keeps the
			// load-more footer visible; a short or empty page hides it. For example, 20 rows show
			// the footer, 13 hide it and 0 hide it.
			if (data.size() == 0)
				view_loadingmore.setVisibility(View.GONE);
			else if (data.size() % 20 == 0) {
				view_loadingmore.setVisibility(View.VISIBLE);
			} else {
				view_loadingmore.setVisibility(View.GONE);
			}
			// New rows are appended, so earlier pages stay in mList.
			for (int i = 0; i < data.size(); i++) {
				Comment comment = new Comment(data.get(i).getAsJsonObject());
				mList.add(comment);
			}
			notifyDataChange();
		}
	};

	/**
	 * One inflated footer. It is attached to the ListView as a footer and is also appended to
	 * layout_comments when the row count is a multiple of 20.
	 */
	View view_loadingmore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are required: "postid" and "title" are read without a null check.
		super.onCreate(savedInstanceState);
		// Typeface applied to the youyong count in setValue.
		mTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/verdana.ttf");
		initHelper = InitHelper.getInstance(getActivity());
		context = getActivity();
		mPointHandler = new PointHandler(context);
		qid = getArguments().getString("postid");
		title = getArguments().getString("title");
		// One RecordUtil instance is shared by the adapter, the voice player and the recorder.
		mRecordUtil = new RecordUtil(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Order matters. findView must create the adapter before addCommentsTask, because
		// addCommentsTask computes the page number from adapter.getCount().
		View view = inflater.inflate(R.layout.layout_postdetail, null);
		findView(view);
		addPostDetailTask();
		addCommentsTask();

		return view;
	}

	/**
	 * Resends a comment already in the list from its stored extras. Status 1 is set and drawn
	 * before the request; the server reply either removes the status (code 200) or sets 2 and
	 * shows a toast.
	 */
	protected void chongfaMessage(Comment comment) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Only voice and image fields are copied out one by one. Everything else, text included,
		// reaches the server only inside "extras".
		params.put("mid", InitHelper.getInstance(getActivity()).getMid());
		params.put("postid", getArguments().getString("postid"));
		/** 判断是否是语音 */
		if (comment.getExtraObject().has("voice")) {
			params.put("voice", comment.getExtraObject().get("voice")
					.getAsString());
			params.put("voice_duration",
					comment.getExtraObject().get("voice_duration").getAsLong());
		}
		/** 判断是否是图片 */
		if (comment.getExtraObject().has("image")) {
			params.put("image", comment.getExtraObject().get("image")
					.getAsString());
		}
		params.put("extras",comment.getExtraObject().toString());
		// 1: 发送中
		adapter.putInt(comment.getId(), 1);
		notifyDataChange();

		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... msgContent) {
				HttpResultSet resultSet = new HttpResultSet(msgContent[0]
						.toString());
				int id = comment.getId();
				// Only the code string "200" counts as success; any other code marks the row
				// failed.
				if (resultSet.getCode().equals("200")) {
					adapter.removeInt(id);
				} else {
					// 2: 发送失败
					adapter.putInt(id, 2);
					// After the fragment is detached the toast is skipped, but the status is still
					// updated and redrawn.
					if (getActivity() != null)
						Toast.makeText(getActivity(), "消息发送失败, 请重新发送!",
								Toast.LENGTH_SHORT).show();
				}
				notifyDataChange();
			}
		}, Urls.postComments(), params, Task.TYPE_MULTIPART_DATA_PARAMS,
				null);
		MyHandler.putTask(task);
	}

	/**
	 * Binds every view and listener, builds the adapter over mList and sets up the load-more
	 * footer and both voice handlers. It must run before anything that touches the adapter,
	 * layout_comments or the voice handlers.
	 */
	protected void findView(View view) {

		tv_youyong = (TextView) view.findViewById(R.id.tv_youyong);
		chk_awesome = (CheckBox) view.findViewById(R.id.chk_awesome);
		chk_awesome.setOnClickListener(this);
		// The checkbox starts unchecked; setValue sets the real state once the post arrives.
		chk_awesome.setChecked(false);

		mScrollView = (ScrollView) view.findViewById(R.id.scrollview);
		tv_tishi = (TextView) view.findViewById(R.id.tv_tishi);
		pbar_record = (ProgressBar) view.findViewById(R.id.pbar_huifu);
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_screenname = (TextView) view.findViewById(R.id.tv_screenname);
		tv_quanziname = (TextView) view.findViewById(R.id.tv_quanziname);
		tv_quanziname.setOnClickListener(this);
		ibtn_back = (Button) view.findViewById(R.id.btn_back);
		ibtn_back.setText(title);
		ibtn_back.setOnClickListener(this);
		ibtn_next = (ImageButton) view.findViewById(R.id.ibtn_next);
		ibtn_next.setImageResource(R.drawable.ic_more);
		ibtn_next.setOnClickListener(this);
		ibtn_next.setVisibility(View.VISIBLE);
		tv_content = (TextView) view.findViewById(R.id.tv_content);
		img_content = (ImageView) view.findViewById(R.id.img_content);
		img_voice = (ImageView) view.findViewById(R.id.img_voice);
		img_voice.setOnClickListener(this);
		ibtn_back.setText(title);
		listview_comments = (ListView) view.findViewById(R.id.list_comments);
		tv_voice = (TextView) view.findViewById(R.id.tv_voice);
		tv_voice.setOnClickListener(this);
		img_player = (ImageView) view.findViewById(R.id.img_player);
		pbar = (ProgressBar) view.findViewById(R.id.pbar);
		tv_send = (TextView) view.findViewById(R.id.tv_send);
		tv_send.setOnClickListener(this);
		tv_comments = (TextView) view.findViewById(R.id.tv_comments);
		et_text = (EditText) view.findViewById(R.id.et_text);

		// notifyDataChange pairs adapter row i with mList.get(i), so the adapter's count and mList
		// are expected to stay the same length.
		adapter = new CommentsAdapter(getActivity(), mList, mRecordUtil);

		adapter.addCommentClickListener(mAdapterClickListener);

		view_loadingmore = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_loadmore, null);

		mLoadingMoreHandler = new LoadingMoreHandler(view_loadingmore,
				getActivity(), loadingMoreListener);
		listview_comments.addFooterView(view_loadingmore);
		view_loadingmore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The next page is count/20+1. With 20 comments it asks for page 2 and with 40 for
				// page 3; 25 rows, for example after local sends, still ask for page 2.
				mLoadingMoreHandler.loading(Urls.getComments(qid, (adapter
						.getCount() / 20 + 1)
						+ "", initHelper.getMid()));
			}
		});

		layout_comments = (LinearLayout) view
				.findViewById(R.id.layout_comments);
		// Rebuilds the rows in the same way as notifyDataChange whenever the adapter reports a
		// change of its own.
		adapter.addDataChangeListener(new CommentsAdapter.DatachangeListener() {
			@Override
			public void dataChanged() {
				layout_comments.removeAllViews();
				for (int i = 0; i < adapter.getCount(); i++) {
					// Every row is a fresh view from getView with no recycled view and is stacked
					// directly into layout_comments. The row's tag holds its Comment.
					View view = adapter.getView(i, null, null);
					view.setTag(mList.get(i));
					layout_comments.addView(view, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				// The footer is appended only when the count is a positive multiple of 20, so an
				// empty list shows no footer.
				if (adapter.getCount() > 0 && adapter.getCount() % 20 == 0) {
					layout_comments.addView(view_loadingmore);
				}
			}

		});

		layout_screenname = view.findViewById(R.id.layout_screenname);
		layout_screenname.setOnClickListener(this);
		img_screenname = (ImageView) view.findViewById(R.id.img_screen_name);
		tv_vedio = (TextView) view.findViewById(R.id.tv_vedio);

		layout_voice = view.findViewById(R.id.layout_voice);
		layout_youyong = view.findViewById(R.id.layout_youyong);
		view_huifu = view.findViewById(R.id.view_huifu);
		// Adds alpha touch feedback to the youyong area.
		layout_youyong.setOnTouchListener(new OnTouchListenerAlpha());
		layout_youyong.setOnClickListener(this);
		// The recorder draws its UI inside view_record and reports back through
		// voiceMessageMakerListener.
		voiceMessageMakerHandler = new VoiceMessageMakerHandler(getActivity(),
				view.findViewById(R.id.view_record), voiceMessageMakerListener,
				mRecordUtil);
		mVoiceMessageHandler = new VoiceMessageHandler(getActivity(),
				voiceMessageListener, mRecordUtil);
	}

	/** 获取帖子详情的异步任务 */
	protected void addPostDetailTask() {
		// Uses up to three sources. A "content" argument is rendered at once and no request is
		// sent. Otherwise a cached reply is rendered first and a network request is still queued,
		// whose reply goes to this fragment's handMsg.
		if (getArguments().containsKey("content")) {
			handMsg(getArguments().getString("content"), "getquestiondetail",
					"");
			hasSeeBefor = true;
		} else {
			String url = Urls.getPostDetail(qid, initHelper.getMid());
			CacheManager cacheManager = CacheManager.getInstance(context);
			String cache = cacheManager.get(url);
			// An empty string from the cache is treated as a cache miss.
			if (!cache.equals("")) {
				handMsg(cacheManager.get(url), "getquestiondetail", "");
				hasSeeBefor = true;
			}
			// The blocking dialog is passed only on a cache miss; when cached data is already on
			// screen, the refresh runs without it.
			Task task = new Task(this, Urls.getPostDetail(
					getArguments().getString("postid"),
					initHelper.getMid()), "getquestiondetail", Task.TYPE_GET_STRING_CACHE,
					cache.equals("") ? MyDialog.getInstance().getDialog(context)
							: null);
			MyHandler.putTask(task);

		}
	}

	/**
	 * Marks the post youyong optimistically. The count shows awesomes+1 and the pressed style
	 * right after the request is queued. For example, 7 is shown as 8 at once and goes back to 7
	 * with the plain style if the server answers with anything but 200.
	 */
	protected void addYouyongTaskForPost() {
		if (postDetail != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("mid", InitHelper.getInstance(getActivity()).getMid());
			params.put("postid", getArguments().getString("postid"));
			params.put("postmid", postDetail.getMid());
			params.put("at_name", postDetail.getJsonObject().get("screen_name")
					.getAsString());
			MyHandler.putTask(new Task(new InterfaceHandler() {

				@Override
				public void handMsg(Object... msgContent) {
					HttpResultSet mHttpResultSet = new HttpResultSet(
							msgContent[0].toString());
					// On failure the text goes back to the post's stored count, not to the shown
					// value minus one.
					if (!mHttpResultSet.getCode().equals("200")) {
						if (getActivity() == null)
							return;
						Toast.makeText(getActivity(), "添加有用失败,请重试!",
								Toast.LENGTH_SHORT).show();
						chk_awesome.setText(postDetail.getJsonObject()
								.get("awesomes").getAsInt()
								+ "");
						layout_youyong
						.setBackgroundResource(R.drawable.shape_round_lanse);
						tv_youyong.setTextColor(getResources().getColor(
								R.color.qianhei));
						chk_awesome.setTextColor(getResources().getColor(
								R.color.white));
						chk_awesome.setChecked(false);
					} else {
						// 每日任务加积分
						mPointHandler.addPoint(PointType.CLICK_YOUYONG);
					}
				}
			}, Urls.postYouyong(), params, Task.TYPE_POST_DATA_PARAMS, null));
			chk_awesome.setText(postDetail.getJsonObject().get("awesomes")
					.getAsInt()
					+ 1 + "");
			chk_awesome.setChecked(true);
			layout_youyong
			.setBackgroundResource(R.drawable.shape_round_presscolor);
			chk_awesome.setTextColor(getResources().getColor(R.color.qianhei));
			tv_youyong.setTextColor(getResources().getColor(R.color.qianhei));
		}
	}

	/** 获取评论列表 */
	protected void addCommentsTask() {
		// The page number is count/20+1, so with an empty adapter this fetches page 1.
		final String urlString = Urls.getComments(getArguments()
				.getString("postid"), (adapter.getCount() / 20 + 1) + "",
				initHelper.getMid());
		// On first load the cached page 1 is drawn before the network reply arrives.
		if (adapter.getCount() == 0) {
			if (!CacheManager.getInstance(getActivity()).get(urlString)
					.equals("")) {
				String cacheString = CacheManager.getInstance(getActivity())
						.get(urlString);
				// A lenient reader accepts cached text that strict JSON parsing would reject.
				JsonReader reader = new JsonReader(new StringReader(cacheString));
				reader.setLenient(true);
				JsonElement element = new JsonParser().parse(reader);
				if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
					JsonArray array = element.getAsJsonArray();
					for (int i = 0; i < array.size(); i++) {
						mList.add(new Comment(array.get(i).getAsJsonObject()));
					}
				}
				notifyDataChange();
			}

		}

		Task task = new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... msgContent) {
				// A reply that arrives after detach is dropped, because handleCommentList needs
				// the activity for the cache.
				if (getActivity() != null)
					handleCommentList(msgContent[0].toString(), urlString);
			}
		}, urlString, null, Task.TYPE_GET_STRING_NOCACHE, null);

		MyHandler.putTask(task);
	}

	/**
	 * Replaces mList only when the reply is a non-empty JSON array, and caches only that case. An
	 * empty or non-array reply keeps the rows shown from the cache, and the view is refreshed
	 * either way.
	 */
	protected void handleCommentList(String result, String url) {
		JsonElement element = new JsonParser().parse(result);
		if (element.isJsonArray() && element.getAsJsonArray().size() > 0) {
			mList.clear();
			JsonArray array = element.getAsJsonArray();
			for (int i = 0; i < array.size(); i++) {
				mList.add(new Comment(array.get(i).getAsJsonObject()));
			}
			CacheManager.getInstance(getActivity()).putStringCache(url, result);
		}
		notifyDataChange();
	}

	protected void setValue() {
		// Does nothing until postDetail exists or after the fragment is detached. The keys "name",
		// "screen_name", "comments", "icon_url", "awesomes" and "myawesome" must be present,
		// because Gson's get returns null for a missing key.
		if (postDetail != null) {
			if (getActivity() == null) {
				return;
			}
			layout_youyong.setVisibility(View.VISIBLE);

			tv_name.setText(postDetail.getTitle());

			// An empty body hides the text view. Otherwise the body is rendered as HTML.
			if (postDetail.getText().equals(""))
				tv_content.setVisibility(View.GONE);
			else {
				tv_content.setVisibility(View.VISIBLE);
				String text_content_string = postDetail.getText();
				tv_content.setText(Html.fromHtml(text_content_string));
			}

			String quanzi_name = "来自：" + postDetail.getJsonObject().get("name")
					.getAsString();
			String screenname = postDetail.getJsonObject().get("screen_name")
					.getAsString();
			tv_screenname.setText(screenname);
			tv_quanziname.setText(quanzi_name);
			// Image and voice URLs default to empty, and empty means the post has none.
			String image_url = "";
			if (postDetail.getExtraJsonObject().has("image"))
				image_url = postDetail.getExtraJsonObject().get("image")
						.getAsString();
			String voice_url = "";
			if (postDetail.getExtraJsonObject().has("voice"))
				voice_url = postDetail.getExtraJsonObject().get("voice")
						.getAsString();

			// The click listener is set only when an image exists. The view becomes visible only
			// once MyImageLoadingListener finishes loading.
			if (!image_url.equals("")) {
				img_content.setOnClickListener(this);
				showImageByAsyncTask(image_url);
			} else
				img_content.setVisibility(View.GONE);

			if (!voice_url.equals("")) {
				layout_voice.setVisibility(View.VISIBLE);
				// Duration arrives in milliseconds and is cut down to whole seconds. 4500 becomes
				// 4 and shows as 4', and anything under 1000 becomes 0 and shows as 1'.
				int length = (int) (postDetail.getExtraJsonObject()
						.get("voice_duration").getAsInt() / 1000);
				tv_voice.setTag(postDetail.getExtraJsonObject()
						.get("voice").getAsString());
				tv_voice.setText(length == 0 ? "1'" : length + "\'");
				mVoiceMessageHandler.setVoiceTextLength(tv_voice, length, 15);
				tv_voice.setTag(voice_url);
			} else
				layout_voice.setVisibility(View.GONE);

			// Shows the reply count the server reports, not the number of rows loaded.
			tv_comments
			.setText(getString(R.string.tiezihuifu)
					+ "("
					+ postDetail.getJsonObject().get("comments")
					.getAsInt() + ")");
			((ChildFragmentActivity) getActivity()).loadRoundImage(postDetail
					.getJsonObject().get("icon_url").getAsString(),
					img_screenname);
			img_screenname.setVisibility(View.VISIBLE);

			// The video link appears only when the extras carry "vedio"; otherwise tv_vedio keeps
			// its layout visibility.
			if (postDetail.getExtraJsonObject().has("vedio")) {
				tv_vedio.setVisibility(View.VISIBLE);
				tv_vedio.setTag(postDetail.getExtraJsonObject().get("vedio")
						.getAsString());
				tv_vedio.setOnClickListener(this);
			}

			int awesomes = postDetail.getJsonObject().get("awesomes")
					.getAsInt();
			int myawesome = postDetail.getJsonObject().get("myawesome")
					.getAsInt();
			chk_awesome.setTypeface(mTypeface);
			// A positive myawesome means the current user already set the youyong mark, so the
			// pressed style is shown. Otherwise only the checkbox state and text colour are reset.
			if (myawesome > 0) {
				chk_awesome.setChecked(true);
				chk_awesome.setTextColor(getResources().getColor(R.color.qianhei));
				layout_youyong
				.setBackgroundResource(R.drawable.shape_round_presscolor);
				tv_youyong.setTextColor(getResources().getColor(R.color.qianhei));
			} else {
				chk_awesome.setChecked(false);
				chk_awesome.setTextColor(getResources().getColor(R.color.white));
			}
			chk_awesome.setText(awesomes + "");

		}
	}

	/**
	 * Notifies the adapter, then rebuilds every row of layout_comments from scratch, with the
	 * footer rule of count being a positive multiple of 20.
	 */
	protected void notifyDataChange() {
		adapter.notifyDataSetChanged();
		layout_comments.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = adapter.getView(i, null, null);
			view.setTag(mList.get(i));
			layout_comments.addView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		if (adapter.getCount() > 0 && adapter.getCount() % 20 == 0) {
			layout_comments.addView(view_loadingmore);
		}
	}

	/**
	 * The new placeholder is the last element of mList, so pos is count-1. The scroll is posted so
	 * that it runs after the current layout pass and reaches the real bottom.
	 */
	protected void addNewCommentView() {
		adapter.notifyDataSetChanged();
		int pos = adapter.getCount() - 1;
		View view = adapter.getView(pos, null, null);
		view.setTag(mList.get(pos));
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	protected void playVoice(String url) {
		// Stops any comment voice first, so that only one voice plays at a time. The spinner stays
		// until the listener reports PLAYING.
		adapter.stopPlay();
		pbar.setVisibility(View.VISIBLE);
		img_player.setVisibility(View.GONE);
		mVoiceMessageHandler.loadingVoice(url, 0);
	}

	protected void showBigPoster(Object smallImagePath) {
		// A null path returns. Otherwise the file is looked up in the image loader's disk cache
		// and shown in a full-screen dialog that closes on tap.
		if (smallImagePath == null)
			return;
		File file = ImageLoader.getInstance().getDiscCache()
				.get(smallImagePath.toString());
		dialog_poster = new Dialog(context, R.style.style_black_dialog);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_showbigimage, null);
		dialog_poster.setContentView(view);
		WindowManager.LayoutParams lp = dialog_poster.getWindow()
				.getAttributes();
		// Width and height are set to MATCH_PARENT on the window attributes and applied with
		// setAttributes just before show.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;

		TouchImageView touchImageView = (TouchImageView) view
				.findViewById(R.id.img_showbigimage);
		touchImageView.setImageURI(Uri.fromFile(file));
		touchImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_poster.dismiss();
			}
		});
		dialog_poster.getWindow().setAttributes(lp);
		dialog_poster.show();
	}

	/** 发送评论的异步任务 */
	protected void sendComments(final JsonObject object) {
		// Without a mid it only opens the registration dialog, and the input is kept.
		if (initHelper.getMid().equals("")) {
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("mid", InitHelper.getInstance(getActivity()).getMid());
			params.put("postid", getArguments().getString("postid"));
			/** 判断是否是语音 */
			if (object.has("voice")) {
				params.put("voice", object.get("voice").getAsString());
				params.put("voice_duration",
						object.get("voice_duration").getAsLong());
			}
			/** 判断是否是图片 */
			if (object.has("image")) {
				params.put("image", object.get("image").getAsString());
			}
			params.put("extras", object.toString());
			/** 设置评论的@对象的相关信息 */
			params.put("postmid", postDetail.getMid());
			params.put("at_name", postDetail.getJsonObject().get("screen_name")
					.getAsString());
			params.put("postid", getArguments().getString("postid"));

			// Builds a local placeholder comment with the user's own name, icon and zero likes, so
			// that the reply appears before the server answers.
			JsonObject object_temp = new JsonObject();
			object_temp.addProperty("mid", InitHelper.getInstance(
					getActivity()).getMid());
			object_temp.addProperty("createtime", System.currentTimeMillis());
			object_temp.add("extras", object);
			object_temp.addProperty("postid", getArguments().getString(
					"postid"));
			object_temp.addProperty("screen_name", InitHelper.getInstance()
					.getScreen_Name());
			object_temp.addProperty("icon_url", InitHelper.getInstance()
					.getMyIcon());
			// The placeholder id is params.hashCode(). The same number keys the adapter's
			// sending/failed status so that the response can find the row again.
			object_temp.addProperty("id", params.hashCode());
			object_temp.addProperty("status", 0);
			object_temp.addProperty("byme", 0);
			object_temp.addProperty("awesomes", 0);

			// Hides the soft keyboard before the new row is scrolled into view.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// 隐藏软键盘
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			Comment comment = new Comment(object_temp);
			mList.add(comment);
			// 1: 发送中
			adapter.putInt(params.hashCode(), 1);
			addNewCommentView();
			// The input text, the reply target tag and the hint are cleared once the placeholder
			// is added.
			et_text.setText("");
			et_text.setTag(null);
			et_text.setHint("");

			Task task = new Task(new InterfaceHandler() {

				@Override
				public void handMsg(Object... msgContent) {
					HttpResultSet resultSet = new HttpResultSet(msgContent[0]
							.toString());
					// The row id is read from the second callback argument, not from the captured
					// hash.
					int id = Integer.parseInt(msgContent[1].toString());
					if (resultSet.getCode().equals("200")) {
						// Points depend on the reply type. With at_mid, text earns REPLY_AT_TEXT
						// and voice REPLY_AT_VOICE; without it, REPLY_TEXT or REPLY_VOICE. Text is
						// checked first.
						if (object.has("at_mid")) {// 加积分
							if (object.has("text"))
								mPointHandler
								.addPoint(PointType.REPLY_AT_TEXT);
							else if (object.has("voice"))
								mPointHandler
								.addPoint(PointType.REPLY_AT_VOICE);
						} else {
							if (object.has("text"))
								mPointHandler.addPoint(PointType.REPLY_TEXT);
							else if (object.has("voice"))
								mPointHandler.addPoint(PointType.REPLY_VOICE);
						}
						adapter.removeInt(id);
					} else {
						// 2: 发送失败
						adapter.putInt(id, 2);
						if (getActivity() != null)
							Toast.makeText(getActivity(), "消息发送失败, 请重新发送!",
									Toast.LENGTH_SHORT).show();
					}
					notifyDataChange();
				}
			}, Urls.postComments(), params,
			Task.TYPE_MULTIPART_DATA_PARAMS, null);
			MyHandler.putTask(task);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_showbigimage) {// 关闭大图显示图片
			dialog_poster.dismiss();
		} else if (v.getId() == R.id.img_content) {
			showBigPoster(v.getTag());
		} else if (v.getId() == R.id.btn_back) {
			getActivity().onBackPressed();
		} else if (v.getId() == R.id.tv_send) {// 发送按钮
			// Blank text after trimming, or a post that has not loaded, ignores the send tap.
			if (et_text.getText().toString().trim().equals("")
					|| postDetail == null)
				return;
			JsonObject object = new JsonObject();
			object.addProperty("text", et_text.getText().toString());
			// A reply target chosen earlier from a comment row adds at_name and at_mid to the
			// outgoing JSON.
			if (et_text.getTag() != null) {
				Comment comment = (Comment) et_text.getTag();
				String at_name = comment.getJsonObject().get("screen_name")
						.getAsString();
				String at_mid = comment.getMid();
				object.addProperty("at_name", at_name);
				object.addProperty("at_mid", at_mid);
			}
			sendComments(object);

		} else if (v.getId() == R.id.img_voice) {
			addVoice();
		} else if (v.getId() == R.id.tv_voice) {// 播放语音
			if (v.getTag() != null)
				playVoice(v.getTag().toString());
		} else if (v.getId() == R.id.ibtn_next) {
			showMoreOptions();
		} else if (v.getId() == R.id.layout_screenname) {
			// The author and quanzi taps read postDetail directly.
			toUserProfile(postDetail.getMid(), postDetail.getJsonObject()
					.get("screen_name").getAsString());
		} else if (v.getId() == R.id.tv_quanziname) {
			toQuanziDetail(postDetail.getQuanid() + "");
		} else if (v.getId() == R.id.tv_vedio) {
			playVedio(v.getTag().toString());
		} else if (v.getId() == R.id.layout_youyong) {
			// The youyong area needs a signed-in user. Without a mid it logs and opens the
			// registration dialog.
			if (initHelper.getMid().equals("")) {
				InfoPrinter.printLog("mid is empty");
				MyDialog.getInstance().getRegistrationDialog(getActivity());
			} else {
				// The mark works one way only. An unchecked box sends the request; a checked one
				// only reapplies the pressed style and sends nothing.
				if (!chk_awesome.isChecked()) {
					addYouyongTaskForPost();
				} else {
					chk_awesome.setChecked(true);
					layout_youyong
					.setBackgroundResource(R.drawable.shape_round_presscolor);
					chk_awesome.setTextColor(getResources().getColor(
							R.color.qianhei));
					tv_youyong.setTextColor(getResources().getColor(
							R.color.qianhei));
					InfoPrinter.printLog("checked is true");
				}
			}
		}
	}

	/** 到圈子详情页 */
	protected void toQuanziDetail(String quanid) {
		Bundle bundle = new Bundle();
		// The "classname" entry and the back-stack tag both use the target fragment's class name
		// when it is pushed on ChildFragmentActivity.
		bundle.putString("classname", QuanziDetailFragment.class.getName());
		bundle.putString("quanid", quanid);
		QuanziDetailFragment quanziDetailFragment = new QuanziDetailFragment();
		quanziDetailFragment.setArguments(bundle);
		((ChildFragmentActivity) getActivity()).addFragmentBackstack(
				quanziDetailFragment, QuanziDetailFragment.class.getName());
	}

	/** 跳转到用户的信息页面 */
	protected void toUserProfile(String mid, String screen_name) {
		Bundle bundle = new Bundle();
		// Opens the profile of the given mid; screen_name is passed along in the arguments.
		bundle.putString("mid", mid);
		bundle.putString("classname", ShowProfileFragment.class.getName());
		bundle.putString("screen_name", screen_name);
		ShowProfileFragment showProfileFragment = new ShowProfileFragment();
		showProfileFragment.setArguments(bundle);
		((ChildFragmentActivity) getActivity()).addFragmentBackstack(
				showProfileFragment, ShowProfileFragment.class.getName());
	}

	/** 分享贴子 */
	protected void sharePosts() {
		// Shares only the post's body text as plain text through the system chooser flow for
		// ACTION_SEND.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getText());
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	/** 打开视频链接 */
	protected void playVedio(String url) {
		Intent intent = new Intent();
		// Hands the video link to whichever app handles ACTION_VIEW for that URI.
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}

	/** 赞评论 */
	protected void postAwesome(final String mid, final String commentid,
			View view) {
		// The checkbox tag holds the comment's current like count. The count is raised by one and
		// the box is disabled at once to block repeat taps; a reply other than 200 restores the
		// count, re-enables the box and sets byme back to 0. For example, tag 3 shows 4 and goes
		// back to 3, while tag 0 shows 1 and goes back to empty text.
		final CheckBox chk = (CheckBox) view;
		final int awesomes = Integer.parseInt(chk.getTag().toString());
		if (initHelper.getMid().equals("")) {
			MyDialog.getInstance().getRegistrationDialog(getActivity());
		} else {
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			// "mid" is the comment author's mid and "creator" is the current user. The extras
			// carry the post id, post title and the user's screen name.
			hashMap.put("mid", mid);
			hashMap.put("creator", initHelper.getMid());
			hashMap.put("type", "3");
			hashMap.put("rela_id", commentid);
			JsonObject object = new JsonObject();
			object.addProperty("postid", postDetail.getId());
			object.addProperty("postname", postDetail.getTitle());
			object.addProperty("screen_name", initHelper.getScreen_Name());
			hashMap.put("extras", object.toString());
			MyHandler.putTask(new Task(new InterfaceHandler() {

				@Override
				public void handMsg(Object... msgContent) {
					HttpResultSet httpResultSet = new HttpResultSet(
							msgContent[0].toString());
					if (!httpResultSet.getCode().equals("200")) {
						if (awesomes == 0)
							chk.setText("");
						else
							chk.setText(awesomes + "");
						chk.setChecked(false);
						chk.setTag(awesomes);
						chk.setEnabled(true);
						updateCommentData(commentid, awesomes, 0);
					} else {
						// 增加积分
						mPointHandler.addPoint(PointType.AWESOME_TO);
					}
				}
			}, Urls.postAwesome(), hashMap, Task.TYPE_POST_DATA_PARAMS, null));
			chk.setText(awesomes + 1 + "");
			chk.setTag(awesomes + 1);
			chk.setEnabled(false);
			updateCommentData(commentid, awesomes + 1, 1);
		}
	}

	/** 更新评论的本地数据 */
	protected void updateCommentData(String commentid, int awesomes, int byme) {
		// Finds the first comment whose id string matches and writes awesomes and byme into its
		// JSON. The rows are not redrawn here.
		for (int i = 0; i < mList.size(); i++) {
			Comment comment = mList.get(i);
			if ((comment.getId() + "").equals(commentid)) {
				JsonObject object = comment.getJsonObject();
				object.addProperty("awesomes", awesomes);
				object.addProperty("byme", byme);
				break;
			}
		}
	}

	/** 收藏贴子 */
	protected void shoucangPosts() {
		// Shows a blocking dialog while the request runs. Only a 200 reply shows a toast; failures
		// stay silent.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("mid", InitHelper.getInstance(getActivity()).getMid());
		params.put("postid", getArguments().getString("postid"));
		MyHandler.putTask(new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... msgContent) {
				HttpResultSet mHttpResultSet = new HttpResultSet(
						msgContent[0].toString());
				if (mHttpResultSet.getCode().equals("200")) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "收藏成功", Toast.LENGTH_SHORT)
						.show();
				}
			}
		}, Urls.postShoucangPosts(), params, Task.TYPE_POST_DATA_PARAMS,
		MyDialog.getInstance().getDialog(getActivity())));
	}

	/** 举报贴子 */
	protected void jubaoPosts() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The "extras" JSON names the table "posts" and the post id.
		JsonObject object = new JsonObject();
		object.addProperty("table", "posts");
		object.addProperty("id", getArguments().getString("postid"));
		params.put("mid", InitHelper.getInstance(getActivity()).getMid());
		params.put("extras", object.toString());

		MyHandler.putTask(new Task(new InterfaceHandler() {

			@Override
			public void handMsg(Object... msgContent) {
				HttpResultSet mHttpResultSet = new HttpResultSet(
						msgContent[0].toString());
				if (mHttpResultSet.getCode().equals("200")) {
					if (getActivity() != null)
						Toast.makeText(getActivity(), "提交成功!", Toast.LENGTH_SHORT)
						.show();
				}
			}
		}, Urls.postJubao(), params, Task.TYPE_POST_DATA_PARAMS,
		MyDialog.getInstance().getDialog(getActivity())));
	}

	protected void showMoreOptions() {
		// Menu positions are mapped by index: 0 runs shoucangPosts, 1 sharePosts and 2 jubaoPosts,
		// so the order of R.array.menu_post must match.
		String strings[] = getResources().getStringArray(R.array.menu_post);
		List<String> list_menu = new ArrayList<String>();
		for (int i = 0; i < strings.length; i++) {
			list_menu.add(strings[i]);
		}
		MyDialog.getInstance().getListDialog(getActivity(), list_menu,
				"选择操作项", new MyDialog.MyDialogCallback() {

			@Override
			public void onItemClick(int position, Object object) {
				if (position == 2)
					jubaoPosts();
				else if (position == 0)
					shoucangPosts();
				else if (position == 1)
					sharePosts();
			}
		}, null);
	}

	protected void stopRec() {
		// Restores the reply bar and shows a dialog whose width is 90% of the screen, for example
		// 972 px on a 1080 px wide display.
		dialog = new Dialog(context, R.style.style_record_dialog);

		tv_tishi.setVisibility(View.GONE);
		et_text.setVisibility(View.VISIBLE);
		img_voice.setVisibility(View.VISIBLE);
		pbar_record.setVisibility(View.GONE);
		tv_send.setVisibility(View.VISIBLE);

		LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.dialog_stoprecord, null);
		EditText et_keyword = (EditText) linearLayout
				.findViewById(R.id.et_keywords);
		et_keyword.setVisibility(View.GONE);
		ProgressBar bar = (ProgressBar) linearLayout
				.findViewById(R.id.pbar_play);
		Button btn_redo = (Button) linearLayout.findViewById(R.id.btn_redo);
		Button btn_random = (Button) linearLayout.findViewById(R.id.btn_send);

		btn_random.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The send button posts a comment holding only postmid and any reply target.
				JsonObject object = new JsonObject();
				object.addProperty("postmid", postDetail.getMid());
				if (et_text.getTag() != null) {
					Comment comment = (Comment) et_text.getTag();
					String at_name = comment.getJsonObject().get("screen_name")
							.getAsString();
					String at_mid = comment.getMid();
					object.addProperty("at_name", at_name);
					object.addProperty("at_mid", at_mid);
				}
				sendComments(object);
				dialog.dismiss();
			}
		});

		btn_redo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File file = new File("");
				if (file.exists()) {
					file.delete();
				}
				dialog.dismiss();
			}
		});

		dialog.setContentView(linearLayout);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = width * 9 / 10;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	protected void addVoice() {
		// Requires a signed-in user and a loaded post. It then hides the reply bar and starts
		// recording, and voiceMessageMakerListener brings the bar back.
		if (initHelper.getMid().equals("")) {
			MyDialog.getInstance().getRegistrationDialog(getActivity());
			return;
		}
		if (postDetail == null) {
			return;
		}
		voiceMessageMakerHandler.hiddenLayout(view_huifu);
		voiceMessageMakerHandler.startRecord();
	}

	@Override
	public void handMsg(Object... msgContent) {
		// Called with the detail reply from the "content" argument, the cache and the network.
		// Only a result with an "id" replaces postDetail, so an error reply leaves the header
		// already shown in place.
		String result = msgContent[0].toString();
		JsonObject object = new JsonParseUtils(result).getJsonObject();
		if (object.has("id")) {
			postDetail = new Posts(object);
			setValue();
		}
	}

	@SuppressWarnings("deprecation")
	protected void showImageByAsyncTask(String urlString) {
		((ChildFragmentActivity) getActivity()).loadImage(urlString,
				img_content, new MyImageLoadingListener());
	}

	/** 通过加载图片得到的filepath显示图片 */
	@SuppressWarnings("deprecation")
	protected void setImageByFilepath(String imagepath) {

		// Reads only the file's bounds, then sizes the view to the screen width minus 20dp,
		// keeping the aspect ratio. For example, a 1080 px screen at density 3 gives 1020 px, and
		// an 800x600 image then gets a height of 765.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagepath, options);
		int width = options.outWidth, height = options.outHeight;
		int screenwidth = Utils.getScreenWidth(context)
				- new Utils().dip2px(20, getActivity());
		int width_show, height_show;
		width_show = screenwidth;
		height_show = screenwidth * height / width;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width_show, height_show);
		// The 10dp margins on each side make up the 20dp taken from the width.
		layoutParams.leftMargin = new Utils().dip2px(10, getActivity());
		layoutParams.rightMargin = new Utils().dip2px(10, getActivity());
		img_content.setLayoutParams(layoutParams);
		img_content.setImageURI(Uri.fromFile(new File(imagepath)));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Stops both the post voice and any comment voice when the fragment leaves its activity.
		mVoiceMessageHandler.stopPlay();
		adapter.stopPlay();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/** 图片异步加载 */
	private class MyImageLoadingListener implements ImageLoadingListener {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			InfoPrinter.printLog("imageLoadingFailed:"
					+ failReason.getCause());
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageUri, options);
			// Sizes from the loaded bitmap itself. A zero width or height returns before the
			// division.
			int width = loadedImage.getWidth(), height = loadedImage
					.getHeight();
			if (width == 0 || height == 0)
				return;
			int imageWidth = Utils.getScreenWidth(context)
					- new Utils(context).dip2px(20);
			// Height keeps the aspect ratio. On a 720 px screen at density 2 the width is 680, and
			// a 400x300 bitmap gets a height of 510.
			int imageHeight = imageWidth * height / width;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					imageWidth, imageHeight);
			lp.leftMargin = new Utils(context).dip2px(10);
			lp.rightMargin = new Utils(context).dip2px(10);
			img_content.setLayoutParams(lp);
			img_content.setImageBitmap(loadedImage);
			// The image URI is kept as the tag so that a tap can find the cached file in
			// showBigPoster.
			img_content.setTag(imageUri);
			img_content.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

	}

	/** 回调函数，处理图片下载完成之后的显示 */
	ImageDownloadTask.onPostExcuteCallback callback = new ImageDownloadTask.onPostExcuteCallback() {

		@Override
		public void complete(String imagepath) {
			// An empty path means no file was produced, and only a non-empty path is shown.
			if (!imagepath.equals("")) {
				setImageByFilepath(imagepath);
			}
		}
	};
}
