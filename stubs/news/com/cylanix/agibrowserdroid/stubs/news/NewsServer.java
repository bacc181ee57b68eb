/*
 * A stand-in for the news server, written for this project so the app's news pages have a server to
 * talk to on this machine. It speaks what Helpers/TcpHelper and the Tcp* fragments speak: one JSON
 * object per line from the app, one URL-encoded JSON line per reply. Agencies, users, news, saved
 * searches and the newswire come from its data file (news-data.json); every reply is computed from
 * that data and the request.
 *
 * Run: java -cp <classes>:<android-all jar> com.cylanix.agibrowserdroid.stubs.news.NewsServer PORT DATA_FILE [PUSH_SECONDS]
 */
package com.cylanix.agibrowserdroid.stubs.news;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewsServer {

    /** Seconds between two news of the wire when no other value is given. */
    public static final int DEFAULT_PUSH_SECONDS = 3;

    /** Date bound of the next page, as TcpNews and TcpNotifications write it: (`news`.`date` < 'yyyy-MM-dd HH:mm:ss'). */
    private static final Pattern SUBQUERY_DATE = Pattern.compile("date`?\\s*<\\s*'([^']+)'");

    /** One news item: from the data file, or published from the wire. */
    private static class Item {
        int id;
        String title;
        String content;
        int agency;
        String channel;
        int category;
        long date;
    }

    /** A user of the data file with the saved searches, as the app's Search(JSONObject) reads them. */
    private static class User {
        String password;
        List<JSONObject> searches = new ArrayList<>();
    }

    /** One connected app. */
    private class Client implements Runnable {
        final Socket socket;
        final PrintWriter out;
        volatile User user;
        /** The search last saved, applied or updated: the filter of a live_filtered getNews that carries none. */
        JSONObject search;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        /** One reply a line, URL-encoded, as TcpHelper decodes it. */
        synchronized void send(JSONObject reply) {
            try {
                out.print(URLEncoder.encode(reply.toString(), "UTF-8") + "\n");
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty())
                        continue;
                    try {
                        send(handle(this, new JSONObject(line)));
                    } catch (JSONException e) {
                        System.err.println("News server: bad request " + line + ": " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                // connection dropped
            } finally {
                clients.remove(this);
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private final ServerSocket serverSocket;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final JSONArray agencies;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Item> news = new ArrayList<>();
    private final List<JSONObject> wire = new ArrayList<>();
    private int wireIndex;
    private int nextNewsId;
    private int nextSearchId;
    private volatile boolean running = true;
    private final Thread acceptThread;

    private NewsServer(int port, File data, int pushSeconds) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        agencies = json.getJSONArray("agencies");

        JSONArray jsonUsers = json.getJSONArray("users");
        for (int i = 0; i < jsonUsers.length(); i++) {
            JSONObject jsonUser = jsonUsers.getJSONObject(i);
            User user = new User();
            user.password = jsonUser.getString("password");
            JSONArray searches = jsonUser.getJSONArray("searches");
            for (int j = 0; j < searches.length(); j++) {
                user.searches.add(searches.getJSONObject(j));
                nextSearchId = Math.max(nextSearchId, searches.getJSONObject(j).getInt("id"));
            }
            users.put(jsonUser.getString("username"), user);
        }
        nextSearchId++;

        // News dates are given as hours before the server starts, so the data stays current.
        long now = System.currentTimeMillis() / 1000 * 1000;
        JSONArray jsonNews = json.getJSONArray("news");
        for (int i = 0; i < jsonNews.length(); i++) {
            JSONObject n = jsonNews.getJSONObject(i);
            Item item = item(n, n.getInt("id"), now - Math.round(n.getDouble("hours_ago") * 3600) * 1000);
            news.add(item);
            nextNewsId = Math.max(nextNewsId, item.id);
        }
        nextNewsId++;

        JSONArray jsonWire = json.getJSONArray("wire");
        for (int i = 0; i < jsonWire.length(); i++)
            wire.add(jsonWire.getJSONObject(i));

        serverSocket = new ServerSocket(port);
        acceptThread = new Thread(this::accept, "news-server-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();

        if (pushSeconds > 0 && !wire.isEmpty()) {
            Thread pushThread = new Thread(() -> feed(pushSeconds), "news-server-wire");
            pushThread.setDaemon(true);
            pushThread.start();
        }
    }

    /** Starts a server on this port (0: a free one); the wire publishes every pushSeconds (0: never). */
    public static NewsServer start(int port, File data, int pushSeconds) throws IOException, JSONException {
        return new NewsServer(port, data, pushSeconds);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes every client connection; the server keeps listening, so the app can reconnect. */
    public void dropConnections() {
        for (Client client : clients)
            client.close();
    }

    /** Resets every client connection (an RST, as a broken network gives); the server keeps listening. */
    public void resetConnections() throws IOException {
        for (Client client : clients) {
            client.socket.setSoLinger(true, 0);
            client.close();
        }
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        dropConnections();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: NewsServer PORT DATA_FILE [PUSH_SECONDS]");
            System.exit(2);
        }
        int pushSeconds = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_PUSH_SECONDS;
        NewsServer server = start(Integer.parseInt(args[0]), new File(args[1]), pushSeconds);
        System.out.println("News server listening on " + server.getPort());
        server.acceptThread.join();
    }

    private void accept() {
        while (running) {
            try {
                Client client = new Client(serverSocket.accept());
                clients.add(client);
                Thread thread = new Thread(client, "news-server-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** The newswire: every few seconds the next news of the wire, dated now, goes to every logged-in app. */
    private void feed(int pushSeconds) {
        while (running) {
            try {
                Thread.sleep(pushSeconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            // Built under the lock (the user's searches may change meanwhile), sent after it.
            Map<Client, JSONObject> pushes = new LinkedHashMap<>();
            synchronized (this) {
                try {
                    Item item = item(wire.get(wireIndex++ % wire.size()), nextNewsId++, System.currentTimeMillis() / 1000 * 1000);
                    news.add(item);
                    for (Client client : clients) {
                        User user = client.user;
                        if (user == null)
                            continue;
                        JSONObject push = new JSONObject();
                        push.put("command", "pushNews");
                        push.put("results", new JSONArray().put(toJson(item, user, false)));
                        pushes.put(client, push);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Map.Entry<Client, JSONObject> push : pushes.entrySet())
                push.getKey().send(push.getValue());
        }
    }

    private static Item item(JSONObject n, int id, long date) throws JSONException {
        Item item = new Item();
        item.id = id;
        item.title = n.getString("title");
        item.content = n.getString("content");
        item.agency = n.getInt("agency");
        item.channel = n.getString("channel");
        item.category = n.getInt("category");
        item.date = date;
        return item;
    }

    /** One request, one reply; every reply echoes the request's command. */
    private synchronized JSONObject handle(Client client, JSONObject request) throws JSONException {
        String command = request.optString("command");
        JSONObject params = request.optJSONObject("params");
        if (params == null)
            params = new JSONObject();

        JSONObject reply = new JSONObject();
        reply.put("command", command);

        if (command.equals("login")) {
            User user = users.get(params.optString("username"));
            if (user == null || !user.password.equals(params.optString("password"))) {
                reply.put("error", true);
                return reply;
            }
            client.user = user;
            reply.put("error", false);
            reply.put("agency", agencies);
            reply.put("user", userJson(user));
            return reply;
        }

        User user = client.user;
        if (user == null) {
            reply.put("error", true);
            return reply;
        }

        if (command.equals("getNews")) {
            reply.put("results", getNews(client, params));
        } else if (command.equals("getNewsContent")) {
            JSONArray results = new JSONArray();
            for (Item item : news)
                if (item.id == params.optInt("news_id"))
                    results.put(toJson(item, user, true));
            reply.put("results", results);
        } else if (command.equals("saveUserSearch")) {
            JSONObject search = new JSONObject();
            search.put("id", nextSearchId++);
            storeSearch(search, request, params);
            user.searches.add(search);
            client.search = search.getJSONObject("params");
            reply.put("results", new JSONArray().put(new JSONObject().put("id", search.getInt("id"))));
        } else if (command.equals("updateUserSearch")) {
            int id = request.optInt("id", params.optInt("id"));
            JSONObject search = findSearch(user, id);
            if (search == null) {
                reply.put("error", true);
                return reply;
            }
            storeSearch(search, request, params);
            client.search = search.getJSONObject("params");
            reply.put("search_id", id);
        } else if (command.equals("applyUserSearch")) {
            client.search = params;
        } else if (command.equals("removeUserSearch")) {
            int id = params.getInt("search_id");
            user.searches.remove(findSearch(user, id));
            reply.put("search_id", id);
        } else {
            reply.put("error", true);
        }
        return reply;
    }

    /** What the login reply gives as "user": saved searches, automations and the first page of notifications. */
    private JSONObject userJson(User user) throws JSONException {
        JSONArray searches = new JSONArray();
        JSONArray automations = new JSONArray();
        for (JSONObject search : user.searches) {
            searches.put(search);
            if (isAutomation(search))
                automations.put(search);
        }
        List<Item> notifies = notifications(user);
        JSONArray jsonNotifies = new JSONArray();
        for (Item item : page(notifies, 0, 10, null))
            jsonNotifies.put(toJson(item, user, false));

        JSONObject json = new JSONObject();
        json.put("user_searches", searches);
        json.put("user_automations", automations);
        json.put("notifies", jsonNotifies);
        json.put("notifies_total", notifies.size());
        return json;
    }

    /**
     * getNews by news_output_mode, a string or an object with "type":
     * live: every news; notifies: the news that match one of the user's automations;
     * quick_search: the keyword of the mode object; any other (live_filtered): the request's
     * filter, or the client's last saved/applied search when the request carries none.
     */
    private JSONArray getNews(Client client, JSONObject params) throws JSONException {
        JSONObject mode = params.optJSONObject("news_output_mode");
        String type = mode != null ? mode.optString("type") : params.optString("news_output_mode", "live");

        List<Item> found = new ArrayList<>();
        if (type.equals("notifies")) {
            found = notifications(client.user);
        } else {
            JSONObject filter = null;
            if (type.equals("quick_search")) {
                JSONObject source = mode != null ? mode : params;
                filter = new JSONObject();
                filter.put("keyword", source.optString("keyword", params.optString("keyword")));
                filter.put("keyword_logic", source.optInt("keyword_logic", 2));
                filter.put("into_text", source.optInt("into_text", 0));
            } else if (!type.equals("live")) {
                filter = params.has("agency_category") ? params : client.search;
            }
            for (Item item : news)
                if (filter == null || matches(item, filter))
                    found.add(item);
        }

        JSONArray results = new JSONArray();
        for (Item item : page(found, params.optInt("start_from", 0), params.optInt("results_for_page", 10), params.optString("subquery", null)))
            results.put(toJson(item, client.user, false));
        return results;
    }

    /**
     * Newest first. The next page is asked with start_from + 1 and a date bound (the date of the
     * last news shown): with the bound, the page is the news older than it; without, start_from
     * counts pages.
     */
    private static List<Item> page(List<Item> items, int startFrom, int resultsForPage, String subquery) {
        List<Item> sorted = new ArrayList<>(items);
        sorted.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : Integer.compare(b.id, a.id));

        int skip = startFrom * resultsForPage;
        if (subquery != null) {
            Matcher m = SUBQUERY_DATE.matcher(subquery);
            if (m.find()) {
                long bound = parseLocal(m.group(1), "yyyy-MM-dd HH:mm:ss");
                sorted.removeIf(item -> item.date >= bound);
                skip = 0;
            }
        }
        List<Item> page = new ArrayList<>();
        for (int i = skip; i < sorted.size() && page.size() < resultsForPage; i++)
            page.add(sorted.get(i));
        return page;
    }

    /** The user's notifications: every news that one of the user's automations matches. */
    private List<Item> notifications(User user) throws JSONException {
        List<Item> found = new ArrayList<>();
        for (Item item : news)
            if (!automationsOf(item, user).isEmpty())
                found.add(item);
        return found;
    }

    /** Ids of the user's automations (saved searches with flag_automatism 1) that this news matches. */
    private static List<Integer> automationsOf(Item item, User user) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject search : user.searches)
            if (isAutomation(search) && matches(item, search.getJSONObject("params")))
                ids.add(search.getInt("id"));
        return ids;
    }

    private static boolean isAutomation(JSONObject search) {
        JSONObject params = search.optJSONObject("params");
        return search.optInt("flag_automatism", params != null ? params.optInt("flag_automatism", 0) : 0) == 1;
    }

    /**
     * The search filter of getNews and automations (the params of Search.toJSON):
     * keyword with keyword_logic (the positions of R.array.search_types: 0 all the words,
     * 1 exact phrase, 2 any of the words; words split at commas and spaces) in the title, and in
     * the text too when into_text is 1; with agency_category 1, only the listed agencies (each
     * limited to its listed channel codes, all of them when none is listed) and categories;
     * from/from_time and to/to_time as date bounds.
     */
    private static boolean matches(Item item, JSONObject filter) throws JSONException {
        String keyword = filter.optString("keyword", "").trim().toLowerCase();
        if (!keyword.isEmpty()) {
            String text = (filter.optInt("into_text", 0) == 1 ? item.title + " " + item.content : item.title).toLowerCase();
            int logic = filter.optInt("keyword_logic", 0);
            if (logic == 1) {
                if (!text.contains(keyword))
                    return false;
            } else {
                boolean any = false;
                boolean all = true;
                for (String word : keyword.split("[,\\s]+")) {
                    if (word.isEmpty())
                        continue;
                    if (text.contains(word))
                        any = true;
                    else
                        all = false;
                }
                if (logic == 2 ? !any : !all)
                    return false;
            }
        }

        if (filter.optInt("agency_category", 0) == 1) {
            boolean agencyOk = false;
            JSONArray agencies = filter.optJSONArray("agency");
            for (int i = 0; agencies != null && i < agencies.length(); i++) {
                JSONObject agency = agencies.getJSONObject(i);
                if (agency.getInt("agency") != item.agency)
                    continue;
                JSONArray channels = agency.optJSONArray("channel");
                if (channels == null || channels.length() == 0)
                    agencyOk = true;
                for (int j = 0; channels != null && j < channels.length(); j++)
                    if (channels.getString(j).equals(item.channel))
                        agencyOk = true;
            }
            if (!agencyOk)
                return false;

            boolean categoryOk = false;
            JSONArray categories = filter.optJSONArray("category");
            for (int i = 0; categories != null && i < categories.length(); i++)
                if (categories.getInt(i) == item.category)
                    categoryOk = true;
            if (!categoryOk)
                return false;
        }

        Long from = bound(filter.optString("from", ""), filter.optString("from_time", ""), "00:00:00");
        if (from != null && item.date < from)
            return false;
        Long to = bound(filter.optString("to", ""), filter.optString("to_time", ""), "23:59:59");
        if (to != null && item.date > to)
            return false;
        return true;
    }

    /**
     * A date (yyyy-MM-dd) and time (HH:mm:ss, or HH:mm) of TcpSearchEdit as a local instant; a time
     * alone is today's.
     */
    private static Long bound(String date, String time, String defaultTime) {
        if (date.isEmpty() && time.isEmpty())
            return null;
        if (date.isEmpty())
            date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String at = time.isEmpty() ? defaultTime : time;
        return parseLocal(date + " " + at, at.length() > 5 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
    }

    private static long parseLocal(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A saved search as the app's Search(JSONObject) reads it; saved searches are live_filtered. */
    private static void storeSearch(JSONObject search, JSONObject request, JSONObject params) throws JSONException {
        JSONObject stored = new JSONObject(params.toString());
        stored.put("id", search.getInt("id"));
        stored.put("news_output_mode", "live_filtered");
        search.put("name", request.optString("name", params.optString("name")));
        search.put("flag_automatism", request.optInt("flag_automatism", params.optInt("flag_automatism", 0)));
        search.put("params", stored);
    }

    private static JSONObject findSearch(User user, int id) throws JSONException {
        for (JSONObject search : user.searches)
            if (search.getInt("id") == id)
                return search;
        return null;
    }

    /**
     * A news as News(JSONObject) reads it: int id, agency and category, channel code, date as
     * yyyy-MM-dd'T'HH:mm:ss.000Z in UTC, automations as comma-separated ids; the content only
     * for getNewsContent.
     */
    private static JSONObject toJson(Item item, User user, boolean withContent) throws JSONException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));

        StringBuilder automations = new StringBuilder();
        for (int id : automationsOf(item, user))
            automations.append(automations.length() > 0 ? "," : "").append(id);

        JSONObject json = new JSONObject();
        json.put("id", item.id);
        json.put("title", item.title);
        json.put("agency", item.agency);
        json.put("channel", item.channel);
        json.put("category", item.category);
        json.put("date", iso.format(new Date(item.date)));
        json.put("automations", automations.toString());
        if (withContent)
            json.put("content", item.content);
        return json;
    }
}
