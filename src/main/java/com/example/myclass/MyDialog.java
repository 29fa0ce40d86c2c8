/*
 * Shared singleton that builds and shows app dialogs: progress and loading boxes, item lists, a
 * two-button choice, a login prompt and a practice invitation. Every builder goes through show,
 * which records the dialog in one field. So dismissDialog closes only the most recently shown
 * dialog, and an earlier one stays open if another is shown on top. The invitation buttons send a
 * reply through the host activity's ChatService. Accepting also stores the match through DBHelper
 * and opens ChatFragment.
 */
package com.example.myclass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.example.service.ChatService;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.solbefen.chat.ChatMessageHandler;
import com.solbefen.handler.InitHelper;
import com.telvafen.fragments.ChatFragment;
import com.telvafen.fragments.UserRegistrationLoginFragment;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.HomePage;
import com.telvafen.main.LoginFragmentActivity;
import com.telvafen.main.R;

import java.util.List;

/**
 * 全局对话框: 进度框、列表框、确认框、注册提示和对练邀请; dismissDialog关闭最近显示的一个
 */
public class MyDialog {
	/**
	 * Created on the first getInstance and kept from then on, together with the last dialog it
	 * holds.
	 */
	private static MyDialog instance;
	/**
	 * Last dialog passed to show; it is replaced, not stacked, so older dialogs lose their handle
	 * here.
	 */
	private Dialog dialog;

	public static MyDialog getInstance() {
		if (instance == null) {
			instance = new MyDialog();
		}
		return instance;
	}

	/** 列表项/按钮的回调, 新旧两种写法各覆盖一个 */
	public interface MyDialogCallback {
		/**
		 * Both methods are called for list clicks, so an implementer may override either one; the
		 * button dialogs call only onItemClick.
		 */
		default void onItemClick(int position, Object data) {
		}

		default void onListDialogItemClick(int position, Object data) {
		}
	}

	/**
	 * Records d before showing it so a later dismissDialog targets it, and returns it for further
	 * setup such as window sizing.
	 */
	private Dialog show(Dialog d) {
		dialog = d;
		d.show();
		return d;
	}

	public void dismissDialog() {
		// The isShowing check makes repeated calls, or calls after the user closed the dialog, do
		// nothing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public Dialog getDialog(Context c) {
		return getDialog(c, "正在加载...");
	}

	public Dialog getDialog(Context c, int messageResId) {
		// Resolves the string resource against c before delegating.
		return getDialog(c, c.getString(messageResId));
	}

	public Dialog getDialog(Context c, String message) {
		ProgressDialog d = new ProgressDialog(c);
		d.setMessage(message);
		// Outside touches do not close it; the back key still can, since cancelable keeps its
		// default.
		d.setCanceledOnTouchOutside(false);
		return show(d);
	}

	/** 不带文字的加载框 */
	public Dialog getSimpleDialog(Context c) {
		Dialog d = new Dialog(c, R.style.style_black_dialog);
		d.setContentView(R.layout.dialog_loading);
		d.setCanceledOnTouchOutside(false);
		return show(d);
	}

