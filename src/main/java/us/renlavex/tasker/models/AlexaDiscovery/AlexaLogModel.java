/*
 * Holds one log entry as a numeric level plus message text, and turns that level into a label.
 */
package us.renlavex.tasker.models.AlexaDiscovery;

public class AlexaLogModel {
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARNING = 2;
    /**
     * The levels skip 3, so ERROR is 4 rather than 3.
     */
    public static final int ERROR = 4;

    public int type;
    public String message;

    public AlexaLogModel()
    {
        // The no-argument constructor leaves message null.
        this.type=DEBUG;
    }

    public AlexaLogModel(int logType, String message)
    {
        super();
        this.type=logType;
        this.message=message;
    }

    public String typeString()
    {
        switch(this.type){
            case DEBUG:
                return "DEBUG";
            case INFO:
                return "INFO";
            case WARNING:
                return "WARNING";
            case ERROR:
                return "ERROR";
            default:
                // Any level outside the four constants, such as 3, gives an empty string instead
                // of throwing.
                return "";
        }
    }
}
