/*
 * Gives one shared repository for Macro rows keyed by String, created lazily.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import java.sql.SQLException;

import us.renlavex.tasker.models.Macro;

public class MacroRepository extends BaseRepository<Macro, String> {

    private MacroRepository(Context context) throws SQLException {
        super(Macro.class, context);
    }

    private static MacroRepository instance;

    /**
     * The first call builds it; a failed build prints the error and returns null, and a later call
     * retries.
     */
    public static MacroRepository getInstance(Context context) {
        if(instance == null){
            try {
                instance = new MacroRepository(context);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return instance;
    }
}
