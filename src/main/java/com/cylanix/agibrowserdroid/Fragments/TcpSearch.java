/*
 * Lists the current user's saved searches and acts on each row's buttons: edit opens the
 * TcpSearchEdit page for that search, delete asks for confirmation and sends a delete request
 * through TcpHelper, and apply makes the search current and runs it from the drawer after going
 * back. The adapter is bound directly to User.getCurrentUser().savedSearches, and a deletion
 * callback on the user refreshes it. Once built, the view is cached and returned on later calls.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.cylanix.agibrowserdroid.Adapters.SearchesArrayAdapter;
import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.AsyncResult;
import com.cylanix.agibrowserdroid.Helpers.TcpHelper;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.news.Search;
import com.cylanix.agibrowserdroid.news.User;

import java.util.ArrayList;

import org.json.JSONException;

public class TcpSearch extends CityFragment {

    public static TcpSearch newInstance(Node navigationNode, Integer id) {
        TcpSearch fragment = new TcpSearch();
        fragment.navigationNode = navigationNode;
        fragment.id = id;
        fragment.ids = new ArrayList<Integer>();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).getSupportActionBar().hide();

        // The action bar is hidden on every call, but the cached view skips the setup below, so
        // listeners and the adapter are attached only once.
        if (this.rootView != null) {
            return this.rootView;
        }

        this.rootView = inflater.inflate(R.layout.fragment_tcp_search, container, false);

        Button backButton = (Button) rootView.findViewById(R.id.btn_detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        rootView.findViewById(R.id.btn_new_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new search is opened with id 0 in gotoPage, while the edit button passes the
                // saved search's id.
                Node tcpSearchEditNode = new Node(3, getString(R.string.new_search), null, null, "TcpSearchEdit", "", 2);
                ((MainActivity) getActivity()).gotoPage(tcpSearchEditNode, 0);
            }
        });

        final SearchesArrayAdapter saa = new SearchesArrayAdapter(rootView.getContext(), R.layout.row_searches, User.getCurrentUser().savedSearches);
        final ListView lstSearches = (ListView) rootView.findViewById(R.id.lst_searches);

        lstSearches.setAdapter(saa);

        saa.setOnButtonClick(new AsyncCallback() {
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                // The adapter passes the row's Search as caller and reports which button was
                // pressed through the AsyncResult error code.
                Search search = (Search)caller;
                AsyncResult ar = (AsyncResult)asyncResult;
                switch (ar.getErrCode()) {
                    case SearchesArrayAdapter.BTN_EDIT:
                        Node tcpSearchEditNode = new Node(3, getString(R.string.edit_search), null, null, "TcpSearchEdit", "", 2);
                        ((MainActivity) getActivity()).gotoPage(tcpSearchEditNode, search.id);
                        break;

                    case SearchesArrayAdapter.BTN_DELETE:
                        new AlertDialog.Builder(rootView.getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getString(R.string.Delete_Search))
                                .setMessage(getString(R.string.delete_search_question))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The list is not changed here; it is refreshed only when
                                        // the user model reports the deletion through the callback
                                        // registered below.
                                        Search deleteSearch = new Search();
                                        deleteSearch.params.setForSearchDelete(search.id);
                                        try {
                                            TcpHelper.getInstance().sendMessage(deleteSearch.toJSON().toString());
                                        }
                                        catch (JSONException je) {
                                            Log.d("CITYDEBUG", "ERROR: " + je.getMessage());
                                        }

                                    }
                                })
                                .setNegativeButton("No", null).show();
                        break;
                    case SearchesArrayAdapter.BTN_APPLY:
                        // Lancio la ricerca da ricerca salvata
                        search.command = "applyUserSearch";
                        search.params.from_modal = "search";
                        Search.currentSearch = search;

                        Search.currentSearch.params.start_from = 0;
                        Search.currentSearch.params.results_for_page = 10;
                        ((MainActivity)getActivity()).onBackPressed();
                        ((MainActivity)getActivity()).getDrawer().performAdvancedSearch();
                        break;
                    default:
                        break;
                }
            }
        });

        // Keeps the shown list in step with savedSearches after a deletion is reported.
        User.getCurrentUser().setOnSearchDeleted(new AsyncCallback() {
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                saa.notifyDataSetChanged();
            }
        });

        return this.rootView;
    }
}
