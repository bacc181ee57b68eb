/*
 * Drives the logged-in app through the news search screens using the login, click, type, tap, row
 * and until helpers inherited from NewsCase. It covers the drawer's quick search, the saved-search
 * list with delete, edit, new and apply, and the search editor with its Done button. Every step
 * that leads to a new page or new rows is followed by until, which waits for the condition named
 * in its first argument before asserting. Saved searches are checked through
 * User.getCurrentUser(), which the screens and the tests share.
 */
package com.cylanix.agibrowserdroid;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.cylanix.agibrowserdroid.Fragments.TcpNews;
import com.cylanix.agibrowserdroid.Fragments.TcpSearch;
import com.cylanix.agibrowserdroid.Fragments.TcpSearchEdit;
import com.cylanix.agibrowserdroid.news.News;
import com.cylanix.agibrowserdroid.news.Search;
import com.cylanix.agibrowserdroid.news.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 8 to 10: quick search, saved searches, the search editor. */
public class NewsSearchTest extends NewsCase {

    @Test
    public void quickSearchKeepsTheKeywordRuleAndAnEmptyOneGoesBackToLive() throws Exception {
        login();
        click(R.id.drawer_button);
        // "ab" has no keyword of three characters, so the constraint alert appears and dismissing
        // it leaves the Live page in place.
        type(R.id.edt_drawer_search, "ab");
        click(R.id.btn_drawer_search);
        alert(R.string.keyword_constraint).dismiss();
        assertEquals(activity.getString(R.string.Live), text(R.id.txt_page_title));

        // No drawer_button click comes before this: after the rejected search, the search field
        // can be typed into again directly.
        type(R.id.edt_drawer_search, "election");
        click(R.id.btn_drawer_search);
        // The wait needs both the Quick Search title and exactly 3 rows. Every row title must
        // contain the keyword in any letter case, and the keyword display must show it.
        until("the quick search", () -> text(R.id.txt_page_title).equals(activity.getString(R.string.Quick_Search)) && rows().size() == 3);
        for (News news : rows()) assertTrue(news.title.toLowerCase().contains("election"));
        assertEquals("election", text(R.id.txt_keywords_display));

        // An empty keyword passes the keyword rule and returns the list to Live, with its 11 rows.
        click(R.id.drawer_button);
        type(R.id.edt_drawer_search, "");
        click(R.id.btn_drawer_search);
        until("live news again", () -> text(R.id.txt_page_title).equals(activity.getString(R.string.Live)) && rows().size() == 11);
    }

    @Test
    public void savedSearchesAreDeletedAfterAskingEditedMadeNewAndApplied() throws Exception {
        login();
        openSavedSearches();
        ListView list = (ListView) view(R.id.lst_searches);
        // Four saved searches are present after login. The delete, edit and apply steps below work
        // on those rows by name.
        assertEquals(4, list.getCount());

        // Delete asks for confirmation first. Only the positive button of the
        // delete_search_question alert removes the row, leaving 3.
        tap(searchRow("Elections").findViewById(R.id.btn_search_delete));
        alert(R.string.delete_search_question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the list without it", () -> list.getCount() == 3 && !screen().contains("Elections"));

        // Edit opens TcpSearchEdit with the saved name filled in and the edit_search title. Back
        // then returns to the saved-search list.
        tap(searchRow("Northwire economy").findViewById(R.id.btn_search_edit));
        until("its editor", () -> page() instanceof TcpSearchEdit && text(R.id.txt_search_name).equals("Northwire economy"));
        assertEquals(activity.getString(R.string.edit_search), text(R.id.txt_page_title));
        // onBackPressed is called directly on the activity. Each back is followed by a wait for
        // the TcpSearch page and its new-search button before the next tap.
        activity.onBackPressed();
        until("the saved searches", () -> page() instanceof TcpSearch && shows(R.id.btn_new_search));
        click(R.id.btn_new_search);
        until("a new one", () -> page() instanceof TcpSearchEdit && text(R.id.txt_page_title).equals(activity.getString(R.string.new_search)));
        activity.onBackPressed();
        until("the saved searches", () -> page() instanceof TcpSearch && shows(R.id.btn_new_search));

        // Applying opens TcpNews titled Filtered_Live. The wait also requires the first row to
        // have a nonzero id, so placeholder rows, which have no id set, do not satisfy it early.
        tap(searchRow("Northwire economy").findViewById(R.id.btn_search_apply));
        until("its news", () -> page() instanceof TcpNews && text(R.id.txt_page_title).equals(activity.getString(R.string.Filtered_Live))
                && rows().size() == 4 && rows().get(0).id != 0);
        // The applied search's name is shown as the description. Every returned row belongs to
        // channel ECO.
        assertEquals("Northwire economy", text(R.id.txt_search_description));
        for (News news : rows()) assertEquals("ECO", news.channel);
    }

    @Test
    public void theEditorLoadsASavedSearchAndDoneSavesItUnderANewTitle() throws Exception {
        login();
        // Search id 2 is given a From date and time before the editor opens, so loading it from
        // the spinner has to fill the date and time fields.
        Search elections = User.getCurrentUser().getUserSearchById(2);
        elections.params.from = "2026-01-31";
        elections.params.from_time = "12:30:00";
        openSavedSearches();
        click(R.id.btn_new_search);
        until("the editor", () -> page() instanceof TcpSearchEdit);

        ((Spinner) view(R.id.spn_saved_search)).setSelection(2);
        // Spinner entry 2 loads Elections, with the keywords "election vote". Its 12:30 time
        // appears in the device's short time format.
        until("Elections loaded", () -> text(R.id.edt_keywords).equals("election vote"));
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new GregorianCalendar(2026, 0, 31, 12, 30).getTime()),
                text(R.id.txt_time_picker_from));

