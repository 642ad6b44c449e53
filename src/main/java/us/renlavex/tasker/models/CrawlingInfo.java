package us.renlavex.tasker.models;

import java.io.Serializable;

/**
 * Serializable record of two strings, three ints and two longs. Its only constructor sets all of
 * them in parameter order, and the fields stay public, so they can be changed later.
 */
public class CrawlingInfo implements Serializable {

    public CrawlingInfo(String _id, String key, int __v, int version, int compatibleVersion, long finishedAfter, long timestamp) {

        this._id = _id;
        this.key = key;
        this.__v = __v;
        this.version = version;
        this.compatibleVersion = compatibleVersion;
        this.finishedAfter = finishedAfter;
        this.timestamp = timestamp;
    }

    public String _id;
    public String key;

    public int __v;
    public int version;
    public int compatibleVersion;
    public long finishedAfter;
    public long timestamp;


}
