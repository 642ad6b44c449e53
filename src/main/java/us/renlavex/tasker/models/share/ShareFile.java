/*
 * Holds a file name and its content as text for sharing.
 */
package us.renlavex.tasker.models.share;

import java.io.Serializable;

public class ShareFile implements Serializable {
    public String file_name;
    public String file_content;
}
