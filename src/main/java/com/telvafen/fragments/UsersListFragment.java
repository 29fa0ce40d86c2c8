/*
 * Shows a paged list of user profiles for one of three list types named by the "type" argument:
 * followed users, followers, or members of the group given by "quanid". onCreateView inflates the
 * layout, initView wires the list, footer and listeners, and then addQuanziTask fetches the first
 * page through MyHandler. That page is appended to the shared list that UsersAdapter displays.
 * Later pages come from the footer through LoadingMoreHandler and loadingMoreListener, which
 * append to the same list. Long-pressing a row opens a list dialog whose choice returns in
 * onItemClick, and a group's creator can also remove members through the adapter's child click.
 */
package com.telvafen.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Profile;
import com.example.mmode.Task;
import com.example.myclass.MyDialog;
import com.example.push_adapter.UsersAdapter;
import com.example.sql.DBHelper;
import com.google.gson.JsonArray;
import com.telvafen.main.ChildFragmentActivity;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.LoadingMoreHandler;
import com.solbefen.handler.MyHandler;
import com.main.utils.JsonParseUtils;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 关注、粉丝或圈子成员的用户列表
 *
 */
public class UsersListFragment extends Fragment implements InterfaceHandler, View.OnClickListener,
        MyDialog.MyDialogCallback, AdapterView.OnItemLongClickListener {

    Button                  ibtn_back;
    ImageButton             ibtn_next;
    ListView                listView;
    InitHelper              initHelper;
    /**
     * Backing list shared with UsersAdapter; both page loaders and the removal callback change it
     * and then call notifyDataSetChanged so the rows stay in step.
     */
    List<Profile>           list             = new ArrayList<Profile>();
    View                    view_loadingmore;
    LoadingMoreHandler      mLoadingMoreHandler;
    UsersAdapter            adapter;
    Context                 context;
    /**
     * Labels for the long-press dialog; their order fixes the positions tested in onItemClick, so
     * indexes 0, 1 and 2 follow the three adds in initView.
     */
    List<String>            itemsOfDialog    = new ArrayList<String>();
    String                  type             = "";

    /**
     * Appends a later page and decides whether another page may exist: the footer stays visible
     * only when the batch size is a positive multiple of 20, so a batch of 20 keeps it, while a
     * batch of 13 or 0 hides it.
     */
    LoadingMoreHandler.LoadingMoreListener loadingMoreListener = new LoadingMoreHandler.LoadingMoreListener() {
        public void loadingComplete(JsonArray jsonarray) {
            for (int i = 0; i < jsonarray.size(); i++) {
                Profile profile = new Profile(jsonarray.get(i).getAsJsonObject());
                list.add(profile);
            }
            adapter.notifyDataSetChanged();
            if (jsonarray.size() > 0 && jsonarray.size() % 20 == 0)
                view_loadingmore.setVisibility(View.VISIBLE);
            else
                view_loadingmore.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        initHelper = InitHelper.getInstance(context);
        // The arguments must be set and must carry "type", because addQuanziTask and the footer
        // click call equals on it directly.
        type = getArguments().getString("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myquanzi, null);
        initView(view);
        // Runs after initView because it needs ibtn_back and adapter, and for the three known
        // types its text replaces the "title" set there.
        addQuanziTask(type);
        return view;
    }

    /**
     * Builds the first-page URL for the type; when "mid" is present the list belongs to that user,
     * otherwise the current user's mid from InitHelper is used and the title changes to match.
     * Follow and follower lists request page "1" directly, while the group list computes the page
     * from the adapter count, giving 1 on an empty adapter.
     */
    protected void addQuanziTask(String type) {
        String url = "";
        if (type.equals("guanzhu")) {
            if (getArguments().containsKey("mid")) {
                url = Urls.getGuanzhu(getArguments().getString("mid"), "1");
                ibtn_back.setText(getString(R.string.tadeguanzhu));
            } else {
                url = Urls.getGuanzhu(InitHelper.getInstance().getMid(), "1");
                ibtn_back.setText(getString(R.string.wodeguanzhu));
            }
        } else if (type.equals("fensi")) {
            if (getArguments().containsKey("mid")) {
                url = Urls.getFensi(getArguments().getString("mid"), "1");
                ibtn_back.setText(getString(R.string.tadefensi));
            } else {
                url = Urls.getFensi(InitHelper.getInstance().getMid(), "1");
                ibtn_back.setText(getString(R.string.wodefensi));
            }
        } else if (type.equals("quanziusers")) {
            ibtn_back.setText(getString(R.string.quanzichengyuan));
            url = Urls.getQuanziUsers(
                    getArguments().getString("quanid"),
                    (adapter.getCount() / 20 + 1) + "");
        }
        // The reply is parsed as a JSON array; an empty array leaves the list and footer
        // untouched, and 20 or more rows show the footer so the next page can be fetched.
        MyHandler.putTask(new Task(new InterfaceHandler() {
            @Override
            public void handMsg(Object... objs) {
                JsonArray array = new JsonParseUtils(objs[0].toString()).getJsonArray();
                if (array.size() > 0) {
                    for (int j = 0; j < array.size(); j++) {
                        list.add(new Profile(array.get(j).getAsJsonObject()));
                    }
                    adapter.notifyDataSetChanged();
                    if (array.size() >= 20)
                        view_loadingmore.setVisibility(View.VISIBLE);
                    else
                        view_loadingmore.setVisibility(View.GONE);
                }
            }
        }, url, null, Task.TYPE_GET_STRING_NOCACHE, MyDialog.getInstance().getDialog(getActivity())));
    }

    protected void initView(View view) {

        ibtn_back = (Button) view.findViewById(R.id.btn_back);
        ibtn_next = (ImageButton) view.findViewById(R.id.ibtn_next);
        ibtn_next.setVisibility(View.INVISIBLE);
        ibtn_back.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new UsersAdapter(context, list);
        adapter.switchDeleteImageButton(true);
        // 载入更多的view
        view_loadingmore = LayoutInflater.from(getActivity())
                .inflate(R.layout.layout_loadmore, null);
        // LoadingMoreHandler is given the footer view and reports each loaded page to
        // loadingMoreListener.
        mLoadingMoreHandler = new LoadingMoreHandler(view_loadingmore, getActivity(), loadingMoreListener);
        view_loadingmore.setVisibility(View.GONE);
        // Added before setAdapter and kept hidden until a full page arrives.
        listView.addFooterView(view_loadingmore);
        view_loadingmore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String url = "";
                // Next page number from the rows already shown; for example, 40 rows give 40 / 20
                // + 1 = 3.
                String page = (adapter.getCount() / 20 + 1) + "";
                if (type.equals("guanzhu")) {
                    // getString with a default falls back to the current user's mid when "mid" is
                    // absent, matching the first-page logic.
                    url = Urls.getGuanzhu(
                            getArguments().getString("mid", InitHelper.getInstance().getMid()),
                            page);
                    ibtn_back.setText(getString(getArguments().containsKey("mid")
                            ? R.string.tadeguanzhu : R.string.wodeguanzhu));
                } else if (type.equals("fensi")) {
                    url = Urls.getFensi(
                            getArguments().getString("mid", InitHelper.getInstance().getMid()),
                            page);
                    ibtn_back.setText(getString(getArguments().containsKey("mid")
                            ? R.string.tadefensi : R.string.wodefensi));
                } else if (type.equals("quanziusers")) {
                    url = Urls.getQuanziUsers(
                            getArguments().getString("quanid"), page);
                }
                mLoadingMoreHandler.loading(url);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Opens the tapped user's profile; the host activity must be a
                // ChildFragmentActivity, as the cast requires, and the new fragment goes onto its
                // back stack under the ShowProfileFragment class name.
                Profile profile = list.get(position);
                Bundle bundle = new Bundle();
                bundle.putString("mid", profile.getMid());
                bundle.putString("classname", ShowProfileFragment.class.getName());
                bundle.putString("screen_name", profile.getScreen_name());
                ShowProfileFragment fragment = new ShowProfileFragment();
                fragment.setArguments(bundle);
                ((ChildFragmentActivity) getActivity()).addFragmentBackstack(fragment, ShowProfileFragment.class.getName());
            }
        });

        // Uses the optional "title" argument, or empty text when it is absent.
        ibtn_back.setText(getArguments().containsKey("title") ? getArguments().getString("title") : "");
        adapter.notifyDataSetChanged();

        // 长按item弹出条目菜单
        itemsOfDialog.add(getString(R.string.renpinjiayi));
        itemsOfDialog.add(getString(R.string.laheiwu));
        itemsOfDialog.add(getString(R.string.shanchu));
        listView.setOnItemLongClickListener(this);

        // 当前用户是圈子创建者时，支持移除成员
        if (getArguments().containsKey("createusermid") && getArguments().get("createusermid").equals(initHelper.getMid())) {
            adapter.switchDeleteImageButton(true);
            addChildClickListener();
        } else {
            adapter.switchDeleteImageButton(false);
        }
    }

    protected void addChildClickListener() {
        adapter.addChildClickListener(new UsersAdapter.ChildClickListener() {
            @Override
            public void childClick(View view) {
                // The clicked view's tag carries the row position that deleteUser parses.
                deleteUser(view.getTag());
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; it defers to the activity's back handling so the back
        // stack pops.
        switch (v.getId()) {
            case R.id.btn_back:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Also receives the reply of addFollowTask, since that task uses this fragment as its handler;
     * any profiles parsed from a reply are appended to the list.
     */
    @Override
    public void handMsg(Object... objs) {
        List<Profile> profiles = JsonUtils.string2Profiles(objs[0].toString());
        if (profiles.size() > 0) {
            list.addAll(profiles);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Row title for the dialog; the chosen index and this profile come back through
        // onItemClick.
        String title = ((Profile) adapter.getItem(position)).getScreen_name();
        MyDialog.getInstance().getListDialog(context, itemsOfDialog, title, this,
                adapter.getItem(position));
        return true;
    }

    @Override
    public void onItemClick(int position, Object object) {
        Profile profile = (Profile) object;
        // Index 1 sends the follow request and also removes the local record, while index 2 only
        // removes the local record from the "profile" table keyed by mid.
        if (position == 0) {

        } else if (position == 1) {// 拉黑
            addFollowTask(profile.getMid());
            deleteProfile(profile.getMid());
        } else if (position == 2) {// 删除
            deleteProfile(profile.getMid());
        }
    }

    /**
     * Posts to the follows endpoint with the selected user as owner_mid, the current user as
     * follow_mid and status "-1", showing a progress dialog while the task runs.
     */
    void addFollowTask(String mid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("owner_mid", mid);
        params.put("follow_mid", InitHelper.getInstance(context).get(InitHelper.MID));
        params.put("status", "-1");
        Task task = new Task(this, Urls.postFollows(), params, Task.TYPE_POST_DATA_PARAMS,
                MyDialog.getInstance().getDialog(context, "正努力处理中，请稍等..."));
        MyHandler.putTask(task);
    }

    /********************* 删除本地联系人 ********************/
    void deleteProfile(String mid) {
        new DBHelper(context).deleteKeyValue("profile", mid);
    }

    /********************* 从群体中踢出用户 ********************/
    protected void deleteUser(Object object) {
        // The tag must parse as an integer index into list, or parseInt throws; the same index is
        // used to remove the row once the server replies.
        int pos = Integer.parseInt(object.toString());
        Profile profile = list.get(pos);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("mid", profile.getMid());
        params.put("quanid", getArguments().get("quanid"));
        MyHandler.putTask(new Task(new InterfaceHandler() {
            @Override
            public void handMsg(Object... objs) {
                HttpResultSet mHttpResultSet = new HttpResultSet(objs[0].toString());
                // Only code "200" removes the row; otherwise a toast is shown, guarded by
                // getActivity so getString is not called on a detached fragment.
                if (mHttpResultSet.getCode().equals("200")) {
                    list.remove(pos);
                    adapter.notifyDataSetChanged();
                } else {
                    if (getActivity() != null)
                        Toast.makeText(context,
                                getString(R.string.yichuquanyuanshibai), Toast.LENGTH_SHORT).show();
                }
            }
        }, Urls.postRemoveUserInQuanzi(), params, Task.TYPE_POST_DATA_PARAMS,
                MyDialog.getInstance().getSimpleDialog(context)));
    }
}
