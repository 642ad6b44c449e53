/*
 * A LinearLayoutManager that adds nothing: its one constructor passes the context to the default
 * vertical layout.
 */
package us.renlavex.tasker.managers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }
}
