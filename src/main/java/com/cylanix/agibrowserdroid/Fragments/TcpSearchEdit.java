/*
 * Builds the screen for editing an advanced news search and running it. The fragment inflates its
 * layout once and fills the widgets from a saved search when its id is nonzero. On Done it copies
 * the widget values back into a Search object. Dates and times are shown in the device's locale
 * formats but kept in the search as "yyyy-MM-dd" and "HH:mm:ss", so every date and time field is
 * converted both ways. The loadedSearch field and the inherited id are shared state: the factory
 * sets them, the saved-search spinner replaces them and reruns initialize, and Done rewrites
 * loadedSearch, publishes it as Search.currentSearch and Search.bufferSearch, calls onBackPressed
 * twice and starts the drawer's advanced search.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cylanix.agibrowserdroid.Adapters.AgencyCheckboxArrayAdapter;
import com.cylanix.agibrowserdroid.Adapters.CategoryCheckboxArrayAdapter;
import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.Utils;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.news.Agency;
import com.cylanix.agibrowserdroid.news.Category;
import com.cylanix.agibrowserdroid.news.Search;
import com.cylanix.agibrowserdroid.news.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment for the search edit form. The navigationNode, id, ids and rootView fields it uses come
 * from CityFragment; id picks between a blank search (0) and one of the current user's saved
 * searches.
 */
public class TcpSearchEdit extends CityFragment {

    /**
     * The search shown in the form. newInstance sets it, the saved-search spinner replaces it, and
     * Done either rewrites it or swaps in a fresh Search before publishing it.
     */
    private Search loadedSearch;

