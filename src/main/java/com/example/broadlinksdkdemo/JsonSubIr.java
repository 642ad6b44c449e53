package com.example.broadlinksdkdemo;

/** A remote of the e-Control shared file jsonSubIr. */
public class JsonSubIr {
    public int id;
    public int deviceId;
    public String name;
    public int type;

    public static String typeName(int type) {
        return "Remote " + type;
    }
}
