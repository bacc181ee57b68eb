/*
 * Shows the rows of a navigation node's SQL query as a list of either plain names or
 * name-and-image rows, and opens a child node when a row is tapped. onCreateView runs the query
 * once. It fills the full lists (voices, thumbVoices) and ids, then copies the full lists into the
 * result lists that the adapter shows. Typing in the search box filters the result lists by
 * prefix, and the sort button reorders them. selectItem maps a shown row back to its place in the
 * full lists to find the id to pass on. The showPreviews mode is fixed while loading and decides
 * which pair of lists every later step uses.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Adapters.DownloadImageArrayAdapter;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StandardTable extends CityFragment implements View.OnClickListener, View.OnFocusChangeListener,
        AbsListView.OnScrollListener, TextWatcher {
    /**
     * Flipped before each sort, so the first press of the sort button sorts descending.
     */
    private boolean sortAscending = true;
    private boolean showPreviews = false;
    /**
     * voices and thumbVoices keep every query row in query order. The result lists hold what is
     * shown and are the very lists the adapter was built on, so they are changed in place and
     * never replaced.
     */
    private List<String> voices = new ArrayList<String>();
    private List<String> resultVoices = new ArrayList<String>();
    private List<String[]> thumbVoices = new ArrayList<String[]>();
    private List<String[]> resultThumbVoices = new ArrayList<String[]>();
    private BaseAdapter listAdapter = null;
    private boolean searching = false;

    /**
     * navigationNode must be non-null, since onCreateView and onAttach both read it.
     */
    public static StandardTable newInstance(Node navigationNode, Integer id) {
        StandardTable fragment = new StandardTable();
        fragment.navigationNode = navigationNode;
        fragment.id = id;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("CITYDEBUG", "Create View Standard Table");
        // The view is built only once; a fragment that comes back reuses rootView, its lists and
        // its adapter as they were, including any filter or sort.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_standard_table, container, false);

            ListView list = (ListView) rootView.findViewById(R.id.table_list);
            ids = new ArrayList<Integer>();

            String queryString = navigationNode.getQuery();
            // An id of 0 leaves the query as written; any other id fills every [ID] placeholder,
            // so id 12 turns "WHERE parent=[ID]" into "WHERE parent=12".
            if (this.id != 0) {
                queryString = navigationNode.getQuery().replace("[ID]", Integer.toString(this.id));
            }

            Log.d("CITYDEBUG", "Query IS: " + queryString);

            // A query with no ORDER BY gets no search bar; the list instead gets a top margin
            // equal to the action bar's height in pixels at this moment.
            if (queryString.indexOf("ORDER BY") == -1) {
                rootView.findViewById(R.id.search_bar).setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
                MainActivity ma = (MainActivity) getActivity();
                int pixels = ma.getSupportActionBar().getHeight();
                mlp.setMargins(0, pixels, 0, 0);
                list.setLayoutParams(mlp);
            }

            // Rows must have columns named id, nome and immagine. A null id is left out of ids, so
            // ids can be shorter than the row lists, and its positions then no longer line up with
            // them.
            Cursor c = SqliteHelper.getInstance().query(queryString);

            while (c.moveToNext()) {
                Integer id = SqliteHelper.getInstance().getDbInt(c, "id");
                String voice = SqliteHelper.getInstance().getDbString(c, "nome");
                String anteprima = SqliteHelper.getInstance().getDbString(c, "immagine");
                // One row with a non-null image turns previews on, and that mode picks the list
                // and adapter below; both lists get every row, as a later row may turn it on.
                if (anteprima != null)
                    showPreviews = true;

                voices.add(voice);
                thumbVoices.add(new String[]{voice, anteprima});
                if (id != null) {
                    ids.add(id);
                }
            }
            c.close();

            // Plain mode shows names with the row_arrow layout at 0.9 alpha; preview mode hands
            // [name, image] pairs to DownloadImageArrayAdapter.
            if (!showPreviews) {
                resultVoices.addAll(voices);
                listAdapter = new ArrayAdapter<String>(rootView.getContext(), R.layout.row_arrow,
                        R.id.row_text_view, resultVoices);
                list.setAlpha(0.9f);
            } else {
                resultThumbVoices.addAll(thumbVoices);
                listAdapter = new DownloadImageArrayAdapter<String[]>(rootView.getContext(), R.layout.bigger_image_text_row, R.id.row_text, R.id.row_image, resultThumbVoices);
            }
            list.setAdapter(listAdapter);
            list.setOnScrollListener(this);
            list.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            });

            // getIdentifier gives 0 for an unknown name and getDrawable(0) then throws
            // NotFoundException, so a bad background name is only logged and the layout's own
            // background stays.
            if (navigationNode.getBackground() != null && !navigationNode.getBackground().trim().equals("")) {
                ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.fragment_background);
                Resources resources = getResources();
                try {
                    int resourceId = resources.getIdentifier(navigationNode.getBackground(), "drawable", getActivity().getPackageName());
                    backgroundImageView.setImageDrawable(resources.getDrawable(resourceId));
                } catch (Resources.NotFoundException nfe) {
                    Log.e(this.getClass().getName(), "Not Found: " + navigationNode.getBackground());
                }
            }

            // Focus changes swap the placeholder text in and out, while text changes filter the
            // list.
            EditText search = (EditText) rootView.findViewById(R.id.search_box);
            search.setOnFocusChangeListener(this);
            search.addTextChangedListener(this);

            Button sort = (Button) rootView.findViewById(R.id.sort_button);
            sort.setOnClickListener(this);
        }

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        // Tells MainActivity which node is shown and sets the custom action bar's ab_title. Only
        // the NavigationCallbacks cast is wrapped, so only that failure gets the reworded message.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(navigationNode);
        try {
            mCallbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
        View abv = ((MainActivity) activity).getSupportActionBar().getCustomView();
        TextView abt = (TextView) abv.findViewById(R.id.ab_title);
        abt.setText(navigationNode.getTitle());
    }

    private void selectItem(int position) {
        // The shown row's place in the full query result, where ids are kept. Rows are matched by
        // identity, so a row named as an earlier one keeps its own place.
        Object row = showPreviews ? resultThumbVoices.get(position) : resultVoices.get(position);
        List<?> rows = showPreviews ? thumbVoices : voices;
        // The scan ends at the first element that is the same object, and such an element is
        // always found, since result lists only ever hold elements taken from the full lists.
        for (position = 0; rows.get(position) != row; position++) ;
        // With several children, the tapped row picks the child of the same index; its id comes
        // from ids when that index exists, else from the child itself. With one child, every row
        // opens that child, passing the row's id from ids.
        if (navigationNode.getChildren().size() > 1) {
            // mCallbacks is null between onDetach and the next onAttach, so a tap in that gap does
            // nothing.
            if (mCallbacks != null) {
                int nextId;
                if (ids.size() > 0 && position < ids.size()) {
                    nextId = (ids.get(position));
                } else {
                    nextId = navigationNode.getChildren().get(position).getId();
                }
                mCallbacks.onNavigationItemSelected(navigationNode.getChildren().get(position), nextId);
            }
        } else {
            if (mCallbacks != null) {
                mCallbacks.onNavigationItemSelected(navigationNode.getChildren().get(0), ids.get(position));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText search = (EditText) v;
        // Focus clears the grey placeholder so typing starts in an empty box. That setText fires
        // onTextChanged with empty text, which shows every row in query order.
        if (hasFocus) {
            Log.d("CITYDEBUG", "Search has focus");
            if (search.getText().toString().equals(getString(R.string.search))) {
                search.setText("");
                search.setTextColor(Color.BLACK);
            }
            searching = true;
        } else {
            //if we press OK and nothing has been entered, it's like editing has been canceled and no search has to be done.
            Log.d("CITYDEBUG", "Search not focus");
            // Blank text puts the placeholder back in grey; onTextChanged sees the placeholder
            // string, treats it as empty and shows every row again.
            if (search.getText().toString().trim().equals("")) {
                search.setText(getString(R.string.search));
                search.setTextColor(Color.rgb(204, 204, 204));
                searching = false;
            }
            // The keyboard is hidden on every loss of focus, blank or not, and searching ends
            // either way.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
            searching = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A touch drag asks for focus on the sort button, taking it off the search box so that
        // onFocusChange can hide the keyboard while scrolling.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            Button sort = (Button) rootView.findViewById(R.id.sort_button);
            sort.requestFocus();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The placeholder text itself counts as no search.
        String searchTerm = s.toString();
        if (searchTerm.equals(getString(R.string.search)))
            searchTerm = "";
        // Matching is a case-insensitive prefix test on the name: "ro" keeps "Rome" and "road" but
        // not "Piazza Rome". Each change rebuilds the result list from the full list in query
        // order, so an earlier sort is lost.
        if (searchTerm.trim().length() > 0) {
            if (showPreviews) {
                resultThumbVoices.clear();
                for (String[] voice : thumbVoices) {
                    if (voice[0].toLowerCase().indexOf(searchTerm.toLowerCase()) == 0) {
                        resultThumbVoices.add(voice);
                    }
                }
            } else {
                resultVoices.clear();
                for (String voice : voices) {
                    if (voice.toLowerCase().indexOf(searchTerm.toLowerCase()) == 0) {
                        resultVoices.add(voice);
                    }
                }
            }
        } else {
            // Empty or blank text restores every row in query order.
            if (showPreviews) {
                resultThumbVoices.clear();
                resultThumbVoices.addAll(thumbVoices);
            } else {
                resultVoices.clear();
                resultVoices.addAll(voices);
            }
        }
        // The adapter holds the result list itself, so notifying it is enough to redraw.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Orders names with String.compareTo, which is case-sensitive, so "Zeta" comes before "alpha"
     * when ascending; descending swaps the operands.
     */
    class SimpleStringComparator implements Comparator<String> {
        private boolean ascending = true;

        public SimpleStringComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(String lhs, String rhs) {
            return ascending ? lhs.compareTo(rhs) : rhs.compareTo(lhs);
        }
    }

    /**
     * Same ordering, applied to element 0 (the name) of each [name, image] pair.
     */
    class StringArrayComparator implements Comparator<String[]> {
        private boolean ascending = true;

        public StringArrayComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(String[] lhs, String[] rhs) {
            return ascending ? lhs[0].compareTo(rhs[0]) : rhs[0].compareTo(lhs[0]);
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("CITYDEBUG", "SORT");
        // Sorting only the shown list leaves the full lists in query order, so selectItem still
        // finds each row's index into ids.
        sortAscending = !sortAscending;
        if (showPreviews) {
            Collections.sort(resultThumbVoices, new StringArrayComparator(sortAscending));
        } else {
            Collections.sort(resultVoices, new SimpleStringComparator(sortAscending));
        }
        listAdapter.notifyDataSetChanged();
    }
}