    // factory to create fragments
    public static TcpSearchEdit newInstance(Node navigationNode, Integer id) {
        // Fields are assigned straight on the new instance. initialize reads navigationNode, id
        // and loadedSearch later, when the view is first created.
        TcpSearchEdit fragment = new TcpSearchEdit();
        fragment.navigationNode = navigationNode;
        fragment.id = id;
        fragment.ids = new ArrayList<>();

        // id is an Integer, so this comparison unboxes it, and a null id throws
        // NullPointerException. Any nonzero id is looked up among the current user's saved
        // searches; 0 gives an empty Search.
        if (fragment.id != 0)
            fragment.loadedSearch = User.getCurrentUser().getUserSearchById(fragment.id);
        else
            fragment.loadedSearch = new Search();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MainActivity) getActivity()).getSupportActionBar().hide();
        // rootView survives between onCreateView calls, so coming back to this fragment returns
        // the already-filled view. initialize runs only on the first inflation, and whatever the
        // user typed stays in the widgets.
        if (rootView != null) {
            return rootView;
        } else {
            rootView = inflater.inflate(R.layout.fragment_tcp_search_edit, container, false);
            initialize();
            return rootView;
        }
    }

    /**
     * The spinner listener's onItemSelected has a parameter named id that hides this field, so the
     * anonymous class sets the fragment id through this helper.
     */
    private void setFragmentId(int id)
    {
        this.id = id;
    }

    /**
     * Runs from onCreateView and again each time a saved search is picked in the spinner. Each run
     * looks up the widgets again, sets new adapters and replaces the listeners. The "id != 0"
     * blocks overwrite the fields only when a saved search is loaded; otherwise the current widget
     * contents are kept.
     */
    private void initialize() {
        // Initialize main elements and events of the widget
        TextView txtPageTitle = (TextView) rootView.findViewById(R.id.txt_page_title);
        txtPageTitle.setText(this.navigationNode.getTitle());

        Button backButton = (Button) rootView.findViewById(R.id.btn_detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        // The two tabs switch which scroll view is visible. The saved-search title row is shown
        // only with the categories tab. The active tab's underline gets the yellow rgb(253,199,49)
        // and the other turns black.
        rootView.findViewById(R.id.tab_filters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.scv_filters).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.scv_categories).setVisibility(View.GONE);
                rootView.findViewById(R.id.ll_saved_search_title).setVisibility(View.GONE);
                rootView.findViewById(R.id.tab_filters_line).setBackgroundColor(Color.rgb(253,199,49));
                rootView.findViewById(R.id.tab_categories_line).setBackgroundColor(Color.rgb(0,0,0));
            }
        });

        rootView.findViewById(R.id.tab_categories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.scv_filters).setVisibility(View.GONE);
                rootView.findViewById(R.id.scv_categories).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ll_saved_search_title).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.tab_categories_line).setBackgroundColor(Color.rgb(253,199,49));
                rootView.findViewById(R.id.tab_filters_line).setBackgroundColor(Color.rgb(0,0,0));
            }
        });

        // Initializing search name
        final TextView searchName = (TextView) rootView.findViewById(R.id.txt_search_name);
        // For a new search (id 0) the name field keeps whatever the layout or the user put there.
        if (id != 0) {
            searchName.setText(this.loadedSearch.name);
        }

        // Initializing saved search selection spinner
        final List<String> spinnerSearchList = new ArrayList<>();
        // "Seleziona" fills position 0 as a placeholder, so spinner position p maps to
        // savedSearches index p - 1. For example, position 3 loads savedSearches.get(2).
        spinnerSearchList.add("Seleziona");
        for (Search search : User.getCurrentUser().savedSearches)
        {
            spinnerSearchList.add(search.name);
        }

        final Spinner spnSavedSearch = (Spinner) rootView.findViewById(R.id.spn_saved_search);
        ArrayAdapter<String> savedSearchAdapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinner_view, spinnerSearchList);
        savedSearchAdapter.setDropDownViewResource(R.layout.spinner_view);

        spnSavedSearch.setAdapter(savedSearchAdapter);
        spnSavedSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Load selected saved search
                Log.d("CITYDEBUG", "Item selected: " + position);
                // Position 0 never loads anything. This is why setSelection(0) below does not
                // trigger another reload, and why the spinner's initial selection leaves the form
                // alone.
                if (position != 0) {
                    // The id is read from the list entry, and loadedSearch is then fetched again
                    // through getUserSearchById with that id. setFragmentId must run before
                    // initialize, because every fill block there tests id.
                    int searchId = User.getCurrentUser().savedSearches.get(position - 1).id;

                    // Setting the fragment id
                    setFragmentId(searchId);
                    // Find selected saved search
                    loadedSearch = User.getCurrentUser().getUserSearchById(searchId);
                    // Recreate the fragment with the new search params
                    initialize();
                    // Reset selected item for automatic synchronizations
                    spnSavedSearch.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Initializing keywords write space
        final EditText edtKeywords = (EditText) rootView.findViewById(R.id.edt_keywords);
        if (id != 0) {
            edtKeywords.setText(this.loadedSearch.params.keyword);
        }

        // Initializing search keywords type
        final Spinner spnSearchTypes = (Spinner) rootView.findViewById(R.id.spn_search_types);
        // keyword_logic is stored as the position in R.array.search_types, and Done writes back
        // getSelectedItemPosition. The order of that array therefore defines the stored values.
        ArrayAdapter<CharSequence> searchTypesAdapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.search_types, R.layout.spinner_view);
        searchTypesAdapter.setDropDownViewResource(R.layout.spinner_view);
        spnSearchTypes.setAdapter(searchTypesAdapter);
        if (id != 0) {
            spnSearchTypes.setSelection(this.loadedSearch.params.keyword_logic);
        }

        // Initializing search into text checkbox
        final CheckBox chkIntoText = (CheckBox) rootView.findViewById(R.id.chk_into_text);
        if (id != 0) {
            // into_text is 1 for checked. Any other stored value leaves the box unchecked, and
            // Done writes only 1 or 0.
            chkIntoText.setChecked(this.loadedSearch.params.into_text == 1);
        }

        // Initializing search exact time from picker
        final EditText txtTimePickerFrom = (EditText) rootView.findViewById(R.id.txt_time_picker_from);
        if (id != 0) {
            // A search loaded from the spinner replaces the one shown before, empty fields too.
            txtTimePickerFrom.setText("");
            if (this.loadedSearch.params.from_time != null && !this.loadedSearch.params.from_time.equals("")) {
                try {
                    // The stored time is parsed as "HH:mm:ss" and shown in the locale's short time
                    // format; "14:30:00" becomes, for example, "14:30" or "2:30 PM". If parsing
                    // fails, the error is logged and the field stays empty, since it was cleared
                    // just above.
                    Date fromTime = new SimpleDateFormat("HH:mm:ss").parse(this.loadedSearch.params.from_time);
                    txtTimePickerFrom.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(fromTime));
                } catch (ParseException e) {
                    Log.e("CITYDEBUG", e.getMessage());
                }
            }
        }

        // Initializing search exact date from picker
        final EditText txtDatePickerFrom = (EditText) rootView.findViewById(R.id.txt_date_picker_from);
        if (id != 0) {
            txtDatePickerFrom.setText("");
            if (this.loadedSearch.params.from != null && !this.loadedSearch.params.from.equals("")) {
                try {
                    // The stored "yyyy-MM-dd" date is shown in the locale's default date format.
                    // Done parses this same format back, so display and storage have to stay
                    // paired.
                    Date fromDate = new SimpleDateFormat("yyyy-MM-dd").parse(this.loadedSearch.params.from);
                    txtDatePickerFrom.setText(DateFormat.getDateInstance().format(fromDate));
                } catch (ParseException e) {
                    Log.e("CITYDEBUG", e.getMessage());
                }
            }
        }
        // The date picker reports through an AsyncCallback. A null result clears the field;
        // otherwise the result is the DatePicker itself, read below.
        final DatePickerFragment dpfFrom = new DatePickerFragment();
        dpfFrom.setCancelable(true);

        dpfFrom.setOnDateSetListener(new AsyncCallback() {

            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                if (asyncResult == null)
                    txtDatePickerFrom.setText("");
                else {
                    DatePicker datePicker = (DatePicker) asyncResult;
                    Calendar dateFrom = Calendar.getInstance();
                    // The time of day is set to 00:00, the default time below. DatePicker months
                    // are 0-based, as Calendar expects.
                    dateFrom.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0);

                    txtDatePickerFrom.setText(DateFormat.getDateInstance().format(dateFrom.getTime()));
                    // A from-date picked with no from-time gets 00:00 in the short time format, as
                    // Done reads it, so the range starts at the beginning of that day.
                    if (txtTimePickerFrom.getText().toString().equals(""))
                        txtTimePickerFrom.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(dateFrom.getTime()));
                }
            }
        });

        // Gaining focus also opens the picker. Losing focus strips line breaks and turns a blank
        // value into "". Done skips parsing only for exactly "", so whitespace left in the field
        // would end in a ParseException.
        txtDatePickerFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dpfFrom.show(((MainActivity) getActivity()).getFragmentManager(), "DatePicker");
                } else {
                    txtDatePickerFrom.setText(txtDatePickerFrom.getText().toString()
                            .replaceAll("\n", "").replaceAll("\r", ""));
                    if (txtDatePickerFrom.getText().toString().trim().equals(""))
                        txtDatePickerFrom.setText("");
                }

            }
        });

        // Returning true consumes every touch, so the EditText's own touch handling does not run.
        // The picker opens only when the finger lifts (ACTION_UP), which means one dialog per tap.
        // The other picker fields work the same way.
        txtDatePickerFrom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dpfFrom.show(((MainActivity) getActivity()).getFragmentManager(), "DatePicker");
                }
                return true;
            }
        });

        // The from-time picker writes to the field that the from-date callback checks. A time
        // picked here is kept when a from-date is chosen afterwards.
        final TimePickerFragment tpfFrom = new TimePickerFragment();
        tpfFrom.setOnTimeSetListener(new AsyncCallback() {
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                if (asyncResult == null)
                    txtTimePickerFrom.setText("");
                else {
                    TimePicker timePicker = (TimePicker) asyncResult;
                    Calendar timeFrom = Calendar.getInstance();
                    // Only hour and minute are used; the year, month and day of 0 don't matter,
                    // because only the short time text is shown. Seconds stay at the current
                    // clock's value, but the short format hides them, and Done reparses the text,
                    // so "HH:mm:ss" always ends in ":00".
                    timeFrom.set(0, 0, 0, timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                    txtTimePickerFrom.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(timeFrom.getTime()));
                }
            }
        });

        txtTimePickerFrom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tpfFrom.show(((MainActivity) getActivity()).getFragmentManager(), "TimePicker");
                }
                return true;
            }
        });

        // Initializing search exact time to picker
        final EditText txtTimePickerTo = (EditText) rootView.findViewById(R.id.txt_time_picker_to);
        // The to-time is loaded before the to-date on purpose; the to-date block below depends on
        // this order.
        if (id != 0) {
            txtTimePickerTo.setText("");
            if (this.loadedSearch.params.to_time != null && !this.loadedSearch.params.to_time.equals("")) {
                try {
                    Date toTime = new SimpleDateFormat("HH:mm:ss").parse(this.loadedSearch.params.to_time);
                    txtTimePickerTo.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(toTime));
                } catch (ParseException e) {
                    Log.e("CITYDEBUG", e.getMessage());
                }
            }
        }
        // Same null-clears and short-format rules as the from-time picker, writing to the to-time
        // field.
        TimePickerFragment tpfTo = new TimePickerFragment();
        tpfTo.setOnTimeSetListener(new AsyncCallback() {
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                if (asyncResult == null)
                    txtTimePickerTo.setText("");
                else {
                    TimePicker timePicker = (TimePicker) asyncResult;
                    Calendar timeTo = Calendar.getInstance();
                    timeTo.set(0, 0, 0, timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                    txtTimePickerTo.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(timeTo.getTime()));
                }
            }
        });

        txtTimePickerTo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tpfTo.show(((MainActivity) getActivity()).getFragmentManager(), "TimePicker");
                }
                return true;
            }
        });

        // Initializing search exact date to picker
        final EditText txtDatePickerTo = (EditText) rootView.findViewById(R.id.txt_date_picker_to);
        if (id != 0) {
            txtDatePickerTo.setText("");
            if (this.loadedSearch.params.to != null && !this.loadedSearch.params.to.equals("")) {
                try {
                    Date toDate = new SimpleDateFormat("yyyy-MM-dd").parse(this.loadedSearch.params.to);
                    txtDatePickerTo.setText(DateFormat.getDateInstance().format(toDate));
                    // This runs after the stored to_time has been loaded, so an existing time is
                    // kept. The 00:00 default (toDate's time) applies only when a date exists without a time.
                    if (txtTimePickerTo.getText().toString().equals(""))
                        txtTimePickerTo.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(toDate));
                } catch (ParseException e) {
                    Log.e("CITYDEBUG", e.getMessage());
                }
            }
        }
        final DatePickerFragment dpfTo = new DatePickerFragment();
        dpfTo.setOnDateSetListener(new AsyncCallback() {
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                if (asyncResult == null)
                    txtDatePickerTo.setText("");
                else {
                    DatePicker datePicker = (DatePicker) asyncResult;
                    Calendar dateTo = Calendar.getInstance();
                    // Only the date is set, so dateTo keeps the current time of day. Only the date
                    // text is displayed and reparsed by Done, though. Unlike the from-date picker,
                    // this one does not fill a default time.
                    dateTo.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                    txtDatePickerTo.setText(DateFormat.getDateInstance().format(dateTo.getTime()));
                }
            }
        });
        txtDatePickerTo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dpfTo.show(((MainActivity) getActivity()).getFragmentManager(), "DatePicker");
                }
                return true;
            }
        });

        // Initializing agencies
        ListView lstSources = (ListView) rootView.findViewById(R.id.lst_sources);
        // Every run builds a new adapter over the shared Agency.agencies list. The list's height
        // is then fixed to its full content by setListViewHeightBasedOnChildren, so it can sit
        // inside a scroll view without scrolling on its own.
        AgencyCheckboxArrayAdapter acaa = new AgencyCheckboxArrayAdapter(rootView.getContext(), R.layout.row_checkbox_sub, Agency.agencies);
        lstSources.setAdapter(acaa);
        setListViewHeightBasedOnChildren(lstSources);

        // Setting default states
        acaa.setAllSelected(true);
        acaa.notifyDataSetChanged();

        // Setting on item check listener
        acaa.setOnItemCheck(new AsyncCallback() {
            @Override
            public void OnAsyncCallback(Object caller, Object asyncResult) {
                setListViewHeightBasedOnChildren(lstSources);
            }
        });

        // Initializing categories
        ListView lstCategories = (ListView) rootView.findViewById(R.id.lst_categories);
        // Categories work like agencies: a new adapter over the shared Category.categories, sized
        // to full height, and all selected by default.
        final CategoryCheckboxArrayAdapter ccaa = new CategoryCheckboxArrayAdapter(rootView.getContext(), R.layout.row_checkbox, Category.categories);
        lstCategories.setAdapter(ccaa);
        setListViewHeightBasedOnChildren(lstCategories);

        // Setting default states
        ccaa.setAllSelected(true);
        ccaa.notifyDataSetChanged();

        // Initializing name
        if (id != 0) {
            // This title appears only in the saved-search title row, which the categories tab
            // shows.
            final TextView txtSavedSearchTitle = (TextView) rootView.findViewById(R.id.txt_saved_search_title);
            txtSavedSearchTitle.setText(loadedSearch.name);
        }

        // Initializing select all checkbox
        final CheckBox chkSelectAll = (CheckBox) rootView.findViewById(R.id.chk_select_all);
        if (id != 0) {
            // agency_category 0 means "everything": the box is ticked and both lists stay fully
            // selected. A value of 1 means a subset: both lists are cleared, then only the stored
            // agency ids and category values are ticked again. Agencies are matched through
            // setCheckedById; categories are passed straight to setChecked.
            chkSelectAll.setChecked(this.loadedSearch.params.agency_category == 0);
            if (this.loadedSearch.params.agency_category == 1) {
                acaa.setAllSelected(false);
                for (Search.Agency agency : this.loadedSearch.params.agency) {
                    acaa.setCheckedById(agency.agency, true);
                }
                acaa.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(lstSources);
                ccaa.setAllSelected(false);
                for (int cat : this.loadedSearch.params.category) {
                    ccaa.setChecked(cat);
                }
                ccaa.notifyDataSetChanged();
            }
        }
        // The checkbox drives both lists at once. Ticking selects every agency and category,
        // unticking clears them all, and both heights are measured again.
        chkSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ccaa.setAllSelected(chkSelectAll.isChecked());
                ccaa.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(lstCategories);
                acaa.setAllSelected(chkSelectAll.isChecked());
                acaa.notifyDataSetChanged();
                setListViewHeightBasedOnChildren(lstSources);
            }
        });

        // Initializing buttons
        Button btnDone = (Button) rootView.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the soft keyboard before the screen is left.
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // check keywords
                if (!Utils.checkWrongKeywords(rootView.getContext(), edtKeywords.getText().toString())) {
                    EditText edtNewSearchName = (EditText) rootView.findViewById(R.id.edt_news_search_title);

                    // A non-empty new title always starts a fresh Search with command
                    // saveUserSearch, so the loaded saved search is not overwritten. With no new
                    // title, a search without an id (null or 0) is applied with applyUserSearch,
                    // and one with an id is sent as updateUserSearch.
                    if (loadedSearch == null || !edtNewSearchName.getText().toString().equals(""))
                        loadedSearch = new Search();
                    if (!edtNewSearchName.getText().toString().equals(""))
                        loadedSearch.command = "saveUserSearch";
                    else if (loadedSearch.id == null || loadedSearch.id == 0)
                        loadedSearch.command = "applyUserSearch";
                    else
                        loadedSearch.command = "updateUserSearch";


                    loadedSearch.params.from_modal = "search";
                    loadedSearch.params.keyword = edtKeywords.getText().toString();
                    loadedSearch.params.keyword_logic = spnSearchTypes.getSelectedItemPosition();
                    loadedSearch.params.into_text = chkIntoText.isChecked() ? 1 : 0;
                    // Each field converts its locale text back to the stored format, so "2:30 PM"
                    // becomes "14:30:00". All four conversions share one try block. If one fails,
                    // that field keeps its raw text, and the fields after it keep the values
                    // loadedSearch already had.
                    try {
                        loadedSearch.params.from = txtDatePickerFrom.getText().toString();
                        if (!loadedSearch.params.from.equals("")) {
                            Date dateFrom = DateFormat.getDateInstance().parse(loadedSearch.params.from);
                            loadedSearch.params.from = new SimpleDateFormat("yyyy-MM-dd").format(dateFrom);
                        }
                        loadedSearch.params.from_time = txtTimePickerFrom.getText().toString();
                        if (!loadedSearch.params.from_time.equals("")) {
                            Date timeFrom = DateFormat.getTimeInstance(DateFormat.SHORT).parse(loadedSearch.params.from_time);
                            loadedSearch.params.from_time = new SimpleDateFormat("HH:mm:ss").format(timeFrom);
                        }
                        loadedSearch.params.to = txtDatePickerTo.getText().toString();
                        if (!loadedSearch.params.to.equals(""))
                        {
                            Date dateTo = DateFormat.getDateInstance().parse(loadedSearch.params.to);
                            loadedSearch.params.to = new SimpleDateFormat("yyyy-MM-dd").format(dateTo);
                        }
                        loadedSearch.params.to_time = txtTimePickerTo.getText().toString();
                        if (!loadedSearch.params.to_time.equals("")) {
                            Date timeTo = DateFormat.getTimeInstance(DateFormat.SHORT).parse(loadedSearch.params.to_time);
                            loadedSearch.params.to_time = new SimpleDateFormat("HH:mm:ss").format(timeTo);
                        }
                    } catch (ParseException e) {
                        Log.e("CITYDEBUG", e.getMessage());
                    }

                    // The agency and category lists are copied from the adapters whether or not
                    // select-all is ticked; agency_category tells them apart.
                    loadedSearch.params.agency_category = chkSelectAll.isChecked() ? 0 : 1;
                    loadedSearch.params.agency = acaa.getSelectedAgencies();
                    loadedSearch.params.category = ccaa.getSelectedCategories();

                    // The fields from here on are fixed for every run: the first page (start_from
                    // 0), 10 results per page, no recipient and the "live_filtered" output mode.
                    loadedSearch.params.automation = "0";
                    // The new title wins when one was typed; otherwise the name field's text is
                    // used. The same choice fills params.name.
                    loadedSearch.name = edtNewSearchName.getText().toString().equals("") ? searchName.getText().toString() : edtNewSearchName.getText().toString();
                    loadedSearch.params.name = edtNewSearchName.getText().toString().equals("") ? searchName.getText().toString() : edtNewSearchName.getText().toString();
                    loadedSearch.params.type = 1;
                    loadedSearch.params.flag_automatism = 0;
                    loadedSearch.params.flag_filtered = 0;
                    loadedSearch.params.flag_search = 0;
                    loadedSearch.params.start_from = 0;
                    loadedSearch.params.results_for_page = 10;
                    loadedSearch.params.send_results_to = null;
                    loadedSearch.params.news_output_mode = "live_filtered";

                    // Both static slots point to the same object, so a later change through either
                    // one shows in the other.
                    Search.currentSearch = loadedSearch;
                    Search.bufferSearch = loadedSearch;

                    // The static fields are set first, then the activity goes back twice to leave
                    // this screen and the one before it, and only then does the drawer start the
                    // advanced search.
                    MainActivity activity = (MainActivity) getActivity();
                    activity.onBackPressed();
                    activity.onBackPressed();

                    activity.getDrawer().performAdvancedSearch();
                }
            }
        });
    }

    /*
 * Prevents the scrolling view to collapse its height when the subviews break their width
 * and add a scroll bar inside them
 */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        // Sums the measured height of every row plus the dividers between rows and sets that as
        // the list's height. For example, 5 rows of 48 px with a 2 px divider give 240 + 2 × 4 =
        // 248.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        // The list's current width goes into an UNSPECIFIED spec; before the first layout pass
        // that width is 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as convertView, so the adapter may reuse it
            // while measuring.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                // Only the first row view gets layout params here, set before it is measured.
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider fewer than the number of rows. With no rows the sum is 0, minus one
        // divider height.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
