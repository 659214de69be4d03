/*
 * Holds one icon request, unchanged after construction; the getters give the request type as the
 * pixel format and the return code as the pixel endianness.
 */
package com.bosch.myspin.keyboardlib;

/**
 * An app icon request of the head unit: the app, the pixel format and endianness the icon is
 * wanted in (sent as the request type and return code of the request) and its size.
 */
public class IconData {
    private final int packageId;
    private final int requestType;
    private final String name;
    private final int returnCode;
    private final int width;
    private final int height;

    public IconData(int packageId, int requestType, String name, int returnCode, int width, int height) {
        this.packageId = packageId;
        this.requestType = requestType;
        this.name = name;
        this.returnCode = returnCode;
        this.width = width;
        this.height = height;
    }

    /** The identifier of the app, its package name. */
    public String getPackageName() {
        // getPackageName and getAppName both return the same name field; packageId appears only in
        // toString.
        return name;
    }

    /** The identifier under which the icon is sent back. */
    public String getAppName() {
        return name;
    }

    public int getPixelFormat() {
        return requestType;
    }

    public int getPixelEndianness() {
        return returnCode;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Example output: IconData{packageId=3, name=x, format=1, endianness=0, 96x96}.
        return "IconData{packageId=" + packageId + ", name=" + name + ", format=" + requestType
                + ", endianness=" + returnCode + ", " + width + "x" + height + "}";
    }
}
