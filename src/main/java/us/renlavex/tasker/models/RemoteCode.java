package us.renlavex.tasker.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Models one remote code row in ORMLite, linked to a RemoteCategory through a foreign field. It
 * gives a shortened display form of the command and a merge that copies data from another
 * instance.
 */
@DatabaseTable(tableName = RemoteCode.DatabaseConstants.TABLE_NAME)
public class RemoteCode implements Serializable {

    public RemoteCode(String _id, String title, int __v, String command, String notes, String category_id) {
        this._id = _id;
        this.title = title;
        this.__v = __v;
        this.command = command;
        this.notes = notes;
        this.category_id = category_id;
    }

    public RemoteCode() {
    }

    @DatabaseField(columnName = DatabaseConstants.FIELD_ID, id = true)
    public String _id;

    @DatabaseField(columnName = DatabaseConstants.FIELD_TITLE)
    public String title;

    @DatabaseField(columnName = DatabaseConstants.FIELD_V)
    public int __v;

    @DatabaseField(columnName = DatabaseConstants.FIELD_COMMAND)
    public String command;

    @DatabaseField(columnName = DatabaseConstants.FIELD_NOTES)
    public String notes;

    @DatabaseField(columnName = DatabaseConstants.FIELD_CATEGORY_ID)
    public String category_id;

    /**
     * Foreign key to the owning category; ORMLite loads that category with the code, nesting at
     * most three levels deep.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    protected RemoteCategory remoteCategory;

    static final class DatabaseConstants {
        final static String TABLE_NAME = "remote_code";
        final static String FIELD_ID = "id";
        final static String FIELD_TITLE = "title";
        final static String FIELD_V = "__v";
        final static String FIELD_COMMAND = "command";
        final static String FIELD_NOTES = "notes";
        final static String FIELD_CATEGORY_ID = "category_id";
    }

    /**
     * Keeps the first 8 and last 4 characters with "..." between them, then adds " • " and the
     * notes when present; command must be non-null and at least 8 characters long. "ABCDEFGHIJKL"
     * with notes "tv" gives "ABCDEFGH...IJKL • tv".
     */
    public String commandPrettyDetail() {
        String cm = this.command.substring(0, 8) + "..." + this.command.substring(this.command.length() - 4, this.command.length());
        if (this.notes != null && this.notes.length() > 0) {
            cm+=" \u2022 "+this.notes;
        }
        return cm;
    }

    /**
     * A null model is ignored, and title and _id change only when set; category_id, command and
     * notes are copied even when null, and the category link is kept.
     */
    public void update(RemoteCode model) {
        if (model != null) {
            if (model.title != null) {
                this.title = model.title;
            }
            if (model._id != null) {
                this._id = model._id;
            }
            this.category_id = model.category_id;
            this.command = model.command;
            this.notes = model.notes;
        }
    }

}
