/*
 * Describes a command sent between devices by topic, sender id and name, target, command name and
 * parameter, and lists the known command names as constants.
 */
package us.renlavex.tasker.models;

import java.io.Serializable;

public class RemoteCommand implements Serializable {
    public static final String REMOTE_COMMAND_EMPTY_COMMAND="EMPTY_COMMAND";
    public static final String REMOTE_COMMAND_RETRIEVE_STATUS="RETRIEVE_STATUS";
    public static final String REMOTE_COMMAND_RETRIEVE_CODE_AND_SEND="RETRIEVE_CODE_AND_SEND";
    /**
     * Unlike the others, this value repeats its REMOTE_COMMAND_ prefix, so code that matches on
     * the string must use the full text.
     */
    public static final String REMOTE_COMMAND_UNSUBSCRIBE_TOPIC="REMOTE_COMMAND_UNSUBSCRIBE_TOPIC";
    public static final String REMOTE_COMMAND_DELETE_ALL_LOG="DELETE_ALL_LOG";
    public static final String REMOTE_COMMAND_UPLOAD_LOG_TO_SERVER="UPLOAD_LOG_TO_SERVER";
    public static final String REMOTE_COMMAND_OPEN_DEBUG_LOG_TO_FILE="OPEN_DEBUG_LOG_TO_FILE";


    public String topic;
    public String fromDevice;
    public String fromDeviceName;
    public String toDevice;
    public String command;
    public String parameter;

    public RemoteCommand()
    {

    }
}
