/*
 * Checks, under Robolectric, the rules the news screens rely on. It covers how a News object reads
 * its date and automation list from JSON, and how a Search reads a saved search and writes the
 * message sent to the server. It also covers how Utils.checkWrongKeywords accepts or rejects
 * keyword text, and how NewsArrayAdapter asks for the next page when its last row is drawn. Each
 * test builds its own objects, or a bare Activity, and shares no state with the others.
 */
package com.cylanix.agibrowserdroid;

import android.app.Activity;
import android.view.View;

import com.cylanix.agibrowserdroid.Adapters.NewsArrayAdapter;
import com.cylanix.agibrowserdroid.news.News;
import com.cylanix.agibrowserdroid.news.Search;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the news jobs rest on: news and search messages, the keyword rule, the paging of the news list. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NewsRulesTest {

    /**
     * An ISO date ending in Z is read as UTC and gives the same epoch milliseconds as
     * Instant.parse. The automation text "3,,7" becomes [3, 7], so the empty item between the two
     * commas is skipped and no zero is added.
     */
    @Test
    public void newsReadsIsoDatesTimestampsAndItsAutomations() throws JSONException {
        News iso = new News(new JSONObject("{\"id\":7,\"date\":\"2026-03-01T10:20:30.000Z\",\"automations\":\"3,,7\"}"));
        assertEquals(Instant.parse("2026-03-01T10:20:30Z").toEpochMilli(), iso.date.getTime());
        assertEquals(Arrays.asList(3, 7), iso.automations);
        // An offset date is moved to UTC with its milliseconds kept. For example, 12:20:30.250 at
        // +02:00 equals 10:20:30.250 at Z.
        News offset = new News(new JSONObject("{\"date\":\"2026-03-01T12:20:30.250+02:00\"}"));
        assertEquals(Instant.parse("2026-03-01T10:20:30.250Z").toEpochMilli(), offset.date.getTime());

        // A plain digit string takes a path other than ISO parsing, and the test pins the result
        // for "1500" at 1000 ms. The text "null" for automations gives an empty list, not an
        // error.
        News stamp = new News(new JSONObject("{\"date\":\"1500\",\"automations\":\"null\"}"));
        assertEquals(1000, stamp.date.getTime());
        assertTrue(stamp.automations.isEmpty());

        // An empty date falls back to the current time. The lower bound is one second before now
        // so a coarse clock still passes, and the upper bound is read after parsing.
        long before = System.currentTimeMillis() - 1000;
        News undated = new News(new JSONObject("{\"date\":\"\"}"));
        assertTrue(undated.date.getTime() >= before && undated.date.getTime() <= System.currentTimeMillis());
    }

    @Test
    public void searchReadsASavedSearchAndWritesTheServerMessage() throws JSONException {
        // The id and flag_automatism sit at the top level while the other fields are nested under
        // params, so both levels must be read.
        Search saved = new Search(new JSONObject("{\"id\":4,\"name\":\"Energy watch\",\"flag_automatism\":1,\"params\":{"
                + "\"flag_automatism\":true,\"keyword\":\"energy\",\"keyword_logic\":1,\"into_text\":1,\"news_output_mode\":\"live_filtered\","
                + "\"agency_category\":1,\"agency\":[{\"agency\":3,\"channel\":[\"REG\",\"TEC\"]}],\"category\":[2,8]}}"));
        // The top-level id ends up in params. flag_automatism comes out as the Integer 1, although
        // params holds the boolean true and the top level holds the number 1.
        assertEquals(Integer.valueOf(4), saved.params.id);
        assertEquals(Integer.valueOf(1), saved.params.flag_automatism);
        // No marker_color is given in the input, so the default "black" appears.
        assertEquals("black", saved.params.marker_color);
        assertArrayEquals(new String[]{"REG", "TEC"}, saved.params.agency[0].channel);
        assertArrayEquals(new Integer[]{2, 8}, saved.params.category);

        // toJSON writes the command field, so it has to be set before the message is built.
        saved.command = "applyUserSearch";
        JSONObject message = saved.toJSON();
        assertEquals("applyUserSearch", message.getString("command"));
        assertEquals("Energy watch", message.getString("name"));
        // app_socket goes out as the string "true", not as a JSON boolean.
        assertEquals("true", message.getString("app_socket"));
        JSONObject params = message.getJSONObject("params");
        assertEquals("live_filtered", params.getString("news_output_mode"));
        assertEquals("TEC", params.getJSONArray("agency").getJSONObject(0).getJSONArray("channel").getString(1));
        assertEquals(8, params.getJSONArray("category").getInt(1));
        // An archive array is written even when the input had none, as an empty array. A subquery
        // key is left out altogether.
        assertEquals(0, params.getJSONArray("archive").length());
        assertFalse(params.has("subquery"));

        // setForSimpleSearch turns news_output_mode from a plain string into an object holding
        // type quick_search, the keyword and keyword_logic 2. It also copies the keyword to
        // params.keyword.
        Search quick = new Search();
        quick.command = "getNews";
        quick.params.setForSimpleSearch("storm");
        JSONObject mode = quick.toJSON().getJSONObject("params").getJSONObject("news_output_mode");
        assertEquals("quick_search", mode.getString("type"));
        assertEquals("storm", mode.getString("keyword"));
        assertEquals(2, mode.getInt("keyword_logic"));
        assertEquals("storm", quick.toJSON().getJSONObject("params").getString("keyword"));

        // setForSearchDelete sets the command itself, so no command is assigned here, and it sends
        // the id under search_id.
        Search delete = new Search();
        delete.params.setForSearchDelete(4);
        assertEquals("removeUserSearch", delete.toJSON().getString("command"));
        assertEquals(4, delete.toJSON().getJSONObject("params").getInt("search_id"));
    }

    /**
     * checkWrongKeywords returns false when the text is accepted. It needs an Activity because a
     * rejection shows an alert dialog.
     */
    @Test
    public void keywordsNeedOneOfThreeCharactersUnlessThereIsNone() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        // The empty string passes. One keyword of at least three characters is enough, even next
        // to a shorter one such as "ab".
        assertFalse(Utils.checkWrongKeywords(context, ""));
        assertFalse(Utils.checkWrongKeywords(context, "tax"));
        assertFalse(Utils.checkWrongKeywords(context, "ab , energy"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Text with no keyword of three characters fails, and so does "," alone. Unlike "", a
        // string holding only separators is rejected.
        assertTrue(Utils.checkWrongKeywords(context, "ab cd"));
        assertTrue(Utils.checkWrongKeywords(context, ","));
        // Each rejection shows its own dialog, so two are shown, and both carry the
        // keyword_constraint message.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(context.getString(R.string.keyword_constraint),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * The adapter gets one real news item with id 11 and one placeholder row made from a title
     * only.
     */
    @Test
    public void theNewsListAsksTheNextPageAtItsLastRowAndLeavesPlaceholdersInert() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        News news = new News("Storm closes the mountain pass");
        news.id = 11;
        List<News> list = new ArrayList<>(Arrays.asList(news, new News("Loading…")));
        NewsArrayAdapter adapter = new NewsArrayAdapter(context, R.layout.news_row, list);
        List<Object> asked = new ArrayList<>();
        // subscribeScroll receives the position of the row that triggers the next-page request.
        // The test records each call.
        adapter.subscribeScroll((adapterView, position) -> asked.add(position));

        // With a null convertView and parent, each row is inflated fresh. Drawing row 0 does not
        // count as reaching the end.
        View first = adapter.getView(0, null, null);
        assertTrue(asked.isEmpty());
        // Drawing position 1, the last row, fires the callback once, with 1.
        View last = adapter.getView(1, null, null);
        assertEquals(Arrays.asList(1), asked);

        // The placeholder row's checkbox is invisible and the row has no click listener. Clicking
        // the real row's checkbox adds exactly that item to getCheckedNews.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.chk_news).getVisibility());
        assertFalse(last.hasOnClickListeners());
        first.findViewById(R.id.chk_news).performClick();
        assertEquals(Arrays.asList(news), adapter.getCheckedNews());
    }
}
