/*
 * Models a node in an ORMLite tree of remote categories. Each row may point to a parent, and its
 * sub-categories and codes come back as foreign collections. update merges another node's data
 * into this one, and the getters copy the collections into new ArrayLists.
 */
package us.renlavex.tasker.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = RemoteCategory.DatabaseConstants.TABLE_NAME)
public class RemoteCategory implements Serializable {

    /**
     * Leaves subCategories and parentCategories null, and deleted false.
     */
    public RemoteCategory(String _id, String title, int __v, int count, String category_id, ArrayList<RemoteCode> codeInfos) {
        this._id = _id;
        this.title = title;
        this.__v = __v;
        this.count = count;
        this.category_id = category_id;
        this.codeInfos = codeInfos;
    }

    public RemoteCategory() {
    }

    /**
     * A null model is ignored, and title and _id change only when the source sets them.
     * category_id and both collections are copied as is, nulls included, while __v, count, deleted
     * and the parent are kept.
     */
    public void update(RemoteCategory model) {
        if (model != null) {
            if (model.title != null) {
                this.title = model.title;
            }
            if (model._id != null) {
                this._id = model._id;
            }
            this.category_id = model.category_id;
            this.subCategories = model.subCategories;
            this.codeInfos = model.codeInfos;
        }
    }

    /**
     * Primary key, stored in the column named id.
     */
    @DatabaseField(columnName = DatabaseConstants.FIELD_ID, id = true)
    public String _id;

    @DatabaseField(columnName = DatabaseConstants.FIELD_TITLE)
    public String title;

    @DatabaseField(columnName = DatabaseConstants.FIELD_V)
    public int __v;

    @DatabaseField(columnName = DatabaseConstants.FIELD_COUNT)
    public int count;

    @DatabaseField(columnName = DatabaseConstants.FIELD_CATEGORY_ID)
    public String category_id;

    @DatabaseField(columnName = DatabaseConstants.FIELD_DELETED)
    public boolean deleted;

    /**
     * ORMLite fills each foreign collection with the rows whose foreign field refers to this
     * category.
     */
    @ForeignCollectionField
    public Collection<RemoteCategory> subCategories;

    @ForeignCollectionField
    public Collection<RemoteCode> codeInfos;

    /**
     * When a row is read, ORMLite also loads the parent category, up to the given nesting limit.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 10000)
    public RemoteCategory parentCategories;

    static final class DatabaseConstants {
        final static String TABLE_NAME = "remote_category";
        final static String FIELD_ID = "id";
        final static String FIELD_TITLE = "title";
        final static String FIELD_V = "__v";
        final static String FIELD_COUNT = "count";
        final static String FIELD_CATEGORY_ID = "category_id";
        final static String FIELD_DELETED = "deleted";
    }

    /**
     * Copies into a new list, so changing the result leaves the held collection as it was;
     * subCategories must not be null.
     */
    public ArrayList<RemoteCategory> getSubCategories() {
        ArrayList<RemoteCategory> itemList = new ArrayList<>();
        for (RemoteCategory item : subCategories) {
            itemList.add(item);
        }
        return itemList;
    }

    /**
     * Same copy for codes; codeInfos must not be null.
     */
    public ArrayList<RemoteCode> getCodeInfos() {
        ArrayList<RemoteCode> itemList = new ArrayList<>();
        for (RemoteCode item : codeInfos) {
            itemList.add(item);
        }
        return itemList;
    }

    /**
     * Stores the given list directly, in place of any foreign collection.
     */
    public void setSubCategories(ArrayList<RemoteCategory> subCats) {
        subCategories = subCats;
    }

    public void setCodeInfos(ArrayList<RemoteCode> mCodeInfos) {
        codeInfos = mCodeInfos;
    }

}
