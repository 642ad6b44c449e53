/*
 * Gives one shared repository for RemoteCode rows keyed by String, built on first request.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import java.sql.SQLException;

import us.renlavex.tasker.models.RemoteCode;

public class RemoteCodeRepository extends BaseRepository<RemoteCode, String> {

    private RemoteCodeRepository(Context context) throws SQLException {
        super(RemoteCode.class, context);
    }

    private static RemoteCodeRepository instance;

    /**
     * The first call builds it; if that throws, the error is printed, null is returned and a later
     * call retries.
     */
    public static RemoteCodeRepository getInstance(Context context) {
        if(instance == null){
            try {
                instance = new RemoteCodeRepository(context);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return instance;
    }
}
