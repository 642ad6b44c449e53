/*
 * Gives one shared repository for DeviceInfo rows keyed by String, built on first request.
 */
package us.renlavex.tasker.db;

import android.content.Context;

import com.example.broadlinksdkdemo.DeviceInfo;

import java.sql.SQLException;

public class DeviceInfoRepository extends BaseRepository<DeviceInfo, String> {

    private DeviceInfoRepository(Context context) throws SQLException {
        super(DeviceInfo.class, context);
    }

    private static DeviceInfoRepository instance;

    /**
     * Built on the first call; if construction throws, the error is printed, null is returned and
     * the next call tries again.
     */
    public static DeviceInfoRepository getInstance(Context context) {
        if(instance == null){
            try {
                instance = new DeviceInfoRepository(context);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return instance;
    }
}
