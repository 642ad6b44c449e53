/*
 * Carries one text message as a serializable holder.
 */
package us.renlavex.tasker.models.share;

import java.io.Serializable;

public class ShareMessage implements Serializable {
    public String message;
}
