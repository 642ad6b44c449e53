package us.renlavex.tasker.models;

import java.io.Serializable;

/**
 * Pairs a JSON string with the full name of a class and a creation time in milliseconds.
 */
public class DataWrapper implements Serializable {

    public DataWrapper() {}

    public DataWrapper(Class classObject, String jsonString) {
        this.timestamp = System.currentTimeMillis();
        this.data = jsonString;
        this.fullClassName = classObject.getName();
    }

    public String uuid;
    public Long timestamp;
    public String data;
    public String fullClassName;
    public String dataWrapper;

    /**
     * Needs non-empty data, a non-empty class name and a timestamp; uuid and dataWrapper are not
     * checked, and a no-argument instance fails.
     */
    public boolean isValid() {
        return this.data != null && this.data.length() > 0
                && this.fullClassName != null && this.fullClassName.length() > 0
                && this.timestamp != null;
    }

}
