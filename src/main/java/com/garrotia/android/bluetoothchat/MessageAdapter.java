/*
 * Turns ChatMessage items into rows for the conversation list. getView fills a message_row layout
 * with the header name, a colour looked up by its resource name, and the text, then aligns the row
 * by who wrote it. getItemAt and getSenderName let callers read items and sender names.
 */
package com.garrotia.android.bluetoothchat;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The rows of the conversation. Each row shows its header name in the header's colour above the
 * text; this device's own rows stand on the right, received ones on the left.
 */
public class MessageAdapter extends ArrayAdapter<ChatMessage> {

    public MessageAdapter(Context context) {
        super(context, R.layout.message_row);
    }

    public ChatMessage getItemAt(int position) {
        return getItem(position);
    }

    public String getSenderName(ChatMessage message) {
        return message.getHeader().getName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; because every field below is set on each call,
        // nothing from its previous message stays.
        LinearLayout row = (LinearLayout) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.message_row, parent, false));
        ChatMessage message = getItem(position);
        MessageHeader header = message.getHeader();
        Context context = getContext();

        TextView headerView = row.findViewById(R.id.message_header);
        headerView.setText(header.getName());
        // The header holds a colour resource name rather than an id, so the id is looked up at run
        // time among this package's "color" resources.
        int color = context.getResources().getIdentifier(header.getColorName(), "color",
                context.getPackageName());
        headerView.setTextColor(context.getResources().getColor(color));
        ((TextView) row.findViewById(R.id.message_text)).setText(message.getText());
        // END and START follow the layout direction, so in a left-to-right layout this device's
        // messages stand on the right.
        row.setGravity(message.isMine() ? Gravity.END : Gravity.START);
        return row;
    }
}
