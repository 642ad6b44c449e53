/*
 * Generic base for data access over an ORMLite DAO. Each subclass instance opens its own
 * DatabaseHelper and gets the DAO for its model class. Write methods handle single items or lists,
 * running list variants inside one callBatchTasks call. They return true on success, or print the
 * exception and return false. Read methods build WHERE clauses from a map of equality filters
 * joined by AND, optionally followed by IS NOT NULL checks. On a caught failure they return null,
 * zero or an empty list.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public abstract class BaseRepository<T, ID> {

    /**
     * DAO for the class given to the constructor. Every read and write goes through it.
     */
    private Dao<T, ID> dao;
    private DatabaseHelper databaseHelper;

    /**
     * getDao throws SQLException when the class cannot be mapped, and that exception reaches the
     * subclass constructor.
     */
    protected BaseRepository(Class clazz, Context context) throws SQLException {
        this.databaseHelper = new DatabaseHelper(context);
        this.dao = databaseHelper.getDao(clazz);
    }

    public boolean create(T item) {
        try {
            dao.create(item);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All creates run in one callBatchTasks call. If any item throws, the result is false, and an
     * empty list returns true.
     */
    public boolean create(final List<T> items) {
        try {
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (T item : items) {
                        dao.create(item);
                    }
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true whenever no exception is thrown, even if no row was updated, because the row
     * count is ignored.
     */
    public boolean update(T item) {
        try {
            dao.update(item);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean update(final List<T> items) {
        try {
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (T item : items) {
                        dao.update(item);
                    }
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean createOrUpdate(T item) {
        try {
            dao.createOrUpdate(item);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean createOrUpdate(final List<T> items) {
        try {
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (T item : items) {
                        dao.createOrUpdate(item);
                    }
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean delete(T item) {
        try {
            dao.delete(item);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true even when no row had that id, because the deleted count is ignored.
     */
    public boolean deleteById(ID id) {
        try {
            dao.deleteById(id);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean delete(final List<T> items) {

        try {
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (T t : items) {
                        dao.delete(t);
                    }
                    return null;
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null id returns null without querying. Null is also returned when no row matches or the
     * query fails.
     */
    public T getById(ID id) {
        T item = null;
        if (id != null) {
            try {
                item = dao.queryForId(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return item;
    }

    public List<T> getAll() {
        // Starts as an empty list, so a failed query gives callers an empty list rather than null.
        List<T> list = new ArrayList<>();
        try {
            list = dao.queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public int totalSize() {
        int totalSize = 0;
        try {
            // countOf returns a long, which is narrowed to int here.
            totalSize = (int) dao.countOf();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalSize;
    }

    /**
     * Joins field = value pairs with AND. Every entry except the last gets eq followed by and(),
     * and the last gets eq alone. For example, three entries give a = ? AND b = ? AND c = ?, and
     * with one entry subList(0, 0) is empty so only a single eq is added. HashMap order is
     * unspecified, which changes only the order of the clauses. A null or empty map adds nothing.
     */
    private Where<T, ID> buildEqualWhereClause(Where<T, ID> where, HashMap<String, Object> filterValues)
            throws SQLException {
        if (filterValues != null && ! filterValues.isEmpty()) {
            ArrayList<Map.Entry<String, Object>> fields = new ArrayList<>(filterValues.entrySet());
            int lastIndex = fields.size() - 1;
            for(Map.Entry<String, Object> entry : fields.subList(0, lastIndex)) {
                where.eq(entry.getKey(), entry.getValue());
                where.and();
            }
            where.eq(fields.get(lastIndex).getKey(), fields.get(lastIndex).getValue());
        }
        return where;
    }

    /**
     * Adds an IS NOT NULL condition for each key. A null or empty list adds nothing.
     */
    private Where<T, ID> buildNonNullWhereClause(Where<T, ID> where, List<String> nonNullKeys) throws SQLException {
        if (nonNullKeys != null && ! nonNullKeys.isEmpty()) {
            for(String key : nonNullKeys) {
                where.isNotNull(key);
            }
        }
        return where;
    }

    private Where<T, ID> buildNullWhereClause(Where<T, ID> where, List<String> nullKeys) throws SQLException {
        if (nullKeys != null && ! nullKeys.isEmpty()) {
            for(String key : nullKeys) {
                where.isNull(key);
            }
        }
        return where;
    }

    /**
     * Puts the equality filters and the non-null checks together with AND. For example, {name:
     * "x"} with [uuid] gives name = 'x' AND uuid IS NOT NULL. The Where comes from a fresh query
     * builder, and callers attach it to their own builder with setWhere.
     */
    private Where<T, ID> buildWhereQuery(HashMap<String, Object> filterValues, List<String> nonNullKeys)
            throws SQLException {
        QueryBuilder<T, ID> queryBuilder = dao.queryBuilder();
        Where<T, ID> where = queryBuilder.where();
        buildEqualWhereClause(where, filterValues);
        where.and();
        buildNonNullWhereClause(where, nonNullKeys);
        return where;
    }

    private Where<T, ID> buildWhereQuery(HashMap<String, Object> filterValues) throws SQLException {
        QueryBuilder<T, ID> queryBuilder = dao.queryBuilder();
        return buildEqualWhereClause(queryBuilder.where(), filterValues);
    }

    /**
     * Returns the first matching row. It returns null when the filter map is null or empty, when
     * nothing matches, or when the query fails.
     */
    public T getFirstFilterResult(HashMap<String, Object> filterValues) {
        T t = null;
        if (filterValues != null && ! filterValues.isEmpty()) {
            try {
                QueryBuilder<T, ID> queryBuilder = dao.queryBuilder();
                queryBuilder.setWhere(buildWhereQuery(filterValues));
                PreparedQuery<T> preparedQuery = queryBuilder.prepare();
                t = dao.queryForFirst(preparedQuery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    public T getFirstFilterResult(HashMap<String, Object> filterValues, List<String> nonNullKeys) {
        T t = null;
        // Queries unless both collections are empty. If either collection is null, nothing is
        // queried and null is returned.
        if (filterValues != null && nonNullKeys != null && ! (filterValues.isEmpty() && nonNullKeys.isEmpty())) {
            try {
                QueryBuilder<T, ID> queryBuilder = dao.queryBuilder();
                queryBuilder.setWhere(buildWhereQuery(filterValues, nonNullKeys));
                PreparedQuery<T> preparedQuery = queryBuilder.prepare();
                t = dao.queryForFirst(preparedQuery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    /**
     * Returns null for a null or empty filter map. Otherwise it returns every row matching all the
     * equality filters.
     */
    public List<T> getFilterResults(HashMap<String, Object> filterValues) {
        List<T> list = null;
        if (filterValues != null && ! filterValues.isEmpty()) {
            try {
                QueryBuilder<T, ID> queryBuilder = dao.queryBuilder();
                queryBuilder.setWhere(buildEqualWhereClause(queryBuilder.where(), filterValues));
                PreparedQuery<T> preparedQuery = queryBuilder.prepare();
                list = dao.query(preparedQuery);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed query yields an empty list here rather than null.
                list = new ArrayList<>();
            }
        }
        return list;
    }

    public List<T> getFilterResults(HashMap<String, Object> filterValues, List<String> nonNullKeys) {
        List<T> list = null;
        // Uses the same guard as getFirstFilterResult. The list stays null when the query is
        // skipped or throws.
        if (filterValues != null && nonNullKeys != null && ! (filterValues.isEmpty() && nonNullKeys.isEmpty())) {
            try {
                QueryBuilder<T, ID> queryBuilder = dao.queryBuilder();
                queryBuilder.setWhere(buildWhereQuery(filterValues, nonNullKeys));
                PreparedQuery<T> preparedQuery = queryBuilder.prepare();
                list = dao.query(preparedQuery);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
