package com.example.broadlinksdkdemo;

import java.util.List;

/** A code of the e-Control shared file jsonIrCode: signed byte values. */
public class JsonIrCode {
    public int buttonId;
    public List<Integer> code;
    public int delay;
    public int order;
}
