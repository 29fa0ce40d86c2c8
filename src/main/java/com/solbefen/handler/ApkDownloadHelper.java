/*
 * Checks a server's version JSON against the installed version name, offers an update dialog,
 * downloads the APK into the external download folder and opens the system installer. Network work
 * runs on plain threads that report back through mHandler by message code, so toasts, dialogs,
 * notifications and the installer launch happen on the handler's thread. A single notification
 * with id 1 is created by init() and then replaced for progress, failure and completion, so init()
 * must run before any LOADING or ERROR message arrives. The context must be an Activity for the
 * installer to be launched.
 */
package com.solbefen.handler;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.example.myclass.ConfirmDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvafen.main.MainActivity;
import com.telvafen.main.R;
import com.main.utils.InfoPrinter;
import com.main.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class ApkDownloadHelper implements ConfirmDialog.ConfirmDialogListener {
	private Context context;
	/**
	 * Request code passed to startActivityForResult when the installer is launched, so the
	 * Activity can match its result.
	 */
	public static final int request_install_apk = 122;
	private static final int DONE = 200;
	private static final int LOADING = 1;//下载
	private static final int ERROR = 0;//下载 错误
	private String filename = "kyq.apk";
	NotificationCompat.Builder builder;
	private File DOWNLOAD_PATH;// 下载路径
	Notification mNotification;
	private ConfirmDialog confirmDialog;
	private NotificationManager updateNotificationManager = null;// 通知管理器
	private Intent updateIntent = null;// 启动通知的intent
	private PendingIntent updatePendingIntent = null;// 启动通知的pendingIntent
	private File outputFile = null;
	private String lastestVersion;
	private static final int CHECK_VERSION_FINISHED = 2;//检測版本
	/**
	 * Receives messages from the download and version-check threads: LOADING carries the percent
	 * as an Integer in obj, and CHECK_VERSION_FINISHED carries the response body.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DONE:
				downloadFinishedInstall();
			break;
			case ERROR:
				error();
				break;
			case LOADING:
				loading(Integer.parseInt(msg.obj.toString()));
			break;
			case CHECK_VERSION_FINISHED:
				checkVersion(msg.obj.toString());
				
			break;
			default:
				break;
			}
		};
	};
	public ApkDownloadHelper(Context context) {
		this.context= context;
		// Folder under external storage, created here if absent; the APK is written there under
		// filename.
		DOWNLOAD_PATH = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/download");
		if (DOWNLOAD_PATH != null) {
			if (!DOWNLOAD_PATH.exists()) {
				DOWNLOAD_PATH.mkdirs();
			}
		}
	}
	/**
	 * Must be set before startDownloadApk or installApk, which both build the file path from it.
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	/**
	 * Parses the update JSON. When its version differs from the installed version name, it builds
	 * a dialog whose positive button starts the download. A parse error or a missing msg or url
	 * key ends the method silently.
	 */
	public void checkUpdate(String string) {
		try {
			JSONObject object = new JSONObject(string);
			if (object.has("version")) {
				String versionName = object.getString("version");
				if (!versionName.equals(Utils.getAppVersionName(context))) {
					String msg = object.getString("msg");
					final String url = object.getString("url");
					confirmDialog = new ConfirmDialog(context, "版本更新", msg,
							context.getString(R.string.yes), context.getString(R.string.no),
									new ConfirmDialog.ConfirmDialogListener() {
										
										@Override
										public void positiveEvent() {
											startDownloadApk(url);
										}
										
										@Override
										public void negativeEvent() {
										}
									});
					//检測時間間隔
						String t = InitHelper.getInstance().get(InitHelper.UPDATE_DIALOG_TIMESTAMP);
					// An empty timestamp means the dialog was never shown, so it is shown now and
					// the current time in milliseconds is recorded.
					if (t.equals("")) {
						confirmDialog.show();
						InitHelper.getInstance().put(InitHelper.UPDATE_DIALOG_TIMESTAMP, System.currentTimeMillis()+"");
					}else {
						Date date = new Date(Long.valueOf(t));
						Date now = new Date(System.currentTimeMillis());
							int days = Utils.daysOfTwo(date, now);
							// Otherwise the dialog is shown again only when Utils.daysOfTwo
							// returns a negative day count for the stored time and now; the
							// timestamp is then refreshed.
							if (days<0) {
								
							confirmDialog.show();
							InitHelper.getInstance().put(InitHelper.UPDATE_DIALOG_TIMESTAMP, System.currentTimeMillis()+"");
							}
					}
				}
			}
			
		} catch (Exception e) {
		}
	}
	              
	/**
	 * Must run before download() posts progress, because it creates the builder and manager that
	 * loading() and error() reuse. Tapping the notification opens MainActivity.
	 */
	void init(){
		updateNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		updateIntent = new Intent(context, MainActivity.class);
		updatePendingIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);
		// 设置通知的事件消息
		
		//创建
		builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.icon_push)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
		.setTicker("正在下载中"+0+"%")
		.setContentIntent(updatePendingIntent)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText("正在下载中"+0+"%")
		.setAutoCancel(true);
		mNotification =  builder.getNotification();
		updateNotificationManager.notify(1, mNotification);
	
	}
	/**
	 * Runs on the handler's thread with the body fetched by startCheckVersion. A response that is
	 * not a JSON object counts as a network failure and only shows a toast.
	 */
	void checkVersion(String string){
		JsonElement element = new JsonParser().parse(string);
		if (element.isJsonObject()) {
			final JsonObject object = element.getAsJsonObject();
			String version = object.get("version").getAsString();
			if (version.equals(Utils.getAppVersionName(context))) {
				Toast.makeText(context, "当前版本已经为最新版本", Toast.LENGTH_LONG).show();
			}else {
				new ConfirmDialog(context, "title", "version is not the lastest!", "yes", "no",
						new ConfirmDialog.ConfirmDialogListener() {
							
							@Override
							public void positiveEvent() {
								startDownloadApk(object.get("url").getAsString());
							}
							
							@Override
							public void negativeEvent() {
							}
						}).show();
			}
		}else {
			Toast.makeText(context, "版本检查失败,请检查您当前的网络设置", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 后台下载更新文件
	 * 
	 */
	public void startDownloadApk(final String url) {
		// Posts the 0% notification first so that progress messages always find a builder; the
		// download itself runs off the calling thread.
		File filename2 = new File(DOWNLOAD_PATH, filename);
		if (filename2.exists()) {	
		}
		init();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				download(url);
			}
		}).start();
	}
	/**
	 *删除已安装文件
	 */
	private void deleteApkFile() {
		// Deletes DOWNLOAD_PATH/filename if it exists; any error is ignored.
		try {
			if (new File(DOWNLOAD_PATH, filename).exists()) {
				new File(DOWNLOAD_PATH, filename).delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 安装完成后删除安装文件
	 */
	public void installFinished() {
		deleteApkFile();
	}
	private void downloadFinishedInstall(){
		// Replaces the progress notification with one whose tap opens the installer for
		// outputFile, then also launches the installer directly.
		Uri uri = Uri.fromFile(outputFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		updatePendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		
		
		builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.icon_push)
		.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
		.setTicker("安装文件已下载完成，点击安装！")
		.setDefaults(Notification.DEFAULT_ALL)
		.setContentIntent(updatePendingIntent)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText("安装文件已下载完成，点击安装！")
		.setAutoCancel(true);
        mNotification =  builder.getNotification();
        
        updateNotificationManager.notify(1, ApkDownloadHelper.this.mNotification);
        ((Activity)context).startActivityForResult(intent, request_install_apk);
	}
	private void error(){
		builder.setContentText("安装文件下载失败!");
		builder.setTicker("安装文件下载失败!");
		mNotification = builder.getNotification();
        updateNotificationManager.notify(1, mNotification);
	}
	int lastPercent = 0;
	/**
	 * Throttles notification updates to jumps of more than five points. Starting from lastPercent
	 * 0, reports of 3 and 5 are skipped, 6 updates and sets lastPercent to 6, 11 is skipped and 12
	 * updates.
	 */
	private void loading(int percent){
		if (percent-lastPercent>5) {
			
			builder.setContentText("安装文件正在下载中" + percent + "%");
			ApkDownloadHelper.this.mNotification = builder.getNotification();
			updateNotificationManager.notify(1, ApkDownloadHelper.this.mNotification);
			lastPercent = percent;
		}

	}
	/**
	 * Streams the response body into outputFile, posting LOADING after each chunk and then DONE. A
	 * non-200 status or an I/O or URL error falls through to ERROR after the finally block has
	 * closed both streams and disconnected.
	 */
	private void download(String path) {
		outputFile = new File(DOWNLOAD_PATH, filename);
		URL httpurl;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			httpurl = new URL(path);
			conn = (HttpURLConnection) httpurl
					.openConnection();
			// Asks for an uncompressed body so that the byte count read matches getContentLength.
			conn.setRequestProperty("Accept-Encoding", "identity");
			
			int contentlength = conn.getContentLength();
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				fos = new FileOutputStream(outputFile);
				byte[] bt = new byte[1024 * 5];
				int len = 0;
				long current = 0;
				while ((len = is.read(bt)) != -1) {
					fos.write(bt, 0, len);
					current += len;
					// getContentLength returns -1 when the server sends no length, and in that
					// case no progress is posted.
					if (contentlength > 0) {
						// current is a long, so the product does not overflow int: 2,560,000 of
						// 5,120,000 bytes gives 256,000,000 / 5,120,000 = 50.
						int c = (int) ((current * 100) / contentlength);
						mHandler.sendMessage(mHandler.obtainMessage(LOADING,c));
					}
				}	
				mHandler.sendEmptyMessage(DONE);
				// Returning here skips the ERROR message below.
				return;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			InfoPrinter.printLog(e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			InfoPrinter.printLog(e.toString());
		} finally {
			closeQuietly(fos);
			closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
		mHandler.sendEmptyMessage(ERROR);
	
	}
	
	/**
	 * 安装应用
	 */
	private void installApk() {
		// Used by positiveEvent when this object itself is the dialog listener; it opens the
		// installer for the file already at the default path without downloading.
		File filename2 = new File(DOWNLOAD_PATH, filename);
		outputFile = filename2;
		Uri uri = Uri.fromFile(outputFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		((Activity)context).startActivityForResult(intent, request_install_apk);
	}
	
	/**
	 * Close failures are ignored, so one failing stream does not stop the other from closing or
	 * the connection from disconnecting.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
	
	public String getLastestVersion() {
		return lastestVersion;
	}
	public void setLastestVersion(String currentVersion) {
		this.lastestVersion = currentVersion;
	}
	@Override
	public void positiveEvent() {
		installApk();
	}
	@Override
	public void negativeEvent() {
	}
	/**
	 * 当前版本是否是最新版本
	 */
	public void startCheckVersion(final String url) {
		
		
		// Fetches the version JSON on a new thread and hands the body to checkVersion through
		// mHandler, so the toast and any dialog appear on the handler's thread.
		Toast.makeText(context, "正在检测当前版本...", Toast.LENGTH_SHORT).show();
			
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String string = HttpManager.getRequest(url);
				mHandler.sendMessage(mHandler.obtainMessage(CHECK_VERSION_FINISHED,string));
			}
		}).start();
	}
	
	
}
