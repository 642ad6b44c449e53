/*
 * Models a named, ordered list of MacroCommand steps. ORMLite stores name, uuid, deleted and
 * summary in the macro table, but the command list is not a column. The edit methods add steps, or
 * remove and replace them by matching UUIDs without regard to case. generateSummaryStringAndSave
 * renumbers the steps and turns them, with any delays, into the summary text.
 */
package us.renlavex.tasker.models;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import us.renlavex.tasker.R;

@DatabaseTable(tableName = Macro.DatabaseConstants.TABLE_NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Macro implements Comparator<Macro>, Serializable {

    final static class DatabaseConstants {
        final static String TABLE_NAME = "macro";
        final static String FIELD_UUID = "uuid";
        final static String FIELD_NAME = "name";
        final static String FIELD_SUMMARY = "summary";
        final static String FIELD_DELETED = "deleted";
    }

    @DatabaseField(columnName = DatabaseConstants.FIELD_NAME)
    public String name;

    /**
     * With no columnName, ORMLite uses the field name as the column; each new Macro starts with a
     * random UUID that loaded data then replaces.
     */
    @DatabaseField(id = true)
    public String uuid = UUID.randomUUID().toString();

    @DatabaseField(columnName = DatabaseConstants.FIELD_DELETED)
    public boolean deleted;

    @DatabaseField(columnName = DatabaseConstants.FIELD_SUMMARY)
    public String summary;

    /**
     * Not a DatabaseField, so a Macro read from the table has a null list.
     */
    public List<MacroCommand> list;

    public Macro() {}

    /**
     * Null names sort first and two null names are equal; other names compare case-sensitively, so
     * "B" sorts before "a".
     */
    @Override
    public int compare(Macro lhs, Macro rhs) {
        if (lhs.name == null && rhs.name == null) {
            return 0;
        } else if (lhs.name == null) {
            return -1;
        } else if (rhs.name == null) {
            return 1;
        }
        return lhs.name.compareTo(rhs.name);
    }

    /**
     * Name and uuid change only when the source has them; deleted, summary and the list are copied
     * as is, and the list is shared, not copied.
     */
    public void update(Macro model) {
        if (model.name != null) {
            this.name = model.name;
        }
        if (model.uuid != null) {
            this.uuid = model.uuid;
        }
        this.deleted = model.deleted;
        this.summary = model.summary;
        this.list = model.list;
    }

    /**
     * Returns null for a null or empty list, or for an index at or past the end; with 3 commands,
     * index 3 gives null.
     */
    public MacroCommand commandAtIndex(int index) {
        if (this.list != null
                && this.list.size() > 0
                && index < this.list.size()) {
            return (MacroCommand)this.list.toArray()[index];
        }
        return null;
    }

    public String generateSummaryStringAndSave(Context mContext) {

        // With no list, the summary becomes the empty string.
        if (this.list == null) {
            this.summary = "";
            return this.summary;
        }

        // Writes each command's position into its index; indexOf finds the first equal element, so
        // an object that appears twice gets its earlier position.
        for (MacroCommand model : this.list) {
            model.index = this.list.indexOf(model);
        }

        String finalString = "";
        for (MacroCommand command : this.list) {
            // A delay of 2 adds a scene_delay line showing "2.0", since a float becomes text with
            // a decimal part.
            if (command.delay_time > 0) {
                finalString+= mContext.getString(R.string.scene_delay, String.valueOf(command.delay_time))+"\n";
            }
            finalString+=command.descriptionString(mContext);
            finalString+="\n";
        }

        // The stored summary is trimmed, but the returned string keeps its final newline.
        this.summary = finalString.trim();
        return finalString;
    }

    public void addMacroCommand(MacroCommand macroCommand) {
        if (this.list == null) {
            this.list = new ArrayList<>();
        }
        this.list.add(macroCommand);
    }

    /**
     * Removes at most the first command whose non-blank UUID matches without regard to case; the
     * loop ends right after the removal.
     */
    public void removeMacroCommand(MacroCommand macroCommand) {
        if (this.list != null && this.list.size() > 0) {
            for (MacroCommand m : this.list) {
                if (m.uuid != null && m.uuid.trim().length() > 0 && m.uuid.equalsIgnoreCase(macroCommand.uuid)) {
                    this.list.remove(m);
                    break;
                }
            }
        }
    }

    /**
     * Puts the new command where the first match stood, so the order is kept; with no match, the
     * list is unchanged and the new command is not added.
     */
    public void replaceMacroCommand(MacroCommand newMacroCommand) {
        if (this.list != null && this.list.size() > 0) {
            for (MacroCommand m : this.list) {
                if (m.uuid != null && m.uuid.trim().length() > 0 && m.uuid.equalsIgnoreCase(newMacroCommand.uuid)) {
                    int index = this.list.indexOf(m);
                    this.list.remove(m);
                    this.list.add(index, newMacroCommand);
                    break;
                }
            }
        }
    }

    public HashMap<String, Object> cleanHashMapForDisplayWeb(String host) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("id", this.uuid);
        item.put("name", this.name);
        item.put("summary", this.summary);

        // Adds executeUrl only for a non-blank host; host "h" gives "h/execute?macroId=" followed
        // by the uuid.
        if (host != null && host.trim().length() > 0) {
            String macroIdUrl = host+"/execute?macroId="+this.uuid;
            item.put("executeUrl", macroIdUrl);
        }

        return item;
    }

}
