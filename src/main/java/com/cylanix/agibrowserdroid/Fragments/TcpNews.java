/*
 * Shows a news list that is fed over a TCP connection, and lets the user open an item's details,
 * share checked items, page back through older news and watch a notification badge. The view is
 * built once and cached in rootView. UI actions edit the shared static Search.currentSearch and
 * send it as JSON through callSearch. The TcpHandler inner class gets both connection status codes
 * and JSON replies, and dispatches on the reply's "command". A "login" reply starts a search,
 * "getNews" fills or extends the list and "pushNews" prepends items and raises the badge.
 * "getNewsContent" fills the detail fragment, and saved-search replies send a follow-up "getNews".
 * On tablets in landscape a split pane shows the detail next to the list.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Adapters.NewsArrayAdapter;
import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.TcpHelper;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.Utils;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.news.Agency;
import com.cylanix.agibrowserdroid.news.News;
import com.cylanix.agibrowserdroid.news.Search;
import com.cylanix.agibrowserdroid.news.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the fields rootView, navigationNode, id and ids inherited from CityFragment; rootView
 * is reused across onCreateView calls, so the list, adapter and listeners are built once per
 * instance.
 */
public class TcpNews extends CityFragment {

    /**
     * Backing list of the adapter. After a getNews page its last entry can be a "loading"
     * placeholder; the next page removes it, and scroll paging reads index size-2 as the last real
     * news.
     */
    private List<News> newsList;
    private NewsArrayAdapter naa;
    /**
     * Item last clicked in the list; a getNewsContent reply writes its content here and passes it
     * to detailFragment.
     */
    private News detailNews;
    private Button btnSplit;
    private TextView displayDate;
    private FrameLayout splitFrame;
    /**
     * Toggled by the split button; cleared again in onPause and when the device turns to portrait
     * with the pane open.
     */
    private boolean splitActive;
    private RelativeLayout backNotifies;
    /**
     * Created on the first bell press and cleared in onResume, so the next press builds a fresh
     * instance; while it reports isCalling, the handler drops every reply except pushNews.
     */
    private TcpNotifications notificationsFragment;
    /**
     * Created on the first item click and reused for every later click; it is removed from the
     * screen but kept when the split pane closes.
     */
    private TcpDetail detailFragment;
    private TextView txtPageTitle;
    private Node detailNode;
    private Node notifyNode;
    /**
     * When true, pushNews items are prepended to the visible list. It is set from news_output_mode
     * equalling "live_filtered" after a save or apply, set true by an empty-keyword search and
     * false by a keyword search.
     */
    private boolean live = true;
    private ProgressDialog progressDialog;
    /**
     * Guards scroll paging so only one page request is pending; set when a page is requested,
     * cleared on a getNews reply or while the notifications fragment is calling.
     */
    private boolean busy = false;

