/*
 * Models a named entry whose ON and OFF actions each come from a macro UUID, a Tasker task UUID,
 * or a DeviceInfo plus CodeInfo pair, and also keeps URL, method, header and parameter fields for
 * each side. ORMLite stores only name, uuid, deleted, summary and the four macro and task UUIDs as
 * columns of the alexa_device table. The on and off description methods resolve each side through
 * CacheManager, DataManager or PluginBundleManager, and generateSummaryStringAndSave joins the two
 * results into summary. Parcels carry a smaller subset, written and read in one fixed order.
 */
package us.renlavex.tasker.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

import us.renlavex.tasker.R;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.models.tasker.TaskerTask;
import us.renlavex.tasker.plugin.PluginBundleManager;

@DatabaseTable(tableName = AlexaDevice.DatabaseConstants.TABLE_NAME)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlexaDevice implements Comparator<AlexaDevice>, Serializable, Parcelable {

    /**
     * Column names used by the field annotations; changing a value changes which table column
     * ORMLite maps that field to.
     */
    final static class DatabaseConstants {
        final static String TABLE_NAME = "alexa_device";
        final static String FIELD_UUID = "uuid";
        final static String FIELD_NAME = "name";
        final static String FIELD_SUMMARY = "summary";
        final static String FIELD_DELETED = "deleted";
        final static String FIELD_ON_MACRO_UUID = "onMacroUUID";
        final static String FIELD_OFF_MACRO_UUID = "offMacroUUID";
        final static String FIELD_ON_TASKER_TASK_UUID = "onTaskerTaskUUID";
        final static String FIELD_OFF_TASKER_TASK_UUID = "offTaskerTaskUUID";
    }

    @DatabaseField(columnName = DatabaseConstants.FIELD_NAME)
    public String name;

    /**
     * Primary key of the table, so ORMLite finds, updates and deletes rows by this value, and two
     * devices with the same uuid map to one row.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_UUID, id = true)
    public String uuid;

    @DatabaseField(columnName = DatabaseConstants.FIELD_DELETED)
    public boolean deleted;

    @DatabaseField(columnName = DatabaseConstants.FIELD_SUMMARY)
    public String summary;

    @DatabaseField(columnName = DatabaseConstants.FIELD_ON_MACRO_UUID)
    public String onMacroUUID;

    @DatabaseField(columnName = DatabaseConstants.FIELD_OFF_MACRO_UUID)
    public String offMacroUUID;

    @DatabaseField(columnName = DatabaseConstants.FIELD_ON_TASKER_TASK_UUID)
    public String onTaskerTaskUUID;

    @DatabaseField(columnName = DatabaseConstants.FIELD_OFF_TASKER_TASK_UUID)
    public String offTaskerTaskUUID;

    /**
     * Has no DatabaseField annotation, and neither do the info and HTTP fields below, so none of
     * them are table columns; a device loaded from the table has them all null.
     */
    public DeviceInfo onDeviceInfo;

    public CodeInfo onCodeInfo;

    public DeviceInfo offDeviceInfo;

    public CodeInfo offCodeInfo;

    /**
     * URL, method, headers and parameters for the ON side, mirrored by the off fields; the command
     * checks and description methods here do not read any of them.
     */
    public String onUrl;

    public String onMethod;

    public HashMap<String, String> onHeaders;

    public HashMap<String, String> onParameters;

    public String offUrl;

    public String offMethod;

    public HashMap<String, String> offHeaders;

    public HashMap<String, String> offParameters;

    /**
     * Each new device starts with a random UUID; ORMLite and Jackson also build objects through
     * this constructor, and a stored or parsed uuid then replaces the random one.
     */
    public AlexaDevice() {
        this.uuid = UUID.randomUUID().toString();
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive, so "Z" sorts before "a". A
     * null device or name sorts first, and two of them are equal.
     */
    @Override
    public int compare(AlexaDevice lhs, AlexaDevice rhs) {
        if (lhs != null && rhs != null && lhs.name != null && rhs.name != null) {
            return lhs.name.compareTo(rhs.name);
        } else {
            return Boolean.compare(lhs != null && lhs.name != null, rhs != null && rhs.name != null);
        }
    }

    /**
     * Name and uuid are overwritten only when the source has them. Every other copied field is
     * taken as is, nulls included. Maps and info objects are shared by reference, not copied.
     */
    public void update(AlexaDevice model) {
        if (model.name != null) {
            this.name = model.name;
        }
        if (model.uuid != null) {
            this.uuid = model.uuid;
        }
        this.deleted = model.deleted;
        this.summary = model.summary;

        this.onDeviceInfo = model.onDeviceInfo;
        this.offDeviceInfo = model.offDeviceInfo;
        this.onCodeInfo = model.onCodeInfo;
        this.offCodeInfo = model.offCodeInfo;

        this.onMacroUUID = model.onMacroUUID;
        this.offMacroUUID = model.offMacroUUID;
        this.onTaskerTaskUUID = model.onTaskerTaskUUID;
        this.offTaskerTaskUUID = model.offTaskerTaskUUID;

        this.onUrl = model.onUrl;
        this.onMethod = model.onMethod;
        this.onHeaders = model.onHeaders;
        this.onParameters = model.onParameters;

        this.offUrl = model.offUrl;
        this.offMethod = model.offMethod;
        this.offHeaders = model.offHeaders;
        this.offParameters = model.offParameters;
    }

    /**
     * True when each side has at least one of a macro UUID, a task UUID or a CodeInfo. Unlike
     * hasOnCommand, a CodeInfo counts here without its DeviceInfo, and a blank UUID string counts
     * as set.
     */
    public boolean checkIsFullModel() {
        if ((this.onMacroUUID != null || this.onTaskerTaskUUID != null || this.onCodeInfo != null)
                &&
                (this.offMacroUUID != null || this.offTaskerTaskUUID != null || this.offCodeInfo != null)) {
            return true;
        }
        return false;
    }

    /**
     * && binds tighter than ||, so the device route needs both DeviceInfo and CodeInfo, while a
     * macro or task UUID alone is enough, even an empty one.
     */
    public boolean hasOnCommand() {
        return this.onMacroUUID != null
                || this.onTaskerTaskUUID != null
                || this.onDeviceInfo != null && this.onCodeInfo != null;
    }

    /**
     * Same rule as hasOnCommand, applied to the off fields.
     */
    public boolean hasOffCommand() {
        return this.offMacroUUID != null
                || this.offTaskerTaskUUID != null
                || this.offDeviceInfo != null && this.offCodeInfo != null;
    }

    /**
     * Checks the macro first, then the Tasker task, then the device and code pair, and the first
     * usable UUID wins, so a set macro hides any task UUID. A macro or task that cannot be found
     * gives an invalid-entry string, which for a task includes its UUID.
     */
    public String onDescriptionString(Context mContext) {
        String string;
        // trim() makes a UUID of only spaces count as unset, so the next source is tried.
        if (this.onMacroUUID != null && this.onMacroUUID.trim().length() > 0) {
            Macro macro = CacheManager.getMacroWithUUID(this.onMacroUUID);
            if (macro == null) {
                string = mContext.getString(R.string.invalid_macro);
            } else {
                // A macro found with a null name is shown with an empty name.
                String name = "";
                if (macro.name != null) {
                    name = macro.name.trim();
                }
                string = mContext.getString(R.string.executing_scene, name);
            }
        } else if (this.onTaskerTaskUUID != null && this.onTaskerTaskUUID.trim().length() > 0) {
            TaskerTask task = DataManager.getInstance().getTaskerTaskByUUID(this.onTaskerTaskUUID);
            if (task == null) {
                string = mContext.getString(R.string.invalid_tasker_task, this.onTaskerTaskUUID);
            } else {
                string = mContext.getString(R.string.executing_tasker_task, task.original_name.trim());
            }
        } else {
            // Reached only when neither UUID is usable; the info objects are passed even when
            // null.
            string = PluginBundleManager.generateShortDescription(mContext, this.onDeviceInfo, this.onCodeInfo);
        }
        return string;
    }

    /**
     * Mirrors onDescriptionString for the off fields, with the same order and fallbacks.
     */
    public String offDescriptionString(Context mContext) {
        String string;
        if (this.offMacroUUID != null && this.offMacroUUID.trim().length() > 0) {
            Macro macro = CacheManager.getMacroWithUUID(this.offMacroUUID);
            if (macro == null) {
                string = mContext.getString(R.string.invalid_macro);
            } else {
                String name = "";
                if (macro.name != null) {
                    name = macro.name.trim();
                }
                string = mContext.getString(R.string.executing_scene, name);
            }
        } else if (this.offTaskerTaskUUID != null && this.offTaskerTaskUUID.trim().length() > 0) {
            TaskerTask task = DataManager.getInstance().getTaskerTaskByUUID(this.offTaskerTaskUUID);
            if (task == null) {
                string = mContext.getString(R.string.invalid_tasker_task, this.offTaskerTaskUUID);
            } else {
                string = mContext.getString(R.string.executing_tasker_task, task.original_name.trim());
            }
        } else {
            string = PluginBundleManager.generateShortDescription(mContext, this.offDeviceInfo, this.offCodeInfo);
        }
        return string;
    }

    /**
     * Stores the text in summary and returns it. For example, ON "Run A" with OFF "run a" gives
     * "ON/OFF: Run A", while OFF "Run B" gives "ON: Run A\nOFF: Run B".
     */
    public String generateSummaryStringAndSave(Context mContext) {
        String onString = onDescriptionString(mContext);
        String offString = offDescriptionString(mContext);

        // An OFF text that is null, empty, or equal to ON when case is ignored is dropped, which
        // leads to the single combined line.
        if (offString != null && offString.length() > 0) {
            if (offString.equalsIgnoreCase(onString)) {
                offString = null;
            }
        } else {
            offString = null;
        }

        String finalString;

        if (offString == null) {
            finalString = "ON/OFF: " + onString;
        } else {
            finalString = "ON: " + onString + "\nOFF: " + offString;
        }
        this.summary = finalString;
        return finalString;
    }

    /**
     * Returns a new map with the keys id, name and summary; summary is the last stored value and
     * is not regenerated here.
     */
    public HashMap<String, Object> cleanHashMapForDisplayWeb(String host) {
        HashMap<String, Object> item = new HashMap<>();
        item.put("id", this.uuid);
        item.put("name", this.name);
        item.put("summary", this.summary);

        if (host != null && host.trim().length() <= 0) {
        }

        return item;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only name, uuid, deleted and the four info objects are written. Macro and task UUIDs,
     * summary and the HTTP fields do not survive a Parcel. A null info object is written as null,
     * so the reader gets null back. The write order must match the private constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.uuid);
        dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
        if (this.onDeviceInfo != null) {
            dest.writeParcelable(this.onDeviceInfo, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        if (this.onCodeInfo != null) {
            dest.writeParcelable(this.onCodeInfo, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        if (this.offDeviceInfo != null) {
            dest.writeParcelable(this.offDeviceInfo, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        if (this.offCodeInfo != null) {
            dest.writeParcelable(this.offCodeInfo, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; it skips the public constructor, so no
     * random UUID is made, and fields not in the parcel stay null.
     */
    private AlexaDevice(Parcel in) {
        this.name = in.readString();
        this.uuid = in.readString();
        this.deleted = in.readByte() != 0;
        this.onDeviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        this.onCodeInfo = in.readParcelable(CodeInfo.class.getClassLoader());
        this.offDeviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
        this.offCodeInfo = in.readParcelable(CodeInfo.class.getClassLoader());
    }

    /**
     * Android looks up this static field by name to rebuild devices, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<AlexaDevice> CREATOR = new Parcelable.Creator<AlexaDevice>() {
        @Override
        public AlexaDevice createFromParcel(Parcel source) {
            return new AlexaDevice(source);
        }

        @Override
        public AlexaDevice[] newArray(int size) {
            return new AlexaDevice[size];
        }
    };
}
