/*
 * Runs the login screen for a TCP news server: it fills the form from saved preferences, checks
 * the input, opens a connection through the TcpHelper singleton and then reacts to the results
 * that come back to LoginHandler. Control runs from tryLogin, which starts the connection, to the
 * handler, which sends the login command once connected. When the server's reply has no error, the
 * handler saves the credentials and fills the Agency, Category and User state from the reply. It
 * then opens the news page through goOn. The progress dialog shown by tryLogin is shared state
 * that the handler and onDestroy dismiss.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Helpers.TcpHelper;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.news.Agency;
import com.cylanix.agibrowserdroid.news.Category;
import com.cylanix.agibrowserdroid.news.Channel;
import com.cylanix.agibrowserdroid.news.News;
import com.cylanix.agibrowserdroid.news.Search;
import com.cylanix.agibrowserdroid.news.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TcpLogin extends CityFragment {

	/**
	 * Created once along with the view; it receives the connection status codes and the server
	 * replies for every login attempt.
	 */
	private LoginHandler loginHandler;
	/**
	 * A new dialog is created on each attempt; only the latest one is tracked for dismissal.
	 */
	private ProgressDialog loginProgressDialog;
	private Context context;

	private EditText txtUsername;
	private EditText txtPassword;
	private EditText txtServer;
	private TextView txtError;
	private Button btnLogin;

	public static TcpLogin newInstance(Node navigationNode,
			Integer sectionNumber) {
		TcpLogin fragment = new TcpLogin();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity) getActivity()).getSupportActionBar().hide();
		// Inflation and view lookup happen only while rootView is null, so later calls reuse the
		// same widgets and handler.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_tcp_login, container,
					false);
			context = rootView.getContext();
			loginHandler = new LoginHandler();

			txtUsername = (EditText) rootView.findViewById(R.id.txt_username);
			txtPassword = (EditText) rootView.findViewById(R.id.txt_password);
			txtServer = (EditText) rootView.findViewById(R.id.txt_server);
			txtError = (TextView) rootView.findViewById(R.id.txt_error);
			btnLogin = (Button) rootView.findViewById(R.id.btn_login);

		}

		// The fields are cleared on every call and then refilled from preferences below, so old
		// input does not stay when nothing is saved.
		txtUsername.setText(null);
		txtPassword.getText().clear();
		txtServer.setText(null);
		rootView.findViewById(R.id.btn_call_ass).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						// ACTION_CALL dials the number from the string resource directly, without
						// showing the dialer first.
						callIntent.setData(Uri.parse("tel:"
								+ getString(R.string.asstec_number)));
						startActivity(callIntent);
					}
				});
		rootView.findViewById(R.id.btn_mail_ass).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						// Only the recipient is set; the chooser lets the user pick which app
						// sends the mail.
						sendIntent.setType("text/html");
						String to = getString(R.string.asstec_mail) ;
						sendIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { to });
						startActivity(Intent.createChooser(sendIntent,
								"Send Email"));
					}
				});
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tryLogin();
			}
		});

		// These are the same activity-private preferences that the handler writes after a
		// successful login.
		SharedPreferences prefs = getActivity().getPreferences(
				Context.MODE_PRIVATE);
		String username = prefs.getString("username", null);
		String password = prefs.getString("password", null);
		String server = prefs.getString("server", null);

		// Saved values are applied only when a username is stored. The server is set even if it is
		// null, which leaves that field empty.
		if (username != null) {
			txtUsername.setText(username);
			if (password != null) {
				txtPassword.setText(password);
			}
			txtServer.setText(server);
		}

		return rootView;
	}

	private void tryLogin() {
		txtError.setText("");

		String username = txtUsername.getText().toString().trim();
		String password = txtPassword.getText().toString().trim();
		String server = txtServer.getText().toString().trim();

		// A field is rejected when it is empty after trimming or equal to its matching string
		// resource. For example, a username of "  " trims to "", so no connection is attempted.
		if (username.equals(getString(R.string.username)) || username.equals("")
				|| password.equals(getString(R.string.password)) || password.equals("")
				|| server.equals(getString(R.string.server)) || server.equals("")) {
			txtError.setText("Parametri Errati");
			return;
		}

		// Any earlier connection is dropped before the new server and the port from
		// R.integer.SERVER_PORT are set up.
		TcpHelper.getInstance().disconnect();

		TcpHelper.getInstance().setup(server,
				getResources().getInteger(R.integer.SERVER_PORT));
		// The result comes back later as a message to loginHandler, and the login request is sent
		// only from there, on ERR_NONE.
		TcpHelper.getInstance().getConnection(loginHandler);

		loginProgressDialog = new ProgressDialog(getActivity(), 0);
		loginProgressDialog.setMessage(getString(R.string.wait_progress));
		loginProgressDialog.show();
	}

	private void goOn() {
		Node newsNode = new Node(1, "Diretta", "", "", "TcpNews", "", 0);
		((MainActivity) getActivity()).gotoPage(newsNode, 0);
	}

	@Override
	public void onDestroy() {
		// Dismissing here keeps the dialog from staying on screen after the fragment is destroyed.
		dismissProgressDialog();
		super.onDestroy();

	}

	private void dismissProgressDialog(){
		if (loginProgressDialog != null && loginProgressDialog.isShowing()) {
			loginProgressDialog.dismiss();
		}
	}

	private class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// JSONObject.quote escapes each value and wraps it in quotes, so a username ab"c is
			// sent as "ab\"c". Note that app_socket is sent as the string "true", not as a
			// boolean.
			case TcpHelper.ERR_NONE:
				// connected: send the login request
				Log.d("CITYDEBUG", "Server Connected");
				String username = txtUsername.getText().toString().trim();
				String password = txtPassword.getText().toString().trim();
				TcpHelper.getInstance().sendMessage(
						"{\"command\":\"login\",\"params\":{\"username\":" + JSONObject.quote(username)
								+ ",\"password\":" + JSONObject.quote(password)
								+ "}, \"app_socket\" : \"true\"}");
				break;
			// Both connection failures show the same message and close the dialog, so the user can
			// try again.
			case TcpHelper.ERR_UNKNOWN_HOST:
				Log.d("CITYDEBUG", "Server Host Is Unkown");
				txtError.setText(getString(R.string.cannot_connect));
				dismissProgressDialog();
				break;
			case TcpHelper.ERR_IO:
				Log.d("CITYDEBUG", "Cannot Connect To Server");
				txtError.setText(getString(R.string.cannot_connect));
				dismissProgressDialog();
				break;
			case TcpHelper.MSG_IN:
				String message = (String) msg.obj;
				Log.d("CITYDEBUG", "Message from server: " + message);
				try {
					JSONObject jsonMessage = new JSONObject(message);
					// getBoolean throws JSONException if "error" is missing or is not a boolean,
					// which sends control to the catch branch.
					boolean error = jsonMessage.getBoolean("error");
					
					if(error){
						txtError.setText("Login Errata");
                        dismissProgressDialog();
						// This break leaves the switch, so none of the reply is parsed or saved.
						break;
					}
					// Credentials are saved only after a reply without an error. They are read
					// again from the fields, not from the message that was sent.
					SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = prefs.edit();
				    editor.putString("username", txtUsername.getText().toString().trim());
				    editor.putString("password", txtPassword.getText().toString().trim());
				    editor.putString("server", txtServer.getText().toString().trim());
				    editor.commit();
					Category.getInstace().intizialize(getActivity());
					// AGENCIES E SUB CATEGORIES
					JSONArray agencies = jsonMessage.getJSONArray("agency");
					for (int agenciesIndex = 0; agenciesIndex < agencies.length(); agenciesIndex++) {
						JSONObject jsonAgency = agencies
								.getJSONObject(agenciesIndex);
						Agency agency = new Agency();
						agency.id = jsonAgency.getInt("id");
						agency.name = jsonAgency.getString("name");
						agency.image = "http://"+txtServer.getText().toString().trim() + jsonAgency.getString("icon");
						agency.channels = new ArrayList<Channel>();
						JSONArray jsonChannels = jsonAgency.getJSONArray("channels");
						for (int channelIndex = 0; channelIndex < jsonChannels
								.length(); channelIndex++) {
							JSONObject jsonChannel = jsonChannels
									.getJSONObject(channelIndex);
							Channel channel = new Channel();
							channel.id = jsonChannel.getInt("id");
							channel.code = jsonChannel.getString("code");
							channel.name = jsonChannel.getString("name");
							agency.channels.add(channel);
						}
						// Agencies are keyed by id, so a repeated id replaces the earlier entry.
						Agency.agencies.put(agency.id, agency);
					}
					
					User.getCurrentUser().username = txtUsername.getText().toString().trim();
					// The lists are cleared before refilling, so logging in again does not add
					// duplicates.
					User.getCurrentUser().savedSearches.clear();
					User.getCurrentUser().savedAutomations.clear();
					User.getCurrentUser().notifies.clear();
					
					JSONObject jsonUser = jsonMessage.getJSONObject("user");
					// SAVED SEARCHES
					JSONArray savedSearches = jsonUser
							.getJSONArray("user_searches");
					for (int searchIndex = 0; searchIndex < savedSearches
							.length(); searchIndex++) {
						JSONObject jsonSavedSearch = savedSearches
								.getJSONObject(searchIndex);
						Search savedSearch = new Search(jsonSavedSearch);
						User.getCurrentUser().savedSearches.add(savedSearch);
					}
					
					// The total comes from its own key and is not derived from the length of the
					// notifies array.
					User.getCurrentUser().notifiesTotal = jsonUser.getInt("notifies_total");
					// SAVED AUTOMATIONS
					JSONArray savedAutomations = jsonUser.getJSONArray("user_automations");
					for (int autIndex = 0; autIndex < savedAutomations
							.length(); autIndex++) {
						JSONObject jsonSavedAutomation = savedAutomations
								.getJSONObject(autIndex);
						Search savedAutomation = new Search(jsonSavedAutomation);
						User.getCurrentUser().savedAutomations.add(savedAutomation);
					}
					// NOTIFIES
					JSONArray jsonNotifies = jsonUser.getJSONArray("notifies");
					for (int notifyIndex = 0; notifyIndex < jsonNotifies
							.length(); notifyIndex++) {
						JSONObject jsonNotify = jsonNotifies
								.getJSONObject(notifyIndex);
						News notify = new News(jsonNotify);
						User.getCurrentUser().notifies.add(notify);
					}
					// Reached only when every key parses. A missing key throws part way through,
					// after the preferences and some agencies may already be stored.
					goOn();
				} catch (JSONException e) {
					// On a parse failure the dialog is closed and the screen stays on the login
					// form.
					Log.e("CITYDEBUG", e.getMessage());
                    dismissProgressDialog();
				}

				break;
			default:
				break;
			}
		}
	}

}
