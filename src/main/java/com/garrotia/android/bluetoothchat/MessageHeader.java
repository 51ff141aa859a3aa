package com.garrotia.android.bluetoothchat;

/**
 * The line above a message: the sender name (a blank " " hides it) and the name of its colour
 * resource.
 */
public class MessageHeader {

    private final String name;
    private final String colorName;

    public MessageHeader(String name, String colorName) {
        this.name = name;
        this.colorName = colorName;
    }

    public String getName() {
        return name;
    }

    public String getColorName() {
        return colorName;
    }
}
