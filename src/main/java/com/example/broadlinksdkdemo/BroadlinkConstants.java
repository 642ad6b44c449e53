package com.example.broadlinksdkdemo;

public class BroadlinkConstants {
    /** Text for an SDK error code. */
    public static String getErrorMessage(int code) {
        return "Error " + code;
    }
}
