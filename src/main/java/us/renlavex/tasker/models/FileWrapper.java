package us.renlavex.tasker.models;

import java.io.Serializable;

/**
 * Serializable record that pairs a file name with a data string, UUID and timestamp.
 */
public class FileWrapper implements Serializable {

    public String uuid;
    public Long timestamp;
    public String data;
    public String fileName;

}
