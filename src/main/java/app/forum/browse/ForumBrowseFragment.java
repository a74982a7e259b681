/*
 * Shows one level of a forum module's forum tree as a list, and lets the user drill into
 * sub-forums, open topic lists, follow URL items or search. onCreate stores the host activity and
 * application context, and onViewCreated sets up pull-to-refresh. onActivityCreated then reads the
 * "ModuleId" and optional "ForumId" arguments, builds the list with a spacer header and starts a
 * LoadForumTask unless one already exists. The task fills forum data through the forum manager in
 * doInBackground, then copies the forums whose parentId equals forumId into the shared items list
 * and installs a new ForumBrowseAdapter. Tapping a row opens its URL or replaces this fragment,
 * inside the parent fragment's child fragment manager, with another browse fragment or a
 * ForumTopicFragment.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.daily.bible.verse.app.R;

import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.helper.BackgroundTask;
import app.core.helper.ForumTitleFormatter;
import app.core.helper.MenuIconTinter;
import app.core.model.forum.DisplayMode;
import app.util.ColorUtils;
import app.util.DimensionUtils;
import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * fragment activity必须实现{@link ForumBrowseListener}
 *
 * fragmentActivity must implements : {@link ForumBrowseListener}
 */
public class ForumBrowseFragment extends Fragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    /**
     * Implemented by the host activity; checked in {@link #onAttach(Activity)}.
     */
    public interface ForumBrowseListener {
    }

    /**
     * List of forum rows with a spacer header at list position 0, so every list position is one
     * more than the matching adapter index.
     */
    public ObservableListView listView;
    /**
     * Shown instead of the list when a load fails, building the list throws, or the current level
     * has no items.
     */
    public TextView emptyView;
    /**
     * Replaced by a new instance on every completed load; onActivityCreated reattaches it when the
     * view is rebuilt after the task has already finished.
     */
    public ForumBrowseAdapter adapter;
    public ApplicationContext appContext;
    public Module module;
    /**
     * The same list instance is handed to the adapter, and each completed load clears and refills
     * it instead of allocating a new one.
     */
    public List<ForumItem> items;
    public ForumModule forumModule;
    /**
     * Non-null once a load has been started; the menu refresh and the swipe refresh start a new
     * one only when this is null or FINISHED, and onActivityCreated reuses a finished task's
     * adapter instead of reloading.
     */
    public LoadForumTask loadTask;
    public long moduleId;
    public SearchView searchView;
    /**
     * Used only to end the swipe-refresh indicator after a fixed delay.
     */
    public final Handler handler = new Handler();
    public MenuItem searchMenuItem = null;
    /**
     * Adapter index of the last tapped row, i.e. the list position minus the header.
     */
    public int selectedPosition;
    public MainActivity mainActivity;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * LoadForumTask may overwrite this with the parent id of a forum whose parent is not itself a
     * listed forum when the root has no children, and that new value is then passed to openForum
     * as the current forum.
     */
    public String forumId = "-1"; // "-1" means the module's root
    public ForumItem selectedForum = null; // null when forumId is "-1"

    // Returns the action bar height in pixels
    public int getActionBarHeight() {
        // A new TypedValue has data 0, so obtainStyledAttributes resolves actionBarSize from the
        // activity theme rather than from a specific style resource.
        final TypedValue tv = new TypedValue();
        int actionBarHeight;
        int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        // Falls back to -1 when the theme does not define the attribute, which would shrink the
        // header and refresh offsets computed from it.
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // A TypedArray has to be recycled once its values have been read.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * 开始异步加载
     * 启动异步加载真正的数据并填充列表的任务。
     * start a asynctask that really load data and populate the list
     *
     */
    public class LoadForumTask extends BackgroundTask<Void, Void, Boolean> {

        /**
         * Runs before the background work so the empty message from an earlier load is hidden
         * while the progress bar shows.
         */
        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        /**
         * Loads only when forumModule.forums is null or empty; otherwise it returns true at once
         * and onPostExecute just re-filters the forums already in memory, which is why both
         * refresh paths set forums to null first. XML is fetched from the server only when
         * categories are null and the manager reports no stored forum data. Any exception is
         * logged and reported as false, which onPostExecute turns into the error toast.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {

                // 查询讨论区数据后台
                // load forum data in background
                if (forumModule.forums == null || forumModule.forums.size() == 0) {

                    appContext.forumManager.loadCachedForums(moduleId);

                    // categories not loaded yet
                    if (forumModule.categories == null) {

                        // fetch category and forum XML when no forum data is stored yet
                        if (!appContext.forumManager.hasForumData()) {
                            // Both XML documents are fetched before anything is saved, so a
                            // failure on the second fetch throws before saveForumData runs.
                            String catResultXML = appContext.forumClient.getCategoriesXml(forumModule);
                            String forumResultXML = appContext.forumClient.getForumsXml(forumModule);

                            appContext.forumManager.saveForumData(catResultXML, forumResultXML);
                        }

                        appContext.forumManager.loadCategories(moduleId);
                    }

                    // Runs whether or not categories were loaded above; onPostExecute then
                    // iterates forumModule.forums, so if it is still null the loop throws and that
                    // method's catch shows the error state.
                    appContext.forumManager.loadForums(moduleId);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        /**
         * Builds the visible level: the selected forum itself comes first when it is not a
         * category, followed by every forum whose parentId equals forumId. It also sets the list
         * or empty view visibility and always hides the progress bar at the end.
         */
        @Override
        public void onPostExecute(Boolean result) {
            // Compared this way so that a null result counts as failure instead of throwing on
            // unboxing.
            if (result != null && result == true) {
                try {
                    if (items == null) {
                        items = new ArrayList<ForumItem>();
                    } else {
                        items.clear();
                    }

                    // Example: when browsing non-category forum "12", items become [forum 12, the
                    // children of 12]. Tapping row 0 calls openForum with id "12" and
                    // currentForumId "12", which takes the topic-list branch, so the forum's own
                    // topics stay reachable.
                    if (selectedForum != null && !selectedForum.isCategory) {
                        items.add(selectedForum);
                    }

                    // 填充当前列表
                    // populate current list
                    for (final ForumItem item : forumModule.forums) {
                        // A forum with a null parentId throws here, and the catch below shows the
                        // error state for the whole level.
                        if (item.parentId.equals(forumId)) {
                            items.add(item);
                        }
                    }

                    // Nothing under the root: switch to the first forum whose parent is not a listed forum
                    if (forumId.equals("-1") && forumModule.forums.size() > 0 && items.size() == 0) {
                        // Example: with forums id "5" (parent "0") and id "6" (parent "5"), none
                        // has parent "-1". Forum 5's parent "0" matches no id, so forumId becomes
                        // "0" and forum 5 is listed. Only the first such forum in list order picks
                        // the new level, and each candidate is checked against every forum.
                        for (ForumItem item : forumModule.forums) {
                            boolean hasListedParent = false;
                            for (ForumItem other : forumModule.forums) {
                                if (item.parentId.equals(other.id)) {
                                    hasListedParent = true;
                                    break;
                                }
                            }
                            if (!hasListedParent) {
                                forumId = item.parentId;
                                for (final ForumItem forum : forumModule.forums) {
                                    if (forum.parentId.equals(forumId)) {
                                        items.add(forum);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Rows are inflated from forum_browse_item by the overridden getView; the
                    // layout passed to the ArrayAdapter constructor is not used for those rows.
                    adapter = new ForumBrowseAdapter(appContext, R.layout.forum_browse, items,
                            R.layout.forum_browse_item);
                    listView.setAdapter(adapter);
                    if (adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), getString(R.string.standard_error_message),
                        Toast.LENGTH_LONG).show();
            }
            // Reached on the success, exception and failure paths alike, so the progress bar
            // started in onPreExecute is always faded out.
            hideProgress();
        }
    }

    /**
     * Runs after onCreateView and onViewCreated, so getView() is available here. It needs an
     * arguments bundle; without one the NullPointerException is caught and logged, and the list is
     * never set up or loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            // 获取argument变量
            // Get arguments variables
            final Bundle bundle = getArguments();
            // Bundle.getLong returns 0 when the key is absent.
            moduleId = bundle.getLong("ModuleId");
            module = appContext.moduleManager.getModule(moduleId);

            forumModule = appContext.forumManager.getForumModule(moduleId);

            if (bundle.containsKey("ForumId")) {
                forumId = bundle.getString("ForumId");
                // Can still be null if the manager has no forum with this id; the title then falls
                // back to the module name.
                selectedForum = appContext.forumManager.getForum(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View root = getView();
            listView = root.findViewById(R.id.list);
            // Transparent spacer placed under the overlaid toolbar so the first row is not hidden
            // behind it.
            headerView = new View(getActivity());

            // the header's height is the toolbar height + 54 dp
            int height = getActionBarHeight() + DimensionUtils.dpToPx(appContext, 54);
            // Example: at 2x density, a 56dp action bar is 112px, and 112 + 54dp (108px) gives a
            // 220px header.
            headerView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, height));
            headerView.setMinimumHeight(getActionBarHeight());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);

            // Stays hidden until the load task or the resume branch below decides between the list
            // and the empty view.
            listView.setVisibility(View.GONE);
            // Routes scroll gestures to onUpOrCancelMotionEvent, which hides and shows the
            // toolbar.
            listView.setScrollViewCallbacks(this);

            emptyView = root.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                    // position 0 is the header view
                    selectedPosition = position - 1;
                    openItem(selectedPosition);
                }
            });

            // 加载部分，如果返回并恢复
            // load part if back and resume
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {

                // 执行新的加载任务
                // do new loading task
                loadTask = new LoadForumTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fails fast at attach time with ClassCastException when the host activity does not implement
     * ForumBrowseListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            @SuppressWarnings("unused")
            ForumBrowseListener listener = (ForumBrowseListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * The cast throws ClassCastException when the host is not a MainActivity; the scroll callbacks
     * rely on mainActivity to hide and show the toolbar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // 获取parentactivity
        // Get parent activity
        mainActivity = (MainActivity) getActivity();

        // 申请appcontext引用
        // AppContext ref
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * The search item's final visibility depends on the module check, which runs after the
     * search-bar-mode check. searchView is assigned and configured only when the module allows
     * searching or the user is logged in. Icons are tinted white or grey600 according to the
     * contrast color of the action bar background.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // 装载菜单项
        // Load menu items
        try {
            final MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.settings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // Show and set up the search view when the module allows it
            if (forumModule.isSearchEnabled() || forumModule.isLoggedIn()) {
                searchMenuItem.setVisible(true);

                // setupSearchView works on this field, so it must be assigned before that call.
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            // A white contrast color selects white icons; any other value selects grey.
            if (ColorUtils.getContrastColorForHex(appContext.themeManager.getThemeStyle().ActionBarBgColor) == Color.WHITE) {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshMenuItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters declared on the layout's root element
        // are not applied.
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // A new load starts only when none is running, so repeated taps do not run two loads;
            // the forums are cleared only then, so a running load keeps its list.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                // Setting forums to null is what makes doInBackground enter its load branch; the
                // server fetch inside it still depends on forumModule.categories and on whether
                // stored data remains.
                appContext.forumManager.clearForums(moduleId);
                appContext.forumManager.clearCategories(moduleId);
                forumModule.forums = null;

                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        }
        // Fragment's default returns false, so the refresh tap is reported as not consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the title and wires the activity's search bar on every resume, so the shared action bar
     * shows this level again when returning from a deeper fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);

            updateTitle();

            final TextView searchBar = getActivity().findViewById(R.id.app_bar_search);
            searchBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // searchMenuItem is read at click time, so the click uses the item from the
                    // most recent onCreateOptionsMenu.
                    searchMenuItem.expandActionView();
                }
            });

            // Search bar mode 2 shows the inline bar; any other mode hides it.
            if (appContext.settings.getSearchBarMode() == 2) {
                searchBar.setVisibility(View.VISIBLE);
            } else {
                searchBar.setVisibility(View.GONE);
            }

        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Example: with a 112px action bar and 50dp as 100px at 2x density, topMargin is 212px, so the
     * refresh indicator starts and ends below the toolbar area by the two dimension margins.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Both the list and the empty view are registered, so pull-to-refresh works whichever one
        // is showing.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        final int swipeOffset = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        final int swipeEnd = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);
        int topMargin = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, topMargin + swipeOffset, topMargin + swipeEnd);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    public View headerView;

    // Hides the toolbar when scrolling up and shows it again when scrolling down
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.navigationBar.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {

            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.navigationBar.show();
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    /**
     * 当用户与列表适配器项目交互时，打开将要加载的项。
     * When user interact with list adapter item, open the item that will load fragment.
     *
     * @param position
     *            int: 打开了哪个列表项 When user interact with list adapter item
     */
    public final void openItem(int position) {

        // 获取项的讨论区id列表
        // Get item's forum id list
        final ForumItem item = adapter.getItem(position);

        try {

            // 通过网址加载
            if (item.url != null && item.url.length() > 0 && URLUtil.isValidUrl(item.url)) {
                // 加载并打开url
                // load and open url
                appContext.openUrl(item.url);
            } else {

                // 开户讨论区
                // open forum
                openForum(moduleId, item.id, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * 打开forum
     * Open forum
     *
     * @param moduleId
     *            long: open forum with module id
     * @param forumId
     *            string:  forum id
     * @param currentForumId
     *            string: id of the forum this fragment currently shows
     */
    public void openForum(Long moduleId, String forumId, String currentForumId) {
        ForumModule forumModule = appContext.forumManager.getForumModule(moduleId);
        ForumItem item = appContext.forumManager.getForum(moduleId, forumId);
        if (item == null) {
            return;
        }

        // A non-category forum has children if any forum lists it as its parent
        boolean hasChildren = false;
        if (!item.isCategory) {
            // Only non-category forums are scanned; a category always counts as having no children
            // here but is still browsed, because the test below also requires !isCategory.
            for (ForumItem forumItem : forumModule.forums) {
                if (forumItem.parentId.equals(forumId)) {
                    hasChildren = true;
                    break;
                }
            }
        }

        // Open the topic list for a non-category forum without sub-forums,
        // or for the forum this fragment already shows.
        if ((!item.isCategory && hasChildren == false) || TextUtils.equals(currentForumId, forumId)) {
            // The topic fragment takes "ARG_"-prefixed keys, unlike the "ForumId"/"ModuleId" keys
            // this class reads in onActivityCreated.
            Fragment fragment = new ForumTopicFragment();
            final Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", forumId);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(args);

            final FragmentTransaction transaction = getParentFragment().getChildFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            // Added to the back stack so the Back button returns to this level, which then
            // rebuilds its view from the retained adapter.
            transaction.addToBackStack("ForumTopicFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Allows the commit even after the host state has been saved, at the cost of losing
            // this transaction if that state is restored.
            transaction.commitAllowingStateLoss();
        } else {
            // open in browse mode
            ForumBrowseFragment fragment = new ForumBrowseFragment();
            final Bundle args = new Bundle();
            args.putString("ForumId", forumId);
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);

            final FragmentTransaction transaction = getParentFragment().getChildFragmentManager()
                    .beginTransaction();
            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            transaction.addToBackStack("ForumBrowseFragment");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Pull-to-refresh: drops the loaded forums and reloads them.
     */
    @Override
    public void onRefresh() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // As with the menu refresh, a running load is left to finish with its list.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                appContext.forumManager.clearForums(moduleId);
                appContext.forumManager.clearCategories(moduleId);
                forumModule.forums = null;

                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    // 搜索view事件
    // search view events
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // 折叠完成搜索任务
        // collapse when completing search task
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Sets the action bar title, colored to contrast with the action bar background.
     */
    public void updateTitle() {

        try {
            SpannableString title;
            // 设置标题
            // Set title
            if (selectedForum == null) {
                title = new SpannableString(ForumTitleFormatter.format(
                        appContext, module.getName()));
            } else {
                title = new SpannableString(ForumTitleFormatter.format(
                        appContext, selectedForum.name));
            }
            title.setSpan(
                    new ForegroundColorSpan(ColorUtils.getContrastColor(Color
                            .parseColor(appContext.themeManager.getThemeStyle().ActionBarBgColor))),
                    0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } catch (Exception ex) {
            // Only exceptions that carry a message are logged.
            if (ex.getMessage() != null) {
                ErrorLogger.log(ex);
            }
        }
    }

    // Search View setup
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(this.getString(R.string.search));
            final SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                final SearchableInfo info = searchManager.getSearchableInfo(getActivity()
                        .getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     *  Hide Progress
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public final void hideProgress() {

        try {
            // Guards against a load that completes after the fragment's view has been destroyed.
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                final Animation a = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                a.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(a);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // Control show progress
    public final void showProgress() {

        try {
            // There is no null check here; if the view is gone, the NullPointerException is caught
            // and logged.
            final ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * 在列表视图适配器中显示项目
     * Display items in list view adapter
     *
     */
    public class ForumBrowseAdapter extends ArrayAdapter<ForumItem> {
        public ApplicationContext appContext;
        public List<ForumItem> items;
        public int layoutResId;
        public LayoutInflater inflater;

        public ForumBrowseAdapter(Context context, int textViewResourceId, List<ForumItem> objects,
                                  int layoutResId) {
            super(context, textViewResourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = objects;
            this.layoutResId = layoutResId;

            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ViewHolder holder = null;
                if (convertView == null) {
                    // Inflated without attaching to the parent; the ListView adds the row itself.
                    convertView = inflater.inflate(layoutResId, null, false);

                    holder = new ViewHolder();
                    holder.iconView = convertView.findViewById(R.id.icon);
                    holder.titleView = convertView.findViewById(R.id.title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final ForumItem item = items.get(position);

                holder.titleView.setText(item.name);
                if (appContext.themeManager.isDarkTheme()) {
                    // Example: restricted module, logged-in user, item with accessible false →
                    // title text and icon tint both use theme_dark_footer.
                    if (forumModule.isRestricted() && forumModule.isLoggedIn() && !item.accessible) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forumModule.isRestricted() && forumModule.isLoggedIn() && !item.accessible) {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        holder.iconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return convertView;
        }
    }

    /**
     * 设置列表视图项视图
     * Setup list view item views
     *
     */
    public class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }
}
