// Stand-in for the host engine's WiFi debug dialog: an address field, a message line and a
// connect button.
package com.uzmap.pkg.internal.debug;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FdWifiDialog extends Dialog {

    public interface WifiListener {

        void onConnect(String ssid);
    }

    private WifiListener listener;

    private TextView message;

    public FdWifiDialog(Context context) {
        super(context);
    }

    public void init() {
        final EditText address = new EditText(getContext());
        address.setHint("ip:port");
        address.setText(FdConfiguration.getInstance(getContext()).getSsid());
        message = new TextView(getContext());
        Button connect = new Button(getContext());
        connect.setText("连接");
        connect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConnect(address.getText().toString().trim());
                }
            }
        });
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(address);
        content.addView(message);
        content.addView(connect);
        setContentView(content);
    }

    public void setWifiListener(WifiListener listener) {
        this.listener = listener;
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void onConnected() {
        dismiss();
    }

    public void onConnectFailed() {
        dismiss();
    }
}
