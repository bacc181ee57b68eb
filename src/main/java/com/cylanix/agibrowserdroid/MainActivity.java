/*
 * Runs the app's single screen. It sets up the local database and the action bar, builds a tree of
 * navigation nodes from a language-specific table, and shows each node as a fragment whose class
 * is picked by the node's page type. At start it shows the stored navigation right away, then
 * fetches the remote data version in the background. If that version differs from the local one,
 * it asks the user, downloads a full data dump, wipes the local tables, inserts the dump and
 * rebuilds the navigation. The fields localeString, nodes, mainNode and updateStatus tie these
 * steps together, and the AppNavigationTree singleton keeps the page history used by back presses
 * and logout.
 */
package com.cylanix.agibrowserdroid;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Fragments.CityFragment;
import com.cylanix.agibrowserdroid.Fragments.TcpLogin;
import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.Helpers.TcpHelper;
import com.cylanix.agibrowserdroid.Push.RegistrationIntentService;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the drawer, for in-page navigation from the fragments and for
 * its own background downloads, whose results arrive in OnAsyncCallback.
 */
public class MainActivity extends ActionBarActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        NavigationCallbacks,
        AsyncCallback{

    /**
     * The [LANG] token in both URLs is replaced with the device language code in onCreate, before
     * any download starts.
     */
    private String checkUpdateUrl = "http://backoffice.example/app_backend/index.php?force=1&module=AppContent&view=GetAppInfo&task=getLastVersionNumber&format=jax&_force=1&lang=[LANG]";
    private String getUpdateUrl = "http://backoffice.example/app_backend/index.php?force=1&module=AppContent&view=GetAppInfo&task=getDbStartup&_force=1&format=json&lang=[LANG]";


    /**
     * Root "Login" node built in loadNavigation; rows with parent id 0 hang under it, and drawer
     * positions are counted from it.
     */
    private Node mainNode;
    /**
     * Set in onCreate so the dialog listeners in OnAsyncCallback can hand the activity to a new
     * StringDownloader.
     */
    private MainActivity localInstance=null;

    /**
     * Keeps the bundle onCreate received, since super.onCreate is given null instead.
     */
    private Bundle savedInstanceState;
    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

    /**
     * Suffix for language-specific table names: onCreate turns "en" into "" and any other language
     * such as "it" into "_it", so "app_city_nodes" + localeString names app_city_nodes_it.
     */
    private String localeString="_it";

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    public NavigationDrawerFragment getDrawer() {
        return mNavigationDrawerFragment;
    }

    private ShareActionProvider mShareActionProvider;

    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float scaleFactor = dm.density;
        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        // The pages keep their node and record in fields, which a restore cannot give back, and
        // loadNavigation below starts again at the login page: so no page is restored.
        super.onCreate(null);

        this.savedInstanceState = savedInstanceState;

        final ActionBar actionBar = getSupportActionBar();

        // The custom view must be set here because loadNavigation later looks up ab_title inside
        // it.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c60052")));
        actionBar.setStackedBackgroundDrawable( new ColorDrawable(Color.parseColor("#c60052")));
        actionBar.setCustomView(R.layout.abs_layout);
        actionBar.setDisplayShowCustomEnabled(true);

        // Must run before loadNavigation and OnAsyncCallback, which both query through
        // SqliteHelper.getInstance().
        SqliteHelper.initialize(this);



        Log.d("CITY DEBUG","Starting APP in: "+Locale.getDefault().getLanguage());


        // The URLs take the raw code (for example "it"), while localeString is then reshaped into
        // a table suffix below.
        localeString=Locale.getDefault().getLanguage();

        checkUpdateUrl=checkUpdateUrl.replace("[LANG]",localeString);
        getUpdateUrl=getUpdateUrl.replace("[LANG]",localeString);

        if(localeString.equals("en"))
            localeString="";
        else
            localeString="_"+localeString;

        localInstance=this;

        // The push registration service starts only when Play services are ready; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if(checkPlayServices())
        {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // The stored navigation is shown at once; the version check below runs in the background
        // and may rebuild it later through OnAsyncCallback.
        loadNavigation();
        new StringDownloader(this).execute(Uri.parse(checkUpdateUrl));
    }

    /**
     * Flat list of every row read from the nodes table, kept so parents can be found by id while
     * the tree is linked.
     */
    private ArrayList<Node> nodes = new ArrayList<Node>();

    /**
     * Linear search that returns the first node with the given id, or null when no loaded row has
     * it.
     */
    private Node findNodeById(int id){
        for (Node node:nodes){
            if(node.getId()==id){
                return node;
            }
        }
        return null;
    }

    /**
     * Rebuilds the whole tree from the database each time it runs, so it is called again after an
     * update is declined, fails or finishes.
     */
    private void loadNavigation(){

        // Closes the update progress dialog that is shown while the data dump downloads.
        if(updateProgressDialog!=null && updateProgressDialog.isShowing())
            updateProgressDialog.dismiss();

        mainNode = new Node(0, "Login", "", "", "TcpLogin", "", -1);
        AppNavigationTree.getInstance().setMainNode(mainNode);

        // Cleared so a rebuild after an update does not keep nodes from the previous load.
        nodes.clear();
        // ORDER BY id fixes the order in which children are added to each parent, and with it the
        // drawer order.
        Cursor c = SqliteHelper.getInstance().query("SELECT id, title, background, icon, page_type, query, parent, description FROM app_city_nodes" + localeString + " ORDER BY id");
        while (c.moveToNext()) {
            Node node = new Node(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getInt(6));
            node.setDescription(c.getString(7));
            nodes.add(node);
        }
        c.close();
        // Parent id 0 marks a top-level page under mainNode; a node whose parent id matches no
        // loaded row is left out of the tree. Example: rows 1 (parent 0) and 2 (parent 1) give
        // Login > 1 > 2.
        for (Node node : nodes) {
            Node parent = node.getParentId() == 0 ? mainNode : findNodeById(node.getParentId());
            if (parent != null)
                parent.addChild(node);
        }
        TextView title= (TextView) getSupportActionBar().getCustomView().findViewById(R.id.ab_title);
        title.setText(R.string.app_name);



        // The layout and drawer are set up only on the first load; later rebuilds reuse them.
        if(mNavigationDrawerFragment==null) {
            setContentView(R.layout.activity_main);
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            DrawerLayout dl = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Locked closed, the drawer cannot be opened by the user's swipe, only from code.
            dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, dl);
        }

        mTitle = getTitle();

        // getDir creates the private directory when it is missing, so the mkdirs branch runs only
        // if that did not happen.
        File imagesFolder=this.getDir("images", Context.MODE_PRIVATE);
        if(!imagesFolder.exists())
        if(!imagesFolder.mkdirs())
            Log.e("CITYDEBUG","UNABLE TO CREATE IMAGES FOLDER!!!");


        // Passing -1 starts a new navigation history rooted at the login page.
        gotoPage(mainNode,-1);

    }

    /**
     * Reloads the current step with the given inner id without adding a history step.
     */
    @Override
    public void onInnerNavigation(int nodeId) {

        Node node=(Node) AppNavigationTree.getInstance().getCurrentStep();
        Log.d("CITYDEBUG","Goto: "+node.getTitle());
        reloadPage(node,nodeId);
    }

    @Override
    public void onNavigationItemSelected(Node node,int nodeId) {
        Log.d("CITYDEBUG","Goto: "+node.getTitle());
        gotoPage(node,nodeId);
    }


    /**
     * Position 0 is the login root, and any other position p maps to top-level child p-1, so
     * position 3 opens the third child (index 2).
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        Log.d("CITYDEBUG","Selected: "+position);


        Node destination;
        if (position == 0) {
            destination=mainNode;
        }else {
            destination=mainNode.getChildren().get(position-1);
        }

        gotoPage(destination,-1);
    }


    /**
     * Uses the same reflective lookup as gotoPage, but leaves the navigation history and the
     * action bar untouched and only swaps the fragment in the container.
     */
    private void reloadPage(Node page, int pageId){
        Log.d("CITYDEBUG",page.getQuery());
        FragmentManager fragmentManager = getFragmentManager();

        Object fragment=null;
        Class<?> localClass;
        try {
            // The page type must be the simple name of a class in the Fragments package, for
            // example "TcpLogin" for the root node.
            String localClassName="com.cylanix.agibrowserdroid.Fragments."+page.getPageType();
            localClass = CityFragment.class.getClassLoader().loadClass(localClassName);

            java.lang.reflect.Method method;
            try {
                // The target class needs a public newInstance(Node, Integer); the int pageId is
                // boxed to Integer when the method is invoked.
                method = localClass.getMethod("newInstance",Node.class,Integer.class);
                try {
                    // A throwaway instance made with the no-argument constructor serves as the
                    // receiver, which Java ignores for a static newInstance. Any reflective
                    // failure is only printed, and the current page stays on screen.
                    fragment= method.invoke(localClass.newInstance(), page,pageId);

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.container, (Fragment) fragment);
                    ft.commit();

                } catch (IllegalAccessException iae) {
                    iae.printStackTrace();
                } catch (InvocationTargetException ite) {
                    ite.printStackTrace();
                } catch (InstantiationException ie) {
                    ie.printStackTrace();
                }
            } catch (NoSuchMethodException nsme) {
                nsme.printStackTrace();

            }
        } catch (ClassNotFoundException e) {
            Log.e("CITYDEBUG","View Not Found "+page.getPageType());
        }

    }

    /**
     * Shows a node as a fragment built reflectively from its page type and records it in the
     * navigation history.
     */
    public void gotoPage(Node page,int pageId){
        Log.d("CITYDEBUG",page.getQuery());
        FragmentManager fragmentManager = getFragmentManager();

        Object fragment=null;
        Class<?> localClass;
        try {
            String localClassName="com.cylanix.agibrowserdroid.Fragments."+page.getPageType();
            localClass = CityFragment.class.getClassLoader().loadClass(localClassName);

            java.lang.reflect.Method method;
            try {
                method = localClass.getMethod("newInstance",Node.class,Integer.class);
                try {
                    fragment= method.invoke(localClass.newInstance(), page,pageId);

                    // -1 means a fresh start (login or a drawer selection) and resets the history
                    // to this page; any other id stacks a step that back can return from.
                    if(pageId==-1)
                        AppNavigationTree.getInstance().beginNavigation(fragment);
                    else
                        AppNavigationTree.getInstance().addStep(fragment);

                    getSupportActionBar().show();

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.container, (Fragment) fragment);
                    ft.commit();

                } catch (IllegalAccessException iae) {
                    iae.printStackTrace();
                } catch (InvocationTargetException ite) {
                    ite.printStackTrace();
                } catch (InstantiationException ie) {
                    ie.printStackTrace();
                }
            } catch (NoSuchMethodException nsme) {
                nsme.printStackTrace();
            }


        } catch (ClassNotFoundException e) {
            Log.e("CITYDEBUG","View Not Found "+page.getPageType());
        }
    }

    /**
     * Clears the stored password from this activity's private preferences, drops the TCP
     * connection, then steps back until the history is at its first page.
     */
    public void logout(){
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("password");
        editor.commit();

        TcpHelper.getInstance().disconnect();

        while(AppNavigationTree.getInstance().canGoBack())
            goBack();

    }

    /**
     * Shows the step AppNavigationTree reports as previous; a login page is replaced by a new
     * TcpLogin built with null arguments rather than the old fragment.
     */
    private void goBack(){
        Log.d("CITYDEBUG","Going Back");

        FragmentManager fragmentManager = getFragmentManager();

        Fragment destStep= (Fragment) AppNavigationTree.getInstance().getLastStep();

        fragmentManager.beginTransaction().replace(R.id.container, destStep).commit();

        if(destStep.getClass().equals(TcpLogin.class)){
            TcpLogin l=TcpLogin.newInstance(null,null);
            fragmentManager.beginTransaction().replace(R.id.container, l).commit();
        }
    }

    public void onSectionAttached(Node navigationNode) {
    }

    /**
     * Last menu passed to onCreateOptionsMenu, exposed through getTopMenu.
     */
    private Menu topMenu=null;
    public Menu getTopMenu(){
        return topMenu;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.d("CITYDEBUG","onCreateOptionsMenu");
        topMenu=menu;

        // mNavigationDrawerFragment stays null until loadNavigation sets up the layout, so the
        // menu is only inflated after that.
        if (mNavigationDrawerFragment!=null && !mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);

            MenuItem item = menu.findItem(R.id.action_share);
            // Fetch and store ShareActionProvider
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
            // The provider gets a plain-text intent carrying the share_string text.
            mShareActionProvider.setShareIntent(getDefaultIntent());

            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    private Intent getDefaultIntent() {


        return ShareCompat.IntentBuilder.from(this)
                .setType("text/plain")

                .setText(getString(R.string.share_string))
                .getIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        Log.d("CITYDEBUG", "MENU PRESSED");

        // The share item opens a chooser with the same share_string text as getDefaultIntent.
        if (id == R.id.action_share) {

            Log.d("CITYDEBUG", "SHARING");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_string));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then walks the history, and finishes the activity only
        // when no earlier step remains.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        }else{
            if(AppNavigationTree.getInstance().canGoBack())
                goBack();
            else
                finish();
        }
    }

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only when Play services report SUCCESS; a resolvable problem shows the platform
     * dialog, and any other problem ends the activity.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }else {
                Log.i("CITYDEBUG", "This device is not supported.");
                finish();

            }
            return false;
        }
        return true;
    }

    /**
     * Downloads a URL's text off the UI thread and hands it to the callback on the UI thread.
     */
    private class StringDownloader extends AsyncTask<Uri, Integer, Long> {
        private AsyncCallback asyncCallback;
        /**
         * Stays empty when the download fails, and OnAsyncCallback treats empty text as nothing to
         * do beyond rebuilding the navigation.
         */
        private String content="";
        public StringDownloader(AsyncCallback asyncCallback){
            this.asyncCallback=asyncCallback;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread; the result value is ignored, and the accumulated text is
            // passed with this task as the caller.
            this.asyncCallback.OnAsyncCallback(this,content);
        }

        private Uri downloadUri;
        @Override
        protected Long doInBackground(Uri... uris) {
            try {
                downloadUri = uris[0];
                URL url = new URL(downloadUri.toString());
                HttpURLConnection urlConnection= (HttpURLConnection)url.openConnection();
                // Only the wait for a connection is limited to 3000 ms; no read timeout is set
                // here.
                urlConnection.setConnectTimeout(3000); //3 seconds

                urlConnection.connect();

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;

                // Lines are concatenated without separators, so the download becomes one long
                // string; OnAsyncCallback splits the SQL dump on the INSERT INTO keyword rather
                // than on lines.
                while ((inputLine = in.readLine()) != null)
                    content+=inputLine;

                in.close();

            } catch (MalformedURLException mue) {
                mue.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // Always returns 1, whatever happened; errors show only as empty content.
            return 1L;
        }
    }

    //UPDATE CONTROL
    private AlertDialog updateProgressDialog;
    /**
     * Decides what the next download result means: 0 for the version check reply, 1 for the data
     * dump.
     */
    private int updateStatus=0; //0 not active 1 downloading data
    /**
     * Handles every download result: empty text only rebuilds the navigation, and otherwise
     * updateStatus decides whether the text is the version reply or the dump.
     */
    @Override
    public void OnAsyncCallback(Object caller,Object data) {

        if(data==null){
            loadNavigation();
            return;
        }
        String content = data.toString();

        if(content.trim().length()==0)
        {
            loadNavigation();
            return;
        }

        if(updateStatus==0) {
            //we check for version update
            try {
                JSONObject json = new JSONObject(content);


                // Example: a server version of 5 and a local MAX(versione) of 4 differ, so the
                // user is asked; any difference, higher or lower, triggers the prompt.
                int newDbversion=json.getInt("version");
                //CHECK DB VERSION
                int currentVersion=0;//SELECT MAX(versione) FROM `app_city_updatemanager_it`
                // currentVersion stays 0 if the cursor returns no rows.
                String query="SELECT MAX(versione) FROM app_city_updatemanager"+localeString;
                Cursor c=SqliteHelper.getInstance().query(query);
                while (c.moveToNext()) {
                    currentVersion=c.getInt(0);
                }
                c.close();

                Log.d("CITYDEBUG","Current Db Version: "+currentVersion);

                // When the versions are equal nothing else happens, since onCreate already loaded
                // the navigation.
                if(newDbversion==currentVersion){
                    Log.d("CITYDEBUG","Db is up to date ");

                }else{
                    Log.d("CITYDEBUG","Db needs update");

                    AlertDialog.Builder  updatePromptBuilder = new AlertDialog.Builder(this);

                    // Created now but shown only after the user confirms; loadNavigation dismisses
                    // it once the dump has been processed.
                    this.updateProgressDialog = new AlertDialog.Builder(this).create();
                    updatePromptBuilder.setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.update_available)
                            .setMessage(R.string.procede_update)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                updateProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
                                updateProgressDialog.setTitle(R.string.update_in_progress);
                                updateProgressDialog.setMessage(getString(R.string.wait_for_update));
                                updateProgressDialog.show();
                                    // Must be set before the download starts so that its result is
                                    // read as the dump.
                                    updateStatus=1;
                                    new StringDownloader(localInstance).execute(Uri.parse(getUpdateUrl));
                                }

                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Declining keeps the version-check mode and rebuilds the
                                    // navigation from the existing data.
                                    updateStatus=0;
                                    loadNavigation();
                                }
                            })
                            .show();

                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A version reply that cannot be parsed falls back to the stored data.
                loadNavigation();
            }

        }else if(updateStatus==1){

            //cleaning tables
            String[] queries = new String[18];
            // Each table the dump refills is emptied first; the language-specific ones are emptied
            // only for the current localeString suffix.
            queries[0]="DELETE FROM app_city_acquisto";
            queries[1]="DELETE FROM app_city_appinfo";
            queries[2]="DELETE FROM app_city_categorieeventi"+localeString;
            queries[3]="DELETE FROM app_city_categoriepoi"+localeString;
            queries[4]="DELETE FROM app_city_eventi"+localeString;
            queries[5]="DELETE FROM app_city_immagine"+localeString;
            queries[6]="DELETE FROM app_city_itinerari"+localeString;
            queries[7]="DELETE FROM app_city_itinerario_poi";
            queries[8]="DELETE FROM app_city_nodes"+localeString;
            queries[9]="DELETE FROM app_city_poi"+localeString;
            queries[10]="DELETE FROM app_city_epoche"+localeString;
            queries[11]="DELETE FROM app_city_toi"+localeString;
            queries[12]="DELETE FROM app_city_prenotazioni";
            queries[13]="DELETE FROM app_city_sala"+localeString;
            queries[14]="DELETE FROM app_city_sottocategoriapoi"+localeString;
            queries[15]="DELETE FROM app_city_sottocategorieeventi"+localeString;
            queries[16]="DELETE FROM app_city_spettacolo";
            queries[17]="DELETE FROM app_city_updatemanager"+localeString;

            // Inserts run only if the deletes succeed; either way the navigation is rebuilt
            // afterwards.
            if(!SqliteHelper.getInstance().update(queries))
                Log.e("CITYDEBUG", "ERROR CLEANING DATBASE");
            else
            {
                // Splitting removes the keyword, so each non-blank piece gets it back. Example:
                // "INSERT INTO a VALUES(1);INSERT INTO b VALUES(2);" yields "", " a VALUES(1);"
                // and " b VALUES(2);", and the last two become full INSERT statements while the
                // leading empty piece stays empty.
                String[] sqlScripts=content.split("INSERT INTO");
                for(int c=0;c<sqlScripts.length;c++)
                {
                    if(!sqlScripts[c].trim().equals(""))
                        sqlScripts[c]="INSERT INTO "+ sqlScripts[c];
                }

                //**********************************
                //INSERT STRING
                //**********************************
                SqliteHelper.getInstance().update(sqlScripts);

            }
            // Rebuilds the tree from the new tables, resets the history to the login page and
            // closes the progress dialog.
            loadNavigation();
        }
    }
}
