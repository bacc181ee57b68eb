/*
 * Shows a paged list of notification news received over the shared TCP connection, with an
 * optional split pane on tablets for reading one item. onResume registers a TcpHandler with the
 * TcpHelper singleton and sends a getNews request built in the static Search.notifySearch. Replies
 * arrive as Messages whose text is parsed into newsList, which the NewsArrayAdapter displays.
 * Tapping a row opens a TcpDetail fragment and requests getNewsContent, whose reply fills that
 * fragment; scrolling past the first page sends further getNews requests for older news. The bell
 * badge mirrors User.getCurrentUser().notifiesTotal.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.cylanix.agibrowserdroid.news.News;
import com.cylanix.agibrowserdroid.news.Search;
import com.cylanix.agibrowserdroid.news.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TcpNotifications extends CityFragment {
    private boolean fake = false;
    /**
     * Stops a second page request from going out while one is pending: the scroll callback sets it
     * when it sends a page, and any getNews reply clears it.
     */
    private boolean busy = false;

    private NewsArrayAdapter naa;
    /**
     * Backing list shared with the adapter, so it is mutated in place and never reassigned; it is
     * created only in newInstance, which is therefore the required way to build this fragment. Its
     * last element can be a "loading" placeholder row.
     */
    private ArrayList<News> newsList;
    /**
     * Set whenever a request is sent and cleared only in response(); read by callers through
     * isCalling().
     */
    private boolean calling;
    /**
     * While true, response() takes the detail branch, and it resets the flag there.
     */
    private boolean forDetail;
    private FrameLayout splitFrame;
    /**
     * Split toggle state, kept in step with splitFrame visibility by the split button and by
     * onConfigurationChanged.
     */
    private boolean splitActive;
    /**
     * Created on the first row click and reused for every later click, so only the first clicked
     * id reaches TcpDetail.newInstance; later items reach it through setNews when their content
     * arrives.
     */
    private TcpDetail detailFragment;
    private News detailNews;
    private Button btnSplit;

    public boolean isCalling() {
        return calling;
    }

    /**
     * id and ids are fields inherited from CityFragment.
     */
    public static TcpNotifications newInstance(Node navigationNode, Integer id) {
        TcpNotifications fragment = new TcpNotifications();
        fragment.navigationNode = navigationNode;
        fragment.id = id;
        fragment.ids = new ArrayList<Integer>();
        fragment.newsList = new ArrayList<News>();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_tcp_notifications, container, false);

        Button backButton = (Button) rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Detaching the handler stops replies from reaching this fragment after it is
                // left; clearing the list makes the next visit start empty.
                TcpHelper.getInstance().listen(null);
                newsList.clear();
                ((MainActivity)getActivity()).onBackPressed();
            }
        });

        // Reads views from rootView, so it can only run after inflation.
        updateBell();

        naa = new NewsArrayAdapter(rootView.getContext(), R.layout.news_row, newsList);


        final ListView lstNews = (ListView) rootView.findViewById(R.id.lst_news);

        lstNews.setAdapter(naa);

        // The adapter reports a row click with the clicked News as asyncResult.
        naa.subscribeClick(new AsyncCallback(){
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                detailNews = (News)asyncResult;

                if (detailFragment == null){
                    Node detailNode = new Node();
                    detailNode.setPageType("TcpDetail");
                    detailNode.setParent(navigationNode);
                    detailNode.setParentId(navigationNode.getId());

                    detailFragment = TcpDetail.newInstance(detailNode, detailNews.id);
                }

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();

                // The right frame is used only on a tablet while it is visible; otherwise the
                // detail replaces the whole container and is recorded as a navigation step so back
                // returns to this list.
                if (Utils.isTablet(getActivity()) && splitFrame.getVisibility() == View.VISIBLE) {
                    ft.replace(R.id.splitscreen_right_frame, detailFragment);
                }
                else {
                    AppNavigationTree.getInstance().addStep(detailFragment);
                    ft.replace(R.id.container, detailFragment);
                }
                ft.commit();

                // Reuses the shared notifySearch object; the scroll callback writes "getNews" back
                // into command before paging, so this overwrite does not break later pages.
                Search.notifySearch.command = "getNewsContent";
                Search.notifySearch.params.news_id = detailNews.id;
                callSearch();
            }
        });

        Log.d("CITYDEBUG", "Init Notifications Page");

        rootView.findViewById(R.id.btn_sendmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent;
                sendIntent  = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                List<News> selectedNews = naa.getCheckedNews();
                if (selectedNews.size() > 0) {
                    // Titles of the checked rows are joined with CRLF, e.g. checked titles "A" and
                    // "B" give "A\r\nB\r\n".
                    String texts = "";
                    for (News news : selectedNews) {
                        texts += news.title + "\r\n";
                    }
                    sendIntent.putExtra(Intent.EXTRA_TEXT, texts);
                    startActivity(Intent.createChooser(sendIntent, "Send Email"));
                }
                else {
                    // With nothing checked, a warning dialog is shown instead of the share
                    // chooser.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(rootView.getContext());
                    alertDialogBuilder.setTitle(R.string.warning);
                    alertDialogBuilder.setMessage(R.string.select_news);
                    alertDialogBuilder.setPositiveButton("Ok", null);
                    alertDialogBuilder.show();
                }
            }
        });

        // Must be looked up before any row click or rotation, since both the click callback and
        // onConfigurationChanged read it.
        splitFrame = (FrameLayout)rootView.findViewById(R.id.splitscreen_right_frame);
        btnSplit = (Button) rootView.findViewById(R.id.btn_splitscreen);
        splitBtnControl();
        // The split pane always starts closed on each view creation.
        splitActive = false;
        btnSplit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops any shown detail first, so toggling never leaves a detail in the pane or
                // container it no longer belongs to.
                removeDetailFragment();
                if (!splitActive) {
                    splitFrame.setVisibility(View.VISIBLE);
                    splitActive = true;
                    // Opening the pane auto-selects the first row so the right side is not empty;
                    // skipped when the list is empty.
                    if (newsList.size() > 0) {
                        naa.getLayoutAtPosition(0).performClick();
                    }
                    // The getDrawable overload taking a theme exists from API 21; older versions
                    // fall back to the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_disabled, getActivity().getTheme()));
                    }
                    else {
                        btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_disabled));
                    }
                }
                else {
                    splitFrame.setVisibility(View.GONE);
                    splitActive = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail, getActivity().getTheme()));
                    }
                    else {
                        btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail));
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Visible only on tablets. In portrait the button is disabled, dimmed to 60% opacity and reset
     * to the split-detail icon; in landscape it is enabled and fully opaque with its icon left as
     * it is.
     */
    private void splitBtnControl() {
        btnSplit.setVisibility(Utils.isTablet(getActivity()) ? View.VISIBLE : View.GONE);
        boolean landscape = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (!landscape) {
            btnSplit.setEnabled(false);
            btnSplit.setAlpha(0.6f);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail, getActivity().getTheme()));
            }
            else {
                btnSplit.setBackground(getActivity().getResources().getDrawable(R.drawable.btn_split_detail));
            }
        }
        else {
            btnSplit.setEnabled(true);
            btnSplit.setAlpha(1f);
        }

    }

    private void removeDetailFragment() {
        if (this.detailFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.remove(detailFragment).commit();
            // Runs the removal at once, so a replace committed in the same click does not queue
            // behind it.
            fragmentManager.executePendingTransactions();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // A new handler is installed on every resume and stays the receiver until the back button
        // detaches it.
        TcpHelper.getInstance().listen(new TcpHandler());

        // A fresh search restarts paging at offset 0 with 10 results per page, discarding any
        // subquery left over from earlier scrolling.
        Search.notifySearch = new Search();
        Search.notifySearch.command = "getNews";
        Search.notifySearch.params.start_from = 0;
        Search.notifySearch.params.results_for_page = 10;
        Search.notifySearch.params.setForNotifications();

        try {
            calling = true;
            this.fake = false;
            String message = Search.notifySearch.toJSON().toString();
            TcpHelper.getInstance().sendMessage(message);
        } catch (JSONException e) {
            Log.d("CITYDEBUG", e.getMessage());
        }

    }

    private void setNotificationAspectRatio() {
        // Forzo un'altezza uguale a quella della larghezza per il tasto back
        final RelativeLayout backNotifies = (RelativeLayout) rootView.findViewById(R.id.back_notifies);
        // Posted so it runs after layout, when getWidth and getHeight hold measured sizes.
        backNotifies.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)backNotifies.getLayoutParams();
                int w = backNotifies.getWidth();
                int h = backNotifies.getHeight();
                // The badge becomes a square with the larger side, e.g. 40 wide by 24 high becomes
                // 40 by 40.
                if (h > w) {
                    layoutParams.width = h;
                    layoutParams.height = h;
                }
                else {
                    layoutParams.width = w;
                    layoutParams.height = w;
                }
                backNotifies.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The split pane exists only in landscape, so rotating to portrait while it is open closes
        // it, drops the detail and resets the toggle before the button is re-evaluated.
        if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)&&(splitFrame.getVisibility() == View.VISIBLE)) {
            splitFrame.setVisibility(View.GONE);
            removeDetailFragment();
            splitActive = false;
        }
        splitBtnControl();
        setNotificationAspectRatio();
    }

    /**
     * Sends whatever Search.notifySearch currently holds; used both for detail content and for the
     * next page.
     */
    private void callSearch() {
        try {
            this.fake = true;
            calling = true;
            String message = Search.notifySearch.toJSON().toString();
            TcpHelper.getInstance().sendMessage(message);
        } catch (JSONException e) {
            Log.e("CITYDEBUG", e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives TcpHelper messages: msg.what carries the connection state and msg.obj the reply
     * text. The three checks are separate ifs, so one message can pass more than one.
     */
    private class TcpHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // On a connection error the list shows a single placeholder row and TcpHelper is asked
            // to reconnect, reporting back to this same handler.
            if ((msg.what == TcpHelper.ERR_UNKNOWN_HOST)||(msg.what == TcpHelper.ERR_IO)) {
                newsList.clear();
                newsList.add(new News("Waiting for connection"));
                naa.notifyDataSetChanged();
                TcpHelper.getInstance().getConnection(this);
            }
            if ((msg.what == TcpHelper.ERR_NONE)&&(getActivity() != null)) {
                // Connessione Ok: inizio comunicazione
                SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                String username = sharedPref.getString("username", null);
                String password = sharedPref.getString("password", null);
                // Logs in with the stored credentials; JSONObject.quote escapes each value and
                // wraps it in quotes so it forms a valid JSON string.
                TcpHelper.getInstance().sendMessage("{\"command\":\"login\",\"params\":{\"username\":" + JSONObject.quote(username) + ",\"password\":" + JSONObject.quote(password) + "}, \"app_socket\" : \"true\"}");
            }
            if ((msg != null)&&(msg.obj != null)) {
                Log.d("CITYDEBUG", "Message: " + msg.obj.toString());

                try {
                    JSONObject response = new JSONObject(msg.obj.toString());
                    String command = response.getString("command");
                    // A login reply starts an empty-text search through the drawer instead of
                    // filling this list.
                    if (command.equals("login")) {
                        if (getActivity() != null)
                            ((MainActivity)getActivity()).getDrawer().performSimpleSearch("");
                    }
                    else {
                        if (command.equals("getNews")) {
                            busy = false;
                            // A later page removes the trailing "loading" row added after the
                            // previous page; the first page instead installs the scroll pager.
                            if ((Search.notifySearch.params.start_from != null)&&(Search.notifySearch.params.start_from > 0)) {
                                newsList.remove(newsList.size()-1);
                            }
                            else {
                                naa.subscribeScroll(new AsyncCallback() {
                                    @Override
                                    public void OnAsyncCallback(Object caller, Object asyncResult) {
                                        // Paging only starts once the list holds more than one
                                        // page, e.g. with 10 per page it needs 11 items: ten news
                                        // plus the placeholder.
                                        if ((Search.notifySearch.params.results_for_page != null) && (newsList.size() > Search.notifySearch.params.results_for_page) && (!busy)) {
                                            Log.d("CITYDEBUG", "Getting page: " + (Search.notifySearch.params.start_from + 1));
                                            // Second to last is the oldest real news, since the
                                            // last element is the placeholder; the next page asks
                                            // for news strictly older than its date.
                                            News lastNews = newsList.get(newsList.size() - 2);
                                            Calendar cal = Calendar.getInstance();
                                            cal.setTime(lastNews.date);
                                            // Formats the date as a SQL DATETIME literal to match
                                            // the quoted comparison in the subquery.
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            String subQueryDate = sdf.format(cal.getTime());
                                            // command is the enclosing reply's value, "getNews",
                                            // restoring it after a detail request changed it.
                                            Search.notifySearch.command = command;
                                            Search.notifySearch.params.start_from++;
                                            Search.notifySearch.params.subquery = "(`news`.`date` < '" + subQueryDate + "')";
                                            Search.notifySearch.params.inner_mode = "append";
                                            Search.notifySearch.params.order_mode = "DESC";
                                            Search.notifySearch.params.setForNotifications();
                                            busy = true;
                                            callSearch();
                                        }
                                    }
                                });
                            }
                        }
                        // Every command except login must carry a results array; a missing one
                        // raises a JSONException, which is logged below.
                        JSONArray results = response.getJSONArray("results");
                        for (int n = 0; n < results.length(); n++) {
                            JSONObject jsonNews = results.getJSONObject(n);
                            News news = new News(jsonNews);
                            if (command != null) {
                                if (command.equals("pushNews")) {
                                    // A push is kept only if one of its automation ids belongs to
                                    // the current user; each kept push raises the total and plays
                                    // the default notification sound.
                                    if (news.automations.size() > 0) {
                                        boolean found = false;
                                        for (Integer automationId: news.automations) {
                                            if (User.getCurrentUser().getUserAutomationById(automationId) != null){
                                                found = true;
                                            }
                                        }
                                        if (found) {
                                            User.getCurrentUser().notifiesTotal++;
                                            newsList.add(news);

                                            // Audio notifica
                                            if (getActivity() != null) {
                                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                                Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), notification);
                                                ringtone.play();
                                            }
                                        }
                                    }
                                } else {
                                    if (command.equals("getNewsContent")) {
                                        // detailNews was set by the row click that sent this
                                        // request.
                                        detailNews.content = news.content;
                                        detailFragment.setNews(detailNews);
                                    } else {
                                        newsList.add(news);
                                    }
                                }
                            }
                        }
                        updateBell();
                        naa.notifyDataSetChanged();
                        // The loading row is appended only after a non-empty getNews page and only
                        // when more than 5 items are listed; the next page reply removes it.
                        if ((command.equals("getNews"))&&((newsList.size() > 5)&&(results.length() > 0))) {
                            newsList.add(new News(rootView.getContext().getString(R.string.loading)));
                        }
                        if ((command.equals("getNews"))&&(newsList.size() == 0)&&(results.length() == 0)) {
                            Log.d("CITYDEBUG", "NO NEW RESULT FOR SEARCH");
                        }
                        // Refreshes again so the placeholder just added is displayed.
                        if (!command.equals("getNewsContent")) {
                            naa.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException jse) {
                    Log.d("CITYDEBUG", "ERROR: Json Exception: " + jse.getMessage());
                }

            }
        }
    }

    /**
     * Takes notifications from User.getCurrentUser().notifies: the detail branch copies content
     * from its first element, otherwise the list is replaced with them and Search.currentSearch is
     * sent again.
     */
    public void response(JSONObject response){
        calling = false;
        if (forDetail) {
            forDetail = false;
            News news = User.getCurrentUser().notifies.get(0);
            detailNews.content = news.content;
            detailFragment.setNews(detailNews);
        }
        else {
            // A trailing item with id 0 is dropped before the list is cleared and refilled.
            if ((newsList.size()>0) && (newsList.get(newsList.size() - 1).id == 0)) {
                newsList.remove(newsList.size() - 1);
            }
            newsList.clear();
            newsList.addAll(User.getCurrentUser().notifies);
            naa.notifyDataSetChanged();
            Log.d("CITYDEBUG", "Send fake request");
            try {
                this.fake = true;
                calling = true;
                String message = Search.currentSearch.toJSON().toString();
                TcpHelper.getInstance().sendMessage(message);
            } catch (JSONException e) {
                Log.e("CITYDEBUG", e.getMessage());
            }
        }

    }

    /**
     * The count text is always set; at zero the badge is made INVISIBLE, keeping its layout space,
     * otherwise it is shown with the lit bell and squared.
     */
    private void updateBell() {
        RelativeLayout backNotifies = (RelativeLayout) rootView.findViewById(R.id.back_notifies);
        Button btnBell = (Button) rootView.findViewById(R.id.btn_bell);
        TextView txtNotifiesCount = (TextView) rootView.findViewById(R.id.txt_notifies_count);

        int notifications = User.getCurrentUser().notifiesTotal;
        txtNotifiesCount.setText(Integer.toString(notifications));

        if (notifications == 0) {
            backNotifies.setVisibility(View.INVISIBLE);
        }
        else {
            backNotifies.setVisibility(View.VISIBLE);
            btnBell.setBackgroundResource(R.drawable.btn_bell_on);
            setNotificationAspectRatio();
        }

    }

}
