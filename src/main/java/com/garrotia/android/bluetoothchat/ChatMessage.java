package com.garrotia.android.bluetoothchat;

/**
 * One row of the conversation. mine is true for the messages this device wrote.
 */
public class ChatMessage {

    private final String text;
    private final MessageHeader header;
    private final boolean mine;

    public ChatMessage(String text, MessageHeader header, boolean mine) {
        this.text = text;
        this.header = header;
        this.mine = mine;
    }

    public String getText() {
        return text;
    }

    public MessageHeader getHeader() {
        return header;
    }

    public boolean isMine() {
        return mine;
    }
}
