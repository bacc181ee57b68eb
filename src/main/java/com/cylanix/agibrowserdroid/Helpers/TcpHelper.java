package com.cylanix.agibrowserdroid.Helpers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This class handles the connection to the TCP server if not already opened.
 * Singleton implementation.
 */
public class TcpHelper {
    /**
     * Values for Message.what sent to the callback handler; MSG_IN carries the decoded line in
     * Message.obj.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_UNKNOWN_HOST = 10;
    public static final int ERR_IO = 20;
    public static final int MSG_IN = 30;

    private static TcpHelper instance;
    // Shared by the main thread and the worker thread.
    private volatile boolean toopen;
    private volatile boolean opened;
    private BufferedReader in;
    private volatile Socket client;
    private PrintWriter out;
    private volatile Handler callbackHandler;
    private int port;
    private String address;
    private Date lastCommandSent = null;
    private Date lastCheck;
    private Handler runHandler;
    /**
     * The workers run one after another on their own thread: one blocked reading the socket would
     * otherwise hold up every AsyncTask of the app (downloads, weather) until a line arrives.
     */
    private static final Executor WORKER_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Starts the worker loop as soon as the singleton is created.
     */
    private TcpHelper() {
        run();
    }

    public static TcpHelper getInstance() {
        if (instance == null) {
            instance = new TcpHelper();
        }

        return instance;
    }

    /**
     * The worker reads these when it opens the socket, so call this before getConnection.
     */
    public void setup(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * Opens the socket connection using asynchronous approach
     */
    public void getConnection(Handler handler) {
        Log.d("CITYDEBUG", "Acquiring Connection");
        this.callbackHandler = handler;
        // set the thread flag for reconnection
        this.toopen = true;

        // An already open connection is reported at once. Otherwise the worker sends ERR_NONE or
        // an error code after its connect attempt.
        if (opened) {
            Message.obtain(this.callbackHandler, ERR_NONE).sendToTarget();
        }
        run();
    }

        /**
         * Clears the handler and flags, so the worker stops reporting. client is nulled even if it
         * was not connected, which lets the next getConnection open a new socket.
         */
        public void disconnect() {
            // The worker may null client meanwhile, so it is read once.
            Socket socket = this.client;
            if (socket != null) {
                if (socket.isConnected()) {
                    try {
                        this.callbackHandler = null;
                        this.toopen = false;
                        this.opened = false;
                        socket.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }

                client = null;
           }


    /**
     * This will be run by the async task, will automatically set the current instance to closed
     * if the connection drops or is not established. Thread will reset the toOpen value when an error occurs.
     */  private class NetworkWorker extends AsyncTask<String,Integer,Long> {
        protected void onPostExecute(Long aLong) {
            if (runHandler == null) {
                runHandler = new RunHandler();
            }

            // Schedule the process again
            runHandler.sendEmptyMessageDelayed(0, 250);
        }

        /**
         * Does the tcp interaction
         */
        protected Long doInBackground(String... params) {
            if (lastCheck == null)
            {
                Log.d("CITYDEBUG", "STARTING CHECK");
                lastCheck = new Date();
            }
            else
            {
               // Logs a heartbeat at most once every 5 seconds while the loop runs.
               if (new Date().getTime() - lastCheck.getTime() > 5000)
               {
                   Log.d("CITYDEBUG", "CHECK THREAD IS UP");
                   lastCheck = new Date();
               }
            }

            if (toopen && !opened) {
                // A socket is only created when none exists, so overlapping workers do not open a
                // second one.
                if (client == null) {
                    // Make sure no duplicates are in the air
                    try {
                        // Open up the connection first; disconnect may null client meanwhile
                        Socket socket = new Socket(address, port);
                        client = socket;
                        // Either outcome clears toopen, so a failed attempt is not retried until
                        // getConnection sets it again.
                        toopen = false;
                        opened = true;
                        out = new PrintWriter( new BufferedWriter( new OutputStreamWriter(socket.getOutputStream())), true);
                        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        if (callbackHandler != null) {
                            Message.obtain(callbackHandler, ERR_NONE).sendToTarget();
                        }
                        Log.d("CITYDEBUG", "Socket Created and Connected");
                    } catch (UnknownHostException uHE) {
                        toopen = false;
                        opened = false;
                        if (callbackHandler != null) {
                            Message.obtain(callbackHandler, ERR_UNKNOWN_HOST).sendToTarget();
                        }
                    } catch (IOException ioe) {
                        toopen = false;
                        opened = false;
                        if (callbackHandler != null) {
                            Message.obtain(callbackHandler, ERR_IO).sendToTarget();
                        }
                    }
                }
            }

            else if (opened) {
                try {
                    // Blocks until a line arrives; each worker pass handles at most one line.
                    String inMessage = in.readLine();
                    Log.d("CITYDEBUG", "TCP Message from server: " + inMessage);

                    // A null line is the end of the stream: the server has closed the connection.
                    if (inMessage == null) {
                        Log.d("CITYDEBUG", "Connection is closed..");
                        opened = false;
                        toopen = true;
                        client = null;

                        if (callbackHandler != null) {
                            // getConnection restarts the worker and requests a reconnect to the
                            // same address and port.
                            getConnection(callbackHandler);
                        }
                    }

                    // Only use the callback handler if the socket is opened and a message has been found
                    else if (callbackHandler != null && inMessage != null) {
                        // Lines arrive URL-encoded, e.g. 'a%20b' becomes 'a b'.
                        inMessage = URLDecoder.decode(inMessage, "UTF-8");
                        Message.obtain(callbackHandler, MSG_IN, inMessage).sendToTarget();
                    }
                } catch (IOException ioe) {
                    // A read that fails on an open connection (closed or reset) ends it, and the
                    // handler is told as for a failed connect; after disconnect, opened is already false.
                    if (opened) {
                        opened = false;
                        client = null;
                        if (callbackHandler != null) {
                            Message.obtain(callbackHandler, ERR_IO).sendToTarget();
                        }
                    }
                }
            }

            // In case nothing has changed
            return 0L;
        }
    }

    /**
     * Sends the passed message to the socket provided it is opened. If not, disconnects.
     */
    public boolean sendMessage(String message) {
        boolean sent = false;
        // A closed or errored channel triggers disconnect, which also drops the callback handler;
        // the caller gets false.
        if (!opened || (out == null) || (out.checkError())) {
            Log.d("CITYDEBUG", "Channel closed, message not sent!");
            disconnect();
        }
        else {
            Log.d("CITYDEBUG", "Sending: " + message);
            // Each message ends with CRLF. Autoflush applies only to println, so print needs the
            // explicit flush.
            out.print(message + "\r\n");
            out.flush();
            lastCommandSent = new Date();
            sent = true;
            Log.d("CITYDEBUG", "Sent: " + message);
        }

        return sent;
    }

    /**
     * Swaps the handler for incoming messages without touching the connection.
     */
    public void listen(Handler handler) {
        this.callbackHandler = handler;
    }

    public void run() {
        Log.d("CITYDEBUG", "Thread Running");
        new NetworkWorker().executeOnExecutor(WORKER_EXECUTOR);
    }

    /**
     * Private handler class
     */
    private class RunHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if (opened) {
                run();
            }
        }
    }
}
