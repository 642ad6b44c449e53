package com.example.broadlinksdkdemo;

/** A button of the e-Control shared file jsonButton. */
public class JsonButton {
    public int id;
    public int subIRId;
    public String name;
    public int type;
    public int index;

    /** No name table is known: callers fall back to "idx N". */
    public static String getNameByIndex(int index) {
        return null;
    }

    public static String getNameByIndexTC2(int index) {
        return (index + 1) + "-Gang";
    }
}