    /**
     * Sets the inherited fields directly on the new instance; ids starts as an empty list.
     */
    public static TcpNews newInstance(Node navigationNode, Integer id) {
        TcpNews tcpNews = new TcpNews();
        tcpNews.navigationNode = navigationNode;
        tcpNews.id = id;
        tcpNews.ids = new ArrayList<Integer>();
        return tcpNews;
    }


        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).getSupportActionBar().hide();

        ((MainActivity) getActivity()).getDrawer().listenToSearch(new AsyncCallback() { // Listener to connect actions of drawer to proper items
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult){
                doSimpleSearch();
            }
        });

        ((MainActivity) getActivity()).getDrawer().listenToSend(new AsyncCallback() {
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Sharing happens only when at least one row is checked. The text is the titles,
                // each followed by two CRLFs; for titles A and B it is "A\r\n\r\nB\r\n\r\n".
                List<News> selectedNews = naa.getCheckedNews();
                if(selectedNews.size() > 0) {
                    String texts = "";
                    for (News n : selectedNews) {
                        texts += n.title+"\r\n\r\n";
                    }
                    sendIntent.putExtra(Intent.EXTRA_TEXT, texts);
                    startActivity(Intent.createChooser(sendIntent, "Send Email"));
                }
            }
        });

        // A fragment coming back from the back stack keeps its existing list, adapter and search
        // state; everything below runs once per instance.
        if(this.rootView != null){
            return this.rootView;
        }

        progressDialog  = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.wait_progress));


        newsList = new ArrayList<News>();
        final View rootView = inflater.inflate(R.layout.fragment_tcp_news, container, false);
        this.rootView = rootView;
        txtPageTitle = (TextView) rootView.findViewById(R.id.txt_page_title);
        displayDate = (TextView) rootView.findViewById(R.id.display_date);

        Date today = new Date();
        // The header shows today's device date in the default locale's full style.
        displayDate.setText(SimpleDateFormat.getDateInstance(DateFormat.FULL).format(today));

        ((Button) rootView.findViewById(R.id.drawer_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).getDrawer().openDrawer();
            }
        });

        // A blank entry so the list has a row before the first reply; the first getNews reply
        // clears it.
        newsList.add(new News());

        naa = new NewsArrayAdapter(rootView.getContext(), R.layout.news_row, newsList);
        final ListView lstNews = (ListView) rootView.findViewById(R.id.lst_news);
        lstNews.setAdapter(naa);

        rootView.findViewById(R.id.btn_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lstNews.smoothScrollToPosition(0);
            }
        });

        lstNews.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisible, int visibleItems, int totalItems) {
                // The scroll-to-top button is visible only once the first visible row is past
                // position 0.
                if(firstVisible > 0)
                    rootView.findViewById(R.id.btn_up).setVisibility(View.VISIBLE);
                else
                    rootView.findViewById(R.id.btn_up).setVisibility(View.INVISIBLE);
            }
        });

        naa.subscribeClick(new AsyncCallback() {
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                detailNews = (News) asyncResult;

                // The TcpDetail and its node are made only on the first click, so the id given to
                // newInstance is that of the first clicked news; later content reaches it through
                // setNews.
                if(detailFragment == null) {
                    detailNode = new Node();
                    detailNode.setPageType("TcpDetail");
                    detailNode.setParent(navigationNode);
                    detailNode.setParentId(navigationNode.getId());


                    detailFragment = TcpDetail.newInstance(detailNode, detailNews.id);
                }

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // On a tablet with the split pane showing, the detail fills the right pane and no
                // navigation step is recorded. Otherwise it replaces the main container and is
                // added to AppNavigationTree.
                if (Utils.isTablet(getActivity()) && splitFrame != null && splitFrame.getVisibility() == View.VISIBLE) {
                    ft.replace(R.id.splitscreen_right_frame, detailFragment);
                } else {
                    AppNavigationTree.getInstance().addStep(detailFragment);
                    ft.replace(R.id.container, detailFragment);
                }
                ft.commit();

                // Reuses the shared search object with command switched to getNewsContent. The
                // reply is handled in TcpHandler; scroll paging later sets the command back to
                // getNews.
                Search.currentSearch.command = "getNewsContent";
                Search.currentSearch.params.news_id = detailNews.id;
                callSearch();


            }
        });

        naa.subscribeCheck(new AsyncCallback() {
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                ((MainActivity) getActivity()).getDrawer().setSendEmailEnabled(naa.getCheckedNews().size()>0);
            }
        });

        final ImageView imgMenuMore = (ImageView) rootView.findViewById(R.id.img_menu_more);

        imgMenuMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout topBarSearchInfo = (LinearLayout) rootView.findViewById(R.id.top_bar_search_info);
                ViewGroup.LayoutParams lp = topBarSearchInfo.getLayoutParams();

                // Toggles the search info bar between 60dp and wrap_content by exact pixel
                // comparison. At density 2.0, 60dp is 120px; a bar of 120px expands, and any other
                // height, including 0, collapses to 120px.
                if(lp.height == (int)(getResources().getDisplayMetrics().density * 60)){
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    topBarSearchInfo.setLayoutParams(lp);
                    imgMenuMore.setImageResource(R.drawable.btn_more_ghost);
                }
                else{
                    lp.height = (int)(getResources().getDisplayMetrics().density * 60);
                    topBarSearchInfo.setLayoutParams(lp);
                    imgMenuMore.setImageResource(R.drawable.btn_more);
                }

            }
        });

        splitFrame = (FrameLayout) rootView.findViewById(R.id.splitscreen_right_frame);
        btnSplit = (Button) rootView.findViewById(R.id.btn_splitscreen);

        // Sets the split button's visibility and enabled state for the current device and
        // orientation before its listener exists.
        splitBtnControl();

        splitActive = false;
        btnSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any shown detail is removed first, so neither the right pane nor the main
                // container keeps a stale detail after the toggle.
                removeDetailFragment();
                if(!splitActive) {
                    splitFrame.setVisibility(View.VISIBLE);
                    splitActive = true;
                    // Opening the pane performs a click on the view the adapter gives for position
                    // 0, so the first item can be shown on the right at once.
                    if (newsList.size() > 0) {
                        naa.getLayoutAtPosition(0).performClick();
                    }

                    // API 21 and up take the theme-aware getDrawable; older releases use the
                    // single-argument form.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_disabled, getActivity().getTheme()));
                    }
                    else{
                        btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_disabled));
                    }
                }
                else{
                    splitFrame.setVisibility(View.GONE);
                    splitActive = false;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail, getActivity().getTheme()));
                    }
                    else{
                        btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail));
                    }

                }
            }
        });

        Button btnBell = (Button) rootView.findViewById(R.id.btn_bell);

        btnBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The notifications node uses page type "TcpNews" under this fragment's node;
                // every press records a navigation step and replaces the main container.
                if(notificationsFragment == null) {
                    notifyNode = new Node();
                    notifyNode.setPageType("TcpNews");
                    notifyNode.setParent(navigationNode);
                    notifyNode.setParentId(navigationNode.getId());

                    notificationsFragment = TcpNotifications.newInstance(notifyNode, 0);
                }

                AppNavigationTree.getInstance().addStep(notificationsFragment);
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.container, notificationsFragment);
                ft.commit();
            }
        });

        // Starts a fresh shared search in live advanced mode. The handler is registered before the
        // request is sent, so the reply reaches this fragment.
        Search.currentSearch = new Search();
        Search.currentSearch.command = "getNews";
        Search.currentSearch.params.setForAdvancedSearch("live");
        TcpHelper.getInstance().listen(new TcpHandler());
        callSearch();


        return rootView;
    }




    @Override
    public void onPause(){
        // Leaving the screen closes the split pane, removes the detail and resets the button
        // drawable, so the fragment comes back in single-pane mode.
        if(splitFrame != null && splitFrame.getVisibility() == View.VISIBLE){
            splitFrame.setVisibility(View.GONE);
            removeDetailFragment();
            splitActive = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail, getActivity().getTheme()));
            }
            else{
                btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail));
            }
        }
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new handler on each resume routes replies to this fragment again after another screen
        // listened. The badge is refreshed, and notificationsFragment is cleared so the bell
        // builds a new one.
        TcpHelper.getInstance().listen(new TcpHandler());
        updateBell();
        notificationsFragment = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Portrait cannot hold the split pane, so it is closed; the button state and badge shape
        // are then recomputed for the new configuration.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && splitFrame != null && splitFrame.getVisibility() == View.VISIBLE){
            splitFrame.setVisibility(View.GONE);
            removeDetailFragment();
            splitActive = false;
        }
        splitBtnControl();
        setNotificationAspectRatio();
    }

    private void setNotificationAspectRatio(){
        backNotifies = (RelativeLayout) rootView.findViewById(R.id.back_notifies);
        // Posted so the badge has been measured; it is made square using its larger side, so a
        // 20x30 badge becomes 30x30.
        backNotifies.post(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) backNotifies.getLayoutParams();

                int width = backNotifies.getWidth();
                int height = backNotifies.getHeight();

                if(height > width){
                    layoutParams.width = height;
                    layoutParams.height = height;

                }
                else{
                    layoutParams.width = width;
                    layoutParams.height = width;
                }

                backNotifies.setLayoutParams(layoutParams);
            }
        });
    }




    private void splitBtnControl(){
        // The split button exists only on tablets.
        btnSplit.setVisibility((Utils.isTablet(getActivity()) ? View.VISIBLE : View.GONE)); // Hide or show btnSplit depending the device


        boolean landscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Outside landscape the button is disabled, drawn at 60% opacity and reset to the
        // btn_split_detail drawable. In landscape it is only re-enabled, and its drawable keeps
        // whatever the toggle last set.
        if(!landscape){
            btnSplit.setEnabled(false);
            btnSplit.setAlpha(.6f);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail, getActivity().getTheme()));
            }
            else{
                btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail));
            }
        }
        else{
            btnSplit.setEnabled(true);
            btnSplit.setAlpha(1f);
        }
    }

    private void removeDetailFragment(){
        // Does nothing if no detail was ever opened; the instance stays in detailFragment for
        // reuse.
        if(detailFragment != null){
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(detailFragment).commit();
        }
    }

    private void updateBell(){
        backNotifies = (RelativeLayout) rootView.findViewById(R.id.back_notifies);
        final Button btnBell = (Button) rootView.findViewById(R.id.btn_bell);
        final TextView txtNotifiesCount = (TextView) rootView.findViewById(R.id.txt_notifies_count);

        // The badge shows the user's notifiesTotal. Zero hides it, and a positive count switches
        // the bell to its "on" drawable; the zero case leaves the bell drawable as it was.
        final int notifications = User.getCurrentUser().notifiesTotal;
        txtNotifiesCount.setText((Integer.toString(notifications)));

        if(notifications == 0){
            backNotifies.setVisibility(View.INVISIBLE);
        }
        else {
            backNotifies.setVisibility(View.VISIBLE);
            btnBell.setBackgroundResource(R.drawable.btn_bell_on);
            setNotificationAspectRatio();
        }
    }

    private void callSearch() {
        try {
            // Serialises the shared search; if JSON building fails, the error is logged and
            // nothing is sent.
            String message = Search.currentSearch.toJSON().toString();
            TcpHelper.getInstance().sendMessage(message);
        } catch (JSONException jse) {
            Log.d("CITYDEBUG", jse.getMessage());
        }
    }

    /**
     * msg.what carries a connection status and msg.obj a JSON reply text. The status is handled
     * first; processing then continues only when a payload is present.
     */
    private class TcpHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // On an unknown host or I/O error, the list becomes a single "Waiting for connection"
            // row and a new connection is requested with this same handler.
            if (msg.what == TcpHelper.ERR_UNKNOWN_HOST || msg.what == TcpHelper.ERR_IO) {
                newsList.clear();
                newsList.add(new News("Waiting for connection"));
                naa.notifyDataSetChanged();
                TcpHelper.getInstance().getConnection(this);
            } else if (msg.what == TcpHelper.ERR_NONE) {
                if(getActivity() != null) { //Prevent error. Need to manage message sequence
                    SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                    // Credentials come from the activity's private preferences; String.valueOf
                    // turns a missing value into the text "null" in the login request.
                    String username = prefs.getString("username", null);
                    String password = prefs.getString("password", null);
                    String server = prefs.getString("server", null);

                    try {
                        JSONObject loginParams = new JSONObject();
                        loginParams.put("username", String.valueOf(username));
                        loginParams.put("password", String.valueOf(password));
                        JSONObject login = new JSONObject();
                        login.put("command", "login");
                        login.put("params", loginParams);
                        login.put("app_socket", "true");
                        TcpHelper.getInstance().sendMessage(login.toString());
                    } catch (JSONException jse) {
                        Log.d("CITYDEBUG", jse.getMessage());
                    }
                }
            }

            // Pure status messages carry no payload and stop here.
            if(msg == null || msg.obj == null)
                return;

            Log.d("CITYDEBUG", "Message: " + msg.obj.toString());
            try {
                JSONObject response = new JSONObject(msg.obj.toString());

                // getString throws JSONException when "command" is missing; the outer catch logs
                // it and the progress dialog is still dismissed.
                final String command = response.getString("command");

                // A login reply asks the drawer to run a simple search with empty text; nothing
                // else in that reply is read.
                if(command.equals("login")){
                    if(getActivity() != null)
                        ((MainActivity) getActivity()).getDrawer().performSimpleSearch("");
                    return;
                }

                // While the notifications fragment has a request in flight, busy is released and
                // only pushNews replies get through to this list.
                if(notificationsFragment != null && notificationsFragment.isCalling()){
                    busy = false;

                    if(command == null || !command.equals("pushNews"))
                        return;

                }


                // The server-assigned id, if the first result has one, goes on the current search.
                // The search is stored in the user's saved list, and a separate getNews with its
                // output mode is sent without replacing Search.currentSearch.
                if (command.equals("saveUserSearch")) {
                   if(response.getJSONArray("results").getJSONObject(0).has("id")) {
                        int searchId = response.getJSONArray("results").getJSONObject(0).getInt("id");
                        Search.currentSearch.id = searchId;
                    }
                    User.getCurrentUser().savedSearches.add(Search.currentSearch);


                    live = (Search.currentSearch.params.news_output_mode.equals("live_filtered"));

                    try {
                        Search search = new Search();
                        search.command = "getNews";
                        search.params.setForAdvancedSearch(Search.currentSearch.params.news_output_mode.toString());

                        String message = search.toJSON().toString();

                        TcpHelper.getInstance().sendMessage(message);

                    } catch (JSONException jse) {
                        Log.d("CITYDEBUG", jse.getMessage());
                    }
                    return;
                }
                else if(command.equals("removeUserSearch")){
                    // Deletes the saved search whose id the reply gives in "search_id".
                    int searchId = response.getInt("search_id");
                    User.getCurrentUser().deleteSearch(searchId);
                    return;
                }
                else if (command.equals("getNews")) {
                    // A positive start_from means an appended page, so the trailing loading row is
                    // dropped. Page zero clears the list and installs the scroll callback that
                    // asks for later pages.
                    busy = false;

                   if(Search.currentSearch.params.start_from != null && Search.currentSearch.params.start_from > 0)
                        newsList.remove(newsList.size() - 1);
                    else {
                        newsList.clear();

                        naa.subscribeScroll(new AsyncCallback() {
                            @Override
                            public void OnAsyncCallback(Object caller, Object asyncResult) {
                                // A page is requested only when a page size is known, the list
                                // holds more than one page and no request is pending. For example,
                                // with results_for_page 20, a list of 21 rows and start_from 0, it
                                // asks for page 1 of news strictly older than row 19's date.
                                if(Search.currentSearch.params.results_for_page != null && newsList.size() > Search.currentSearch.params.results_for_page && !busy){
                                    Log.d("CITYDEBUG", "Getting page: " + (Search.currentSearch.params.start_from + 1));

                                    News lastNews = newsList.get(newsList.size()-2);

                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(lastNews.date);

                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    String subQueryDate =  sdf.format(cal.getTime());

                                    // command holds "getNews" from the reply, which restores it
                                    // after a detail click switched the shared search to
                                    // getNewsContent.
                                    Search.currentSearch.command = command;
                                    Search.currentSearch.params.start_from = Search.currentSearch.params.start_from + 1;
                                    Search.currentSearch.params.subquery = "(`news`.`date` < '" + subQueryDate + "')";
                                    Search.currentSearch.params.inner_mode = "append";
                                    Search.currentSearch.params.order_mode = "DESC";

                                    busy = true;
                                    callSearch();
                                }
                            }
                        });

                    }

                    // Live mode is news_output_mode equal to "live", or a NewsOutputMode object
                    // whose type is "live". It shows the Live title, the date and an info bar of
                    // height 0 whatever the density.
                    if ((Search.currentSearch.params.news_output_mode != null && Search.currentSearch.params.news_output_mode.equals("live"))
                            || (Search.currentSearch.params.news_output_mode != null && Search.currentSearch.params.news_output_mode.getClass().equals(Search.Params.NewsOutputMode.class) && ((Search.Params.NewsOutputMode) Search.currentSearch.params.news_output_mode).type.equals("live"))) {

                        // The reply may come while the fragment is detached: its kept rootView gives the resources
                        txtPageTitle.setText(R.string.Live); // Set Page Title
                        LinearLayout topBarSearchInfo = (LinearLayout) rootView.findViewById(R.id.top_bar_search_info);
                        ViewGroup.LayoutParams lp = topBarSearchInfo.getLayoutParams();                     // Shrink information bar
                        lp.height = (int)rootView.getResources().getDisplayMetrics().density * 0;
                        displayDate.setVisibility(View.VISIBLE);                                            // Display date
                    }
                    else {

                        // In filtered mode a saved-search name takes priority, and a name equal to
                        // that literal leaves the description empty. Otherwise params.name becomes
                        // the description with the Quick Search title, and the default
                        // quick-search text is the last fallback.
                        txtPageTitle.setText(R.string.Filtered_Live);

                        final TextView txtSearchDescription = (TextView) rootView.findViewById(R.id.txt_search_description);
                        if (Search.currentSearch.name != null && !Search.currentSearch.name.equals("")) {
                            if(Search.currentSearch.name.equals("Ricerca salvata")){
                                txtSearchDescription.setText("");
                            }
                            else {
                                txtSearchDescription.setText(Search.currentSearch.name);
                            }

                        }
                        else if(Search.currentSearch.params.name != null && !Search.currentSearch.params.name.equals("")){ // Set title
                            txtSearchDescription.setText(Search.currentSearch.params.name);
                            txtPageTitle.setText(R.string.Quick_Search);
                        }
                        else {
                            txtSearchDescription.setText(R.string.quick_search);
                        }

                        LinearLayout topBarSearchInfo = (LinearLayout) rootView.findViewById(R.id.top_bar_search_info);
                        ViewGroup.LayoutParams lp = topBarSearchInfo.getLayoutParams();
                        lp.height = (int) (rootView.getResources().getDisplayMetrics().density * 60);

                        // Each info row is shown only when its filter is set. These are a
                        // non-empty keyword, into_text equal to 1, a marker colour with automation
                        // on, and agency_category 1 with at least one agency.
                        if(Search.currentSearch.params.keyword != null && !Search.currentSearch.params.keyword.equals("")) {
                            final TextView txtKeywordDisplay = (TextView) rootView.findViewById(R.id.txt_keywords_display);
                            txtKeywordDisplay.setText(Search.currentSearch.params.keyword);
                            rootView.findViewById(R.id.ll_keyword).setVisibility(View.VISIBLE);
                        }
                        else{
                            rootView.findViewById(R.id.ll_keyword).setVisibility(View.GONE);
                        }

                        if(Search.currentSearch.params.into_text != null && Search.currentSearch.params.into_text == 1){
                            rootView.findViewById(R.id.txt_search_in_text).setVisibility(View.VISIBLE);
                        }
                        else{
                            rootView.findViewById(R.id.txt_search_in_text).setVisibility(View.GONE);
                        }

                        if(Search.currentSearch.params.automation_on != null && Search.currentSearch.params.automation_on != 0 && Search.currentSearch.params.marker_color != null){
                            rootView.findViewById(R.id.viw_marker_color).setBackgroundColor(Color.parseColor(Search.currentSearch.params.marker_color));
                            rootView.findViewById(R.id.ll_marker_color).setVisibility(View.VISIBLE);
                        }
                        else{
                            rootView.findViewById(R.id.ll_marker_color).setVisibility(View.GONE);
                        }

                        if((Search.currentSearch.params.agency_category != null && Search.currentSearch.params.agency_category == 1) && Search.currentSearch.params.agency != null && Search.currentSearch.params.agency.length > 0){
                            final TextView txtSearchAgencies = (TextView) rootView.findViewById(R.id.txt_search_agencies);
                            String agencyFilterString = "";

                            // Each agency's name is looked up in Agency.agencies, and its channels
                            // follow, each indented by a tab; an agency A with channels x and y
                            // gives "A\n\tx\n\ty\n".
                            for(Search.Agency agency : Search.currentSearch.params.agency){
                                String agencyName = Agency.agencies.get(agency.agency).name;
                                agencyFilterString += agencyName + "\n";

                                for(String channel : agency.channel){
                                    agencyFilterString += "\t" + channel + "\n";
                                }
                            }
                            txtSearchAgencies.setText(agencyFilterString);
                            rootView.findViewById(R.id.ll_agency_filter).setVisibility(View.VISIBLE);
                        }
                        else
                            rootView.findViewById(R.id.ll_agency_filter).setVisibility(View.GONE);

                        displayDate.setVisibility(View.GONE);
                    }
                } else if (command.equals("applyUserSearch") || command.equals("updateUserSearch")) {
                    // The new getNews search shares the same params object, so setting the output
                    // mode and send_results_to "client" also changes the old search's params; it
                    // then becomes Search.currentSearch and is sent.
                    live = (Search.currentSearch.params.news_output_mode.equals("live_filtered"));

                    try {
                        Search search = new Search();
                        search.command = "getNews";
                        search.name = Search.currentSearch.name;
                        search.params = Search.currentSearch.params;
                        search.params.setForAdvancedSearch(Search.currentSearch.params.news_output_mode.toString());
                        search.params.send_results_to = "client";

                        Search.currentSearch = search;

                        String message = Search.currentSearch.toJSON().toString();

                        TcpHelper.getInstance().sendMessage(message);
                    } catch (JSONException jse) {
                        Log.d("CITYDEBUG", jse.getMessage());
                    }
                    return;
                }

                // The remaining replies, such as getNews, pushNews and getNewsContent, carry their
                // items in "results".
                JSONArray results = response.getJSONArray("results");

                for (int n = 0; n < results.length(); n++) {
                    JSONObject jsonNews = results.getJSONObject(n);
                    News news = new News(jsonNews);
                    boolean add = command != null;
                    if(command != null) {
                        // A pushed item is shown only in live mode and is never appended. If any
                        // of its automation ids matches one of the user's automations, it also
                        // raises notifiesTotal, is prepended to notifies, updates the badge and
                        // plays the default notification sound when attached.
                        if (command.equals("pushNews")) {
                            if(live)
                                newsList.add(0, news);
                            if (news.automations.size() > 0) {
                                boolean found = false;
                                for(Integer automationId : news.automations){
                                    if(User.getCurrentUser().getUserAutomationById(automationId) != null)
                                        found = true;
                                }
                                if(found) {

                                    User.getCurrentUser().notifiesTotal++;
                                    User.getCurrentUser().notifies.add(0, news);
                                    updateBell();

                                    if (getActivity() != null){
                                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        Ringtone r = RingtoneManager.getRingtone(getActivity().getApplicationContext(), notification);
                                        r.play();
                                    }

                                }
                            }
                            add = false;
                        }
                        else if(command.equals("getNewsContent")){
                            // Each result's content is copied into the clicked news and passed to
                            // the detail fragment; with several results the last one wins.
                            detailNews.content = news.content;
                            detailFragment.setNews(detailNews);
                            add = false;
                        }
                    }
                    if (add)
                        newsList.add(news);

                }

                // After a non-empty getNews page, a loading row is appended once the list has more
                // than 5 entries. A 20-item first page gives 21 rows, and the next page removes
                // the extra row before adding its own.
                if (command.equals("getNews") && newsList.size() > 5 && results.length() > 0)
                    newsList.add(new News(rootView.getContext().getString(R.string.loading)));

                // An empty first page shows a single "no results" row; the warning dialog appears
                // only for a quick search that has params.name but no saved name.
                if (command.equals("getNews") && newsList.size() == 0 && results.length() == 0) {
                    Log.d("CITYDEBUG", "NO NEW RESULT FOR SEARCH");
                    newsList.add(new News(rootView.getContext().getString(R.string.no_results)));

                    if((Search.currentSearch.name == null || Search.currentSearch.name.isEmpty()) && Search.currentSearch.params.name != null && !Search.currentSearch.params.name.equals("")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rootView.getContext());
                        alertDialogBuilder.setTitle(R.string.warning);
                        alertDialogBuilder.setMessage(R.string.no_results_today_news);           //WARNING MESSAGE
                        alertDialogBuilder.setPositiveButton("Ok", null);
                        alertDialogBuilder.show();
                    }
                }
                // getNewsContent changes only the detail view, so the list is not refreshed for
                // it.
                if (!command.equals("getNewsContent"))
                    naa.notifyDataSetChanged();

            } catch (JSONException jse) {
                Log.d("CITYDEBUG", "ERROR: Json Exception: " + jse.getMessage());
            }

            // Any handled message, including connection errors and ignored replies, closes the
            // progress dialog that a keyword search opened.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }


        }

    }
    /**
     * Run from the drawer's search action. Both branches clear the list and send
     * Search.currentSearch as it stands. An empty keyword returns to live mode; a keyword leaves
     * live mode and shows the progress dialog until the next reply.
     */
    private void doSimpleSearch(){
        // SIMPLE SEARCH
        if (Search.currentSearch.params.keyword == null || Search.currentSearch.params.keyword.equals("")) { // Reset search
            live = true;
            newsList.clear();
            naa.notifyDataSetChanged();
            callSearch();
        } else { // Standard search
            live = false;
            newsList.clear();
            naa.notifyDataSetChanged();
            callSearch();
            progressDialog.show();
        }

    }


}