	/** 列表框: 点第i项先关闭再回调(i, data) */
	public Dialog getListDialog(Context c, List<String> items, String title, final MyDialogCallback cb, final Object data) {
		// items is copied into an array, so later list changes do not reach the open dialog; a
		// null items list throws here, and a null cb throws on click.
		return show(new AlertDialog.Builder(c).setTitle(title)
				.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Dismisses first, so a callback that shows another dialog through this
						// class replaces the dialog field after this one is already closed.
						d.dismiss();
						cb.onItemClick(which, data);
						cb.onListDialogItemClick(which, data);
					}
				}).create());
	}

	/** 同getListDialog, 高度固定为屏幕的一半(选项多时可滚动) */
	public Dialog getListDialogDefineHeight(Context c, List<String> items, String title, MyDialogCallback cb, Object data) {
		Dialog d = getListDialog(c, items, title, cb, data);
		// Sizing runs after show, which getListDialog already called; for example a 1080x1920
		// screen gives a 960x960 window.
		d.getWindow().setLayout(c.getResources().getDisplayMetrics().widthPixels * 8 / 9,
				c.getResources().getDisplayMetrics().heightPixels / 2);
		return d;
	}

	/** 两个按钮: 确定回调位置1, 取消回调位置0 */
	public Dialog getOptionalDialog(Context c, String title, String okText, String cancelText, String message, final MyDialogCallback cb) {
		return show(new AlertDialog.Builder(c).setTitle(title).setMessage(message)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The positive button reports 1 and the negative button 0, both with null
						// data; AlertDialog closes itself after either.
						cb.onItemClick(1, null);
					}
				}).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						cb.onItemClick(0, null);
					}
				}).create());
	}

	/** 未登录时的提示, "去登录"打开注册/登录页 */
	public Dialog getRegistrationDialog(final Context c) {
		// The negative button has no listener and only closes the dialog.
		return show(new AlertDialog.Builder(c).setTitle("还没有登录").setMessage("注册或登录后才能使用这个功能")
				.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						Intent intent = new Intent(c, LoginFragmentActivity.class);
						// The target fragment is named by the "classname" extra.
						intent.putExtra("classname", UserRegistrationLoginFragment.class.getName());
						c.startActivity(intent);
					}
				}).setNegativeButton("取消", null).create());
	}

	/**
	 * 收到发给自己的对练邀请(action 17). 接受: 回发action 19, 记下duilian, 像ChatSettingFragment收到19时那样打开ChatFragment;
	 * 拒绝: 回发action 20
	 */
	public Dialog getPracticeMatchDialog(final Context c, final JsonObject match) {
		// Missing or null fields show as empty text through str, so a partial invitation still
		// displays.
		String message = str(match, "screen_name") + " 邀请你练习口语\n话题: " + str(match, "huati") + "\n时长: " + str(match, "shichang") + "分钟";
		// Not cancelable, so the back key cannot close it; the user must accept or decline, and
		// either choice sends a reply.
		return show(new AlertDialog.Builder(c).setTitle("对练邀请").setMessage(message).setCancelable(false)
				.setPositiveButton("接受", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The reply is sent before the local record and the screen change; if no
						// ChatService is found, the send is skipped and the chat still opens.
						sendChat(c, answer(match, ChatMessageHandler.ACTION_ACCEPT_MATCH));
						// Records the invitation by its chatid and sender, with the raw JSON and
						// the current time in milliseconds.
						new DBHelper(c).InsertDuilian(str(match, "chatid"), str(match, "from"), match.toString(), System.currentTimeMillis());
						Intent intent = new Intent(c, ChildFragmentActivity.class);
						intent.putExtra("classname", ChatFragment.class.getName());
						// The chat screen gets the invitation unchanged as the "user" extra, still
						// with the inviter as from.
						intent.putExtra("user", match.toString());
						c.startActivity(intent);
					}
				}).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						sendChat(c, answer(match, ChatMessageHandler.ACTION_DECLINE_MATCH));
					}
				}).create());
	}

	/** 给邀请方的回复: 保留chatid/话题等, from/to对调, 附上自己的资料 */
	private String answer(JsonObject match, int action) {
		InitHelper me = InitHelper.getInstance();
		// Works on a deep copy, so match keeps the inviter as from; the accept handler reads match
		// again after replying.
		JsonObject object = match.deepCopy();
		object.addProperty("action", action);
		// Reverses direction: an invitation from A to me becomes a reply from me to A. Action and
		// the sender's profile fields are replaced, and every other key is kept.
		object.addProperty("to", str(match, "from"));
		object.addProperty("from", me.getMid());
		object.addProperty("mid", me.getMid());
		object.addProperty("screen_name", me.getScreen_Name());
		object.addProperty("icon_url", me.getMyIcon());
		object.addProperty("user_gender", me.getMyGender());
		return object.toString();
	}

	/** 通过宿主(HomePage或ChildFragmentActivity)绑定的ChatService发送 */
	private void sendChat(Context c, String msg) {
		// Only these two host types provide a ChatService here; any other Context, or a host whose
		// service is null, drops the message.
		ChatService service = c instanceof HomePage ? ((HomePage) c).getChatService()
				: c instanceof ChildFragmentActivity ? ((ChildFragmentActivity) c).getChatService() : null;
		if (service != null) {
			service.send(msg);
		}
	}

	private static String str(JsonObject o, String key) {
		// Returns empty text for missing keys and JSON null; an object value would throw from
		// getAsString.
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}
}
