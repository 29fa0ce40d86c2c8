/*
 * Sets up process-wide state at start: the "eventor" shared preferences, the image loader and a
 * static context. It also offers helpers for reading and writing string preferences, showing or
 * dismissing a shared loading dialog, and holding the current topic id. The static setSpsValue
 * relies on mycontext, which onCreate sets.
 */
package com.telvafen.main;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.example.sql.DBHelper;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;

public class MyApplication extends Application {

    public static final String APP_ID_KEY = "app_id";

    public static final String CHANNEL_ID_KEY = "channel_id";
    public static final String USER_ID_KEY = "user_id";
    private static final String TAG_STRING = MyApplication.class
            .getSimpleName();
    private Context context;
    private SharedPreferences sPreferences;

    /**
     * A static map shared across the process that any class can read or write.
     */
    public static HashMap<String, Object> profiles = new HashMap<>();

    private Dialog progressDialog;

    private String currentTopicid;

    public static DBHelper dhelper = null;

    public static Context mycontext;

    public static String CHANNEL_ID_VALUE = "";

    public static String APP_ID_VALUE = "";

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        // The instance helpers and the static setSpsValue both use this same "eventor" file.
        sPreferences = context.getSharedPreferences("eventor",
                MODE_APPEND);
        initImageLoader(context);
        // Must be set before setSpsValue is called, because that method reads it.
        mycontext = getApplicationContext();
    }

    /**
     * Null or empty values are skipped, so this cannot clear a key; each stored value is also
     * logged.
     */
    public void setSpValue(String key, String value) {
        if (value != null && value.length() != 0) {
            Log.e(key, value);
            SharedPreferences.Editor editor = sPreferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Returns "" when the key has never been stored.
     */
    public String getSpValue(String key) {
        return sPreferences.getString(key, "");
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * New requests are served first (LIFO), disk cache files are named by MD5, and loader threads
     * run two steps below normal priority.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
    }

    /**
     * Each call builds and shows a new centred, wrap-content dialog that a touch outside does not
     * close. It replaces the stored reference, so destroyDialog can dismiss only the most recent
     * one.
     */
    public Dialog getDialog(Context context) {
        progressDialog = new Dialog(context, R.style.style_black_dialog);
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_loading, null);
        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        progressDialog.setContentView(view, lp);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    public void destroyDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Inflates a fresh title layout that is not attached to any parent, and returns the progress
     * bar from that detached copy.
     */
    public ProgressBar getPbarOfTitle(Context context) {
        View title = LayoutInflater.from(context).inflate(
                R.layout.layout_title, null);
        return (ProgressBar) title.findViewById(R.id.pbar_title);
    }

    public String getCurrentTopicId() {
        return currentTopicid;
    }

    public void setCurrentTopicId(String topicId) {
        this.currentTopicid = topicId;
    }

    /**
     * Same skip-on-empty rule as setSpValue, but uses the static mycontext so it can be called
     * without an instance.
     */
    public static void setSpsValue(String key, String value) {
        if (value != null && value.length() > 0) {
            SharedPreferences sp = mycontext.getSharedPreferences(
                    "eventor", MODE_APPEND);
            sp.edit().putString(key, value).commit();
        }
    }
}
