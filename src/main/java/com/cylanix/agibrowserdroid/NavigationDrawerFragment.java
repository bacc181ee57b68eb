package com.cylanix.agibrowserdroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.news.Search;
import com.cylanix.agibrowserdroid.news.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 * The list shows the main node at position 0 and its child k-1 at position k. While logged in,
 * the drawer also holds the news controls: quick search, saved searches, send by mail and logout.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    private ListView mDrawerListView;
    private ArrayAdapter<String> mNodesAdapter;
    private List<String> mNodeTitles = new ArrayList<String>();

    private View mNewsControls;
    private EditText mSearchText;
    private Button mSendMailButton;
    private boolean mSendEmailEnabled = false;

    /**
     * Receives the drawer's searches; set by the live news page.
     */
    private AsyncCallback mSearchListener;

    /**
     * Receives the "send by mail" requests; set by the live news page.
     */
    private AsyncCallback mSendListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment handle the action bar's Home button
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView = (ListView) rootView.findViewById(R.id.lst_drawer_nodes);
        mNodesAdapter = new ArrayAdapter<String>(rootView.getContext(),
                android.R.layout.simple_list_item_1, android.R.id.text1, mNodeTitles);
        mDrawerListView.setAdapter(mNodesAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        mNewsControls = rootView.findViewById(R.id.ll_drawer_news);

        mSearchText = (EditText) rootView.findViewById(R.id.edt_drawer_search);
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    quickSearch();
                    return true;
                }
                return false;
            }
        });

        rootView.findViewById(R.id.btn_drawer_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickSearch();
            }
        });

        rootView.findViewById(R.id.btn_drawer_saved_searches).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                // Saved searches hang under the live news node (1); TcpSearch gives its editor node 3 the parent 2
                Node tcpSearchNode = new Node(2, getString(R.string.drawer_saved_searches), null, null, "TcpSearch", "", 1);
                ((NavigationCallbacks) getActivity()).onNavigationItemSelected(tcpSearchNode, tcpSearchNode.getId());
            }
        });

        mSendMailButton = (Button) rootView.findViewById(R.id.btn_drawer_send_mail);
        mSendMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                if (mSendListener != null)
                    mSendListener.OnAsyncCallback(NavigationDrawerFragment.this, null);
            }
        });

        rootView.findViewById(R.id.btn_drawer_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                setSendEmailEnabled(false);
                // No user name marks the news part as logged out
                User.getCurrentUser().username = null;
                ((MainActivity) getActivity()).logout();
            }
        });

        refresh();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                refresh();
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * The action bar's Home button opens the drawer, or closes it when it is open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDrawerOpen())
                closeDrawer();
            else
                openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mFragmentContainerView != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Opens without animation, so the drawer counts as open as soon as this returns.
     */
    public void openDrawer() {
        refresh();
        if (mDrawerLayout != null && mFragmentContainerView != null)
            mDrawerLayout.openDrawer(mFragmentContainerView, false);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView, false);
    }

    /**
     * Reloads the list from the current navigation tree and shows the news controls only while
     * logged in.
     */
    private void refresh() {
        if (mNodesAdapter == null)
            return;

        mNodeTitles.clear();
        Node mainNode = AppNavigationTree.getInstance().getMainNode();
        if (mainNode != null) {
            mNodeTitles.add(mainNode.getTitle());
            for (Node child : mainNode.getChildren())
                mNodeTitles.add(child.getTitle());
        }
        mNodesAdapter.notifyDataSetChanged();

        boolean loggedIn = User.getCurrentUser().username != null;
        mNewsControls.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        mSendMailButton.setEnabled(mSendEmailEnabled);
    }

    private void selectItem(int position) {
        closeDrawer();
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * The drawer's search box: an empty box goes back to live news, otherwise the keywords must
     * pass Utils.checkWrongKeywords (which warns the user itself).
     */
    private void quickSearch() {
        String keyword = mSearchText.getText().toString().trim();
        if (Utils.checkWrongKeywords(getActivity(), keyword))
            return;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);

        closeDrawer();
        performSimpleSearch(keyword);
    }

    public void listenToSearch(AsyncCallback callback) {
        mSearchListener = callback;
    }

    public void listenToSend(AsyncCallback callback) {
        mSendListener = callback;
    }

    public void setSendEmailEnabled(boolean enabled) {
        mSendEmailEnabled = enabled;
        if (mSendMailButton != null)
            mSendMailButton.setEnabled(enabled);
    }

    /**
     * Makes Search.currentSearch a getNews search, live when the keyword is empty, and hands it
     * to the search listener.
     */
    public void performSimpleSearch(String keyword) {
        Search.currentSearch = new Search();
        Search.currentSearch.command = "getNews";
        if (keyword == null || keyword.equals("")) {
            Search.currentSearch.params.setForAdvancedSearch("live");
        } else {
            Search.currentSearch.params.setForSimpleSearch(keyword);
            // The live page titles a search with a params name and no search name as a quick search
            Search.currentSearch.params.name = keyword;
        }

        if (mSearchListener != null)
            mSearchListener.OnAsyncCallback(this, Search.currentSearch);
    }

    /**
     * Hands Search.currentSearch, already set by the search pages, to the search listener.
     */
    public void performAdvancedSearch() {
        if (mSearchListener != null)
            mSearchListener.OnAsyncCallback(this, Search.currentSearch);
    }
}
