/*
 * Gives one shared repository for RemoteCategory rows keyed by String, created on first use.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import java.sql.SQLException;

import us.renlavex.tasker.models.RemoteCategory;

public class RemoteCategoryRepository extends BaseRepository<RemoteCategory, String> {

    private RemoteCategoryRepository(Context context) throws SQLException {
        super(RemoteCategory.class, context);
    }

    private static RemoteCategoryRepository instance;

    /**
     * Built on the first call; when the constructor throws, the trace is printed, null comes back
     * and the next call tries again.
     */
    public static RemoteCategoryRepository getInstance(Context context) {
        if(instance == null){
            try {
                instance = new RemoteCategoryRepository(context);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return instance;
    }
}