        // Energy watch has no dates: those of Elections go
        ((Spinner) view(R.id.spn_saved_search)).setSelection(4);
        // After entry 4 loads, the into-text checkbox reflects that search's into_text value of 1.
        until("Energy watch loaded", () -> text(R.id.edt_keywords).equals("energy"));
        assertTrue(((CheckBox) view(R.id.chk_into_text)).isChecked());
        assertEquals("", text(R.id.txt_date_picker_from));
        assertEquals("", text(R.id.txt_time_picker_from));

        // The keywords and the search type are changed on top of the loaded search before the
        // dates are picked.
        type(R.id.edt_keywords, "energy battery");
        ((Spinner) view(R.id.spn_search_types)).setSelection(2);
        // The From date is set to yesterday and the From time to 00:00 through the time picker's
        // positive button. The date field then shows yesterday in the default date format.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        pickDate(R.id.txt_date_picker_from, yesterday);
        touch(R.id.txt_time_picker_from);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(0, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(DateFormat.getDateInstance().format(yesterday.getTime()), text(R.id.txt_date_picker_from));

        // On the categories tab, select-all is clicked and then one agency and one category are
        // tapped. The result rows must all have agency 3 and category 8.
        click(R.id.tab_categories);
        click(R.id.chk_select_all);
        tap(row(R.id.lst_sources, R.id.chk_agency, "Alpine News Service").findViewById(R.id.chk_agency));
        tap(row(R.id.lst_categories, R.id.chk_category, "Technology").findViewById(R.id.chk_category));
        click(R.id.tab_filters);
        // A title typed on the filters tab makes Done save the search under that name, and the new
        // name appears as the description.
        type(R.id.edt_news_search_title, "Alpine batteries");
        click(R.id.btn_done);

        until("its news", () -> page() instanceof TcpNews && text(R.id.txt_search_description).equals("Alpine batteries")
                && rows().size() > 0 && rows().get(0).id != 0);
        for (News news : rows()) {
            assertEquals(3, news.agency);
            assertEquals(8, news.category);
        }
        // The new title is added as a fifth entry while entry 3 stays Energy watch. Saving under a
        // new title adds a search and does not overwrite the loaded one.
        assertEquals("Alpine batteries", User.getCurrentUser().savedSearches.get(4).name);
        assertEquals("Energy watch", User.getCurrentUser().savedSearches.get(3).name);
    }

    /**
     * Two paths of Done: a new search with no title is applied without being saved, and an edited
     * saved search is updated in place.
     */
    @Test
    public void doneAppliesANewSearchWithoutTitleAndUpdatesAnEditedOne() throws Exception {
        login();
        openSavedSearches();
        click(R.id.btn_new_search);
        until("the editor", () -> page() instanceof TcpSearchEdit);
        type(R.id.edt_keywords, "storm");
        // A From date and no time: the time shows as 00:00 in the short time format and goes out as "00:00:00",
        // the To date after it too; the storm of 86 hours ago is between them, that of 7.5 hours ago after them
        Calendar fourDaysAgo = Calendar.getInstance();
        // Picking only a From date makes the editor fill in the time by itself. The wait compares
        // against midnight of a fixed day, because only the hour and minute are shown.
        fourDaysAgo.add(Calendar.DATE, -4);
        pickDate(R.id.txt_date_picker_from, fourDaysAgo);
        until("the time 00:00", () -> text(R.id.txt_time_picker_from).equals(
                DateFormat.getTimeInstance(DateFormat.SHORT).format(new GregorianCalendar(2026, 0, 1).getTime())));
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        // With To set two days ago, only the storm item between the two dates is returned.
        pickDate(R.id.txt_date_picker_to, twoDaysAgo);
        click(R.id.btn_done);
        until("the applied search", () -> page() instanceof TcpNews && text(R.id.txt_page_title).equals(activity.getString(R.string.Filtered_Live))
                && rows().size() == 1);
        assertEquals("Coast guard rescues sailors after storm", rows().get(0).title);
        // Applying without a title leaves the saved list at its four entries.
        assertEquals(4, User.getCurrentUser().savedSearches.size());

        openSavedSearches();
        tap(searchRow("Elections").findViewById(R.id.btn_search_edit));
        until("the editor", () -> page() instanceof TcpSearchEdit);
        // Changing Elections' keyword to "vote" and pressing Done applies it under the same name
        // with 2 matching rows, and updates params.keyword of search id 2.
        type(R.id.edt_keywords, "vote");
        click(R.id.btn_done);
        until("the updated search", () -> page() instanceof TcpNews && text(R.id.txt_search_description).equals("Elections")
                && rows().size() == 2 && rows().get(0).title.toLowerCase().contains("vote"));
        assertEquals("vote", User.getCurrentUser().getUserSearchById(2).params.keyword);
    }

    /** Picks the editor's From or To date in its date picker. */
    private static void pickDate(int field, Calendar day) throws InterruptedException {
        touch(field);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short settle gives the app time to handle the picked date before the caller reads
        // the field or waits on it.
        AppSession.settle(0.1);
    }

    /**
     * Opens the drawer, chooses saved searches and waits until the TcpSearch page shows its
     * new-search button, so callers can look up rows straight away.
     */
    private static void openSavedSearches() throws InterruptedException {
        click(R.id.drawer_button);
        click(R.id.btn_drawer_saved_searches);
        until("the saved searches", () -> page() instanceof TcpSearch && shows(R.id.btn_new_search));
    }

    /**
     * Finds the row of the saved-search list whose name field equals the given text.
     */
    private static View searchRow(String name) {
        return row(R.id.lst_searches, R.id.txt_search_name, name);
    }
}
