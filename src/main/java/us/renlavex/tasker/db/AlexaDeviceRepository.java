/*
 * Lazily created, process-wide repository for AlexaDevice rows with String uuid keys.
 * createOrUpdate merges incoming data into a stored row with the same uuid before saving.
 * getByName matches on name and also requires the uuid to be non-null.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import us.renlavex.tasker.models.AlexaDevice;

public class AlexaDeviceRepository extends BaseRepository<AlexaDevice, String> {

    private AlexaDeviceRepository(Context context) throws SQLException {
        super(AlexaDevice.class, context);
    }

    private static AlexaDeviceRepository instance;

    /**
     * The first call builds the instance. If construction throws, the error is printed and null is
     * returned, and a later call tries again.
     */
    public static AlexaDeviceRepository getInstance(Context context) {
        if(instance == null){
            try {
                instance = new AlexaDeviceRepository(context);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * When a row with newModel's uuid exists, that stored object takes newModel's data through
     * update() and is saved. Otherwise newModel is saved as it is. The result is false only when
     * the save throws.
     */
    public boolean createOrUpdate(AlexaDevice newModel){
        AlexaDevice existingModel = getById(newModel.uuid);
        if (existingModel == null){
            return super.createOrUpdate(newModel);
        } else {
            existingModel.update(newModel);
            return super.createOrUpdate(existingModel);
        }
    }

    public List<AlexaDevice> getByName(String name){
        HashMap<String, Object> filterValues = new HashMap<>();
        filterValues.put("name", name);
        // Together with the name filter this queries name = value AND uuid IS NOT NULL.
        List<String> nonNull = Arrays.asList("uuid");
        return getFilterResults(filterValues, nonNull);
    }
}
