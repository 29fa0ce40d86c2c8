/*
 * Acts as the startup screen and routes the user by what InitHelper has stored. With no saved
 * topic, it shows a five-page pager and a topic list filled from tpclist.txt, and starts a
 * one-time word database copy. With a topic but no member id, it opens LoginFragmentActivity with
 * the registration/login fragment. With both, it shows a logo and then opens HomePage. onCreate
 * then awards sign-in points by how many days have passed since the stored last sign-in date.
 */
package com.telvafen.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.mmode.PointType;
import com.example.mmode.Topic;
import com.example.myclass.LaucherItemView;
import com.example.myclass.MyPagerAdapter;
import com.example.myclass.MyViewPager;
import com.example.push_listener.OnTouchListenerAlpha;
import com.example.sql.DatabaseMoveHelper;
import com.telvafen.fragments.UserRegistrationLoginFragment;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.PointHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Laucher extends Activity implements View.OnClickListener, InterfaceHandler {

    ProgressBar pbar;
    Context context;
    private static final String LAST_SIGNIN_DATE = "lastsignindate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before any setContentView, and those happen inside checkHasLogin, so this
        // call has to stay ahead of the routing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        initHelper = InitHelper.getInstance(context);
        checkHasLogin();
        MobclickAgent.openActivityDurationTrack(false);
        // This runs after routing; calling finish() inside checkHasLogin does not return from
        // onCreate, so the point check still happens on every route.
        checkLastSignInDate();
    }

    /**
     * Gives at most one award per calendar day for a member, keyed on a yyyy/MM/dd string. No
     * stored date gives SIGN_IN, and a stored date equal to today gives nothing. Otherwise the gap
     * picks the award: 1 gives SIGN_IN, 2 or 3 give SIGN_NOT_IN_2, and 4 or more give
     * SIGN_NOT_LONGTIME. A gap of 0 or less gives none, and a gap of 3 passes 3 > 1 and 3 < 4.
     */
    protected void checkLastSignInDate() {
        if (!initHelper.getMid().equals("")) {
            String last_signin_date = initHelper.get(LAST_SIGNIN_DATE);
            String today = Utils.getDateFormatByPatern("yyyy/MM/dd", System.currentTimeMillis());
            PointHandler mPointHandler = new PointHandler(context);
            if (last_signin_date.equals("")) {
                mPointHandler.addPoint(PointType.SIGN_IN, false, true);
                initHelper.put(LAST_SIGNIN_DATE, today);
            } else {
                if (!last_signin_date.equals(today)) {
                    // Today is saved before parsing, so a stored value that fails to parse is
                    // still overwritten and gets no point that day.
                    initHelper.put(LAST_SIGNIN_DATE, today);
                    try {
                        Date date_today = new Date(System.currentTimeMillis());
                        Date date_last_signin = new SimpleDateFormat("yyyy/MM/dd").parse(last_signin_date);
                        int days = Utils.daysBetween(date_last_signin, date_today);
                        if (days > 1 && days < 4) {
                            mPointHandler.addPoint(PointType.SIGN_NOT_IN_2, false, true);
                        } else if (days >= 4) {
                            mPointHandler.addPoint(PointType.SIGN_NOT_LONGTIME, false, true);
                        } else if (days == 1) {
                            mPointHandler.addPoint(PointType.SIGN_IN, false, true);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Creates the list adapter. handMsg later refreshes it and touches pbar and tv_name, so this
     * must run before addTopicTask.
     */
    protected void findView() {
        listview = (ListView) findViewById(R.id.listview);
        pbar = (ProgressBar) findViewById(R.id.pbar);
        tv_name = (TextView) findViewById(R.id.tv_name);
        adapter = new MyAdapter();
        listview.setAdapter(adapter);
    }

    /**
     * 添加一个topic的任务
     */
    void addTopicTask() {
        // handMsg only logs its first argument and loads the topics itself. That argument must
        // still be non-null, because handMsg calls toString on it.
        handMsg("", "", "");
    }

    InitHelper initHelper;

    /**
     * Picks one of three routes. An empty TOPICID or TOPICTITLE shows the topic chooser, and its
     * setup order matters: layout, pager, database copy, list, topic load. Otherwise an empty
     * member id goes to login, and anything else shows the logo screen.
     */
    void checkHasLogin() {
        if (initHelper.get(InitHelper.TOPICID).equals("") || initHelper.get(InitHelper.TOPICTITLE).equals("")) {
            setContentView(R.layout.laucher);
            initData();
            moveLibrary();
            findView();
            addTopicTask();
        } else if (initHelper.getMid().equals("")) {
            Intent intent = new Intent(this, LoginFragmentActivity.class);
            intent.putExtra("classname", UserRegistrationLoginFragment.class.getName());
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.lancher_logo);
            // The Handler is created on the main thread, so the runnable runs there after 1500 ms.
            // finish() keeps Back from returning to the logo.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    startActivity(new Intent(context, HomePage.class));
                    finish();
                }
            }, 1500);
        }
    }

    /**
     * 在新线程中迁移单词库
     */
    protected void moveLibrary() {
        // The copy runs only while the DATABASEINIT value is empty. It runs on its own thread, and
        // nothing waits for it, so the user can move on before it completes.
        if(InitHelper.getInstance(context).get(InitHelper.DATABASEINIT).equals("")){
            new Thread(){
                public void run() {
                    DatabaseMoveHelper helper = new DatabaseMoveHelper(context);
                    helper.init();
                    super.run();
                }
            }.start();
        }
    }

    /**
     * Builds five identical pages to match the adapter's fixed count. Their text comes from mList
     * when the pages are instantiated, so mList needs at least five topics by then.
     */
    protected void initData() {
        List<View> views = new ArrayList<View>();
        viewPager = (MyViewPager) findViewById(R.id.viewpager_laucher);
        views.add(new LaucherItemView(context));
        views.add(new LaucherItemView(context));
        views.add(new LaucherItemView(context));
        views.add(new LaucherItemView(context));
        views.add(new LaucherItemView(context));

        btn_go = (Button) findViewById(R.id.btn_go);
        btn_go.setOnClickListener(this);
        btn_go.setOnTouchListener(new OnTouchListenerAlpha());
        LaucherPagerAdapter adapter = new LaucherPagerAdapter(views);
        viewPager.setAdapter(adapter);
        viewPager.enableCenterLockOfChilds();
        viewPager.setCurrentItemInCenter(0);// 使第一个item居中
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void showNewFeatures() {
    }

    MyViewPager viewPager;
    ListView listview;
    MyAdapter adapter;
    Button btn_go;

    List<View> mViews = new ArrayList<View>();
    View layout_bottom;

    RadioButton rbtn_1, rbtn_2, rbtn_3, rbtn_4, rbtn_5, rbtn_6, rbtn_7;
    TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv_name;

    /**
     * 此选项为viewPager adapter
     */
    class LaucherPagerAdapter extends MyPagerAdapter {
        /**
         * The stored views are reused: instantiateItem attaches the existing view for a position
         * instead of building a new one.
         */
        private List<View> views;

        public LaucherPagerAdapter(List<View> pages) {
            this.views = pages;
        }

        @Override
        public int getCount() {
            // Fixed at five, matching initData, no matter how many topics mList holds.
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LaucherItemView itemview = (LaucherItemView) views.get(position);
            itemview.setData(mList.get(position).getTitle(), mList.get(position).getContent(), position);// 设置title与desc
            ((MyViewPager) container).addView(itemview);
            return itemview;
        }

        /**
         * Detaches the same stored view so it can be attached again later.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((MyViewPager) container).removeView(views.get(position));
        }


        @Override
        public float getPageWidth(int position) {
            // Each page takes 85% of the pager's width, so part of the neighbouring page shows.
            return (0.85f);

        }

    }

    /**
     * Saves the topic on the current pager page and goes straight to HomePage with no login step,
     * unlike a tap on a list row.
     */
    @Override
    public void onClick(View v) {
        int position = viewPager.getCurrentItem();
        initHelper.put(InitHelper.TOPICID, mList.get(position).getID());
        initHelper.put(InitHelper.TOPICTITLE, mList.get(position).getTitle());

        Intent intent_tomain = new Intent(context, HomePage.class);
        startActivity(intent_tomain);
        finish();
    }

    /**
     * 主题列表的adapter
     */
    class MyAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public MyAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row and rebinds both text and listener each time, so the captured
         * position always matches the row shown. A tap saves that topic and opens login.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_login, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tv_name);
            tv.setText(mList.get(position).getTitle());
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initHelper.put(InitHelper.TOPICID, mList.get(position).getID());
                    initHelper.put(InitHelper.TOPICTITLE, mList.get(position).getTitle());
                    Intent intent_tomain = new Intent(context, LoginFragmentActivity.class);
                    intent_tomain.putExtra("classname", UserRegistrationLoginFragment.class.getName());
                    startActivity(intent_tomain);
                    finish();
                }
            });
            return convertView;
        }
    }

    List<Topic> mList = new ArrayList<Topic>();

    void checkIsOptionSelected() {
    }
    /**
     * Appends the topics parsed from tpclist.txt to mList without clearing it, on the calling
     * thread. It then refreshes the list, hides the progress bar and shows the choose-a-topic
     * prompt.
     */
    @Override
    public void handMsg(Object... args) {
        String str = args[0].toString();
        InfoPrinter.printLog("topic:" + str);
        mList.addAll(JsonUtils.getTopicsFromJson(Utils.getStringFromTxt("tpclist.txt", context)));
        adapter.notifyDataSetChanged();
        pbar.setVisibility(View.GONE);
        tv_name.setText(getString(R.string.qingxuanzezhuti));
    }
}
