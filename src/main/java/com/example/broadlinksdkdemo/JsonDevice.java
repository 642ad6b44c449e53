package com.example.broadlinksdkdemo;

/** A device of the e-Control shared file jsonDevice. */
public class JsonDevice {
    public int id;
    public String mac;
    public String name;
}
