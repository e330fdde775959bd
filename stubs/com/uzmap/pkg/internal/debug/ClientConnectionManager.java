// Stand-in for the host engine's link to the desktop IDE, over a TCP socket to the saved
// address host:port. Its line format is this stand-in's own: one JSON object a line.
// To the IDE: {"cmd":"hello","debug","projectId","version"} on connecting,
//   {"cmd":"event","type","who","message"} and {"cmd":"message","channel","message","cbId"}.
// From the IDE: {"cmd":"progress","file","progress"}, {"cmd":"update","file","flag","progress"},
//   {"cmd":"script","script"} and {"cmd":"startInfo","info"}, each relayed on the main thread.
// onError reports 1 when connected, 2 when no address is saved, 3 when the connection fails.
package com.uzmap.pkg.internal.debug;

import android.content.Context;

import com.uzmap.pkg.internal.thread.UiThread;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClientConnectionManager {

    private static ClientConnectionManager instance;

    private final Context context;

    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private ConnectListener listener;

    private JSONObject hello = new JSONObject();

    private volatile Socket socket;

    private Writer out;

    private ClientConnectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ClientConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ClientConnectionManager(context);
        }
        return instance;
    }

    public void init(boolean debug, String projectId, String version) {
        hello = command("hello", "debug", debug, "projectId", projectId, "version", version);
    }

    public void setConnectListener(ConnectListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public void start() {
        io.execute(new Runnable() {

            @Override
            public void run() {
                if (!isConnected()) {
                    connect();
                }
            }
        });
    }

    public void reconnect() {
        pause();
        start();
    }

    /** Closes the link; start() opens it again. */
    public void pause() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void sendEvent(int type, String who, String message) {
        send(command("event", "type", type, "who", who, "message", message));
    }

    public void sendMessage(String channel, String message, String cbId) {
        send(command("message", "channel", channel, "message", message, "cbId", cbId));
    }

    private static JSONObject command(String cmd, Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", cmd);
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private void send(final JSONObject line) {
        io.execute(new Runnable() {

            @Override
            public void run() {
                if (isConnected()) {
                    try {
                        out.write(line + "\n");
                        out.flush();
                    } catch (IOException e) {
                        pause();
                    }
                }
            }
        });
    }

    private void connect() {
        String address = FdConfiguration.getInstance(context).getSsid();
        int colon = address.lastIndexOf(':');
        if (colon < 0) {
            report(2);
            return;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), 5000);
            out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            socket = s;
        } catch (IOException | IllegalArgumentException e) {
            report(3);
            return;
        }
        send(hello);
        report(1);
        Thread reader = new Thread(new Runnable() {

            @Override
            public void run() {
                read(s);
            }
        }, "ide-link");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                final JSONObject json = new JSONObject(line);
                UiThread.post(new Runnable() {

                    @Override
                    public void run() {
                        relay(json);
                    }
                });
            }
        } catch (IOException | JSONException ignored) {
            // The link is closed or the IDE sent no JSON: the link ends.
        }
        if (socket == s) {
            pause();
        }
    }

    private void relay(JSONObject json) {
        String file = json.optString("file");
        switch (json.optString("cmd")) {
            case "progress":
                listener.onProgress(file, json.optInt("progress"));
                break;
            case "update":
                listener.UpdateProgress(file, json.optInt("flag"), json.optInt("progress"));
                break;
            case "script":
                listener.onExecutJs(json.optString("script"));
                break;
            case "startInfo":
                listener.conuploadSuccessnectfailure(json.optString("info"));
                break;
        }
    }

    private void report(final int code) {
        UiThread.post(new Runnable() {

            @Override
            public void run() {
                listener.onError(code);
            }
        });
    }
}
