/*
 * Wraps a payload string for socket transfer together with sender and receiver ids, a send time
 * and the payload's class name. The four-argument constructor fills every field, and checkValid
 * then tests the data, the class name and the timestamp.
 */
package us.renlavex.tasker.models;

import java.io.Serializable;

public class SocketDataWrapper implements Serializable {


    public String fromUUID;
    public String toUUID;
    public Long timestamp;
    public String className;
    public String data;

    public SocketDataWrapper()
    {

    }

    /**
     * These values match the field names spelled as strings.
     */
    public static final String DATA="data";
    public static final String CLASSNAME="className";
    public static final String TIMESTAMP="timestamp";
    public static final String FROM_UUID="fromUUID";

    /**
     * Stamps the current time in milliseconds. A null classObject throws. For example, User.class
     * gives className "us.renlavex.tasker.models.User".
     */
    public SocketDataWrapper(Class classObject,String jsonDataString,String fromUUID, String toUUID)
    {
       this.fromUUID=fromUUID;
       this.toUUID=toUUID;
       this.timestamp=System.currentTimeMillis();
       this.data=jsonDataString;
       this.className=classObject.getName();
    }

    /**
     * Requires non-empty data and className and a non-null timestamp; fromUUID and toUUID are not
     * checked. A wrapper from the no-argument constructor fails until those three are set.
     */
    public boolean checkValid()
    {
        if(this.data==null||this.data.length()<=0)
        {
            return false;
        }

        if(this.className==null||this.className.length()<=0)
        {
            return false;
        }
        if(timestamp==null)
        {
            return false;
        }
        return true;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getClassName() {
        return className;
    }

    public String getData() {
        return data;
    }
}
