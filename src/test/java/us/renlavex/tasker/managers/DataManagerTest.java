/*
 * Exercises DataManager's lists of devices, codes, macros and Alexa devices, both in memory and
 * when rebuilt from storage. Each test takes the shared instance from getInstance.
 * TestPluginApplication.dropDataManager discards that instance, so the next getInstance must
 * rebuild from what was saved. The checks cover case-insensitive MAC and name lookups, merging of
 * a device seen twice, hiding of deleted and child codes, a separate extra entry for a sensor
 * typecode, and null or missing input giving null or empty lists rather than exceptions.
 */
package us.renlavex.tasker.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.broadlinksdkdemo.CodeInfo;
import com.example.broadlinksdkdemo.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import us.renlavex.tasker.TestPluginApplication;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.MacroCommand;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {


    /**
     * Only mac, typecode and name are set, so other fields such as lanaddr, key and bssid stay at
     * their defaults.
     */
    private static DeviceInfo device(String mac, int typecode, String name) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.mac = mac;
        deviceInfo.typecode = typecode;
        deviceInfo.name = name;
        return deviceInfo;
    }

    @Test
    public void keepsDevicesCodesMacrosAndAlexaDevicesAcrossAFreshDataManager() throws Exception {
        DataManager dataManager = DataManager.getInstance();
        dataManager.addOrUpdateDeviceInfo(device("aa:bb:cc:dd:ee:01", 10002, "Living room"));
        CodeInfo code = new CodeInfo("TV power", "2600aabbccdd", "aa:bb:cc:dd:ee:01");
        dataManager.addOrUpdateCodeInfo(code);
        Macro macro = new Macro();
        macro.name = "Movie";
        MacroCommand command = new MacroCommand();
        command.codeInfo = code;
        // delay_time is read back as a float, which is why the assertion below compares with 2f
        // and a zero tolerance.
        command.delay_time = 2;
        macro.addMacroCommand(command);
        dataManager.addOrUpdateMacro(macro);
        AlexaDevice alexaDevice = new AlexaDevice();
        alexaDevice.name = "TV";
        alexaDevice.onDeviceInfo = device("aa:bb:cc:dd:ee:01", 10002, "Living room");
        alexaDevice.onCodeInfo = code;
        // The off side refers to the macro only by its uuid, while the on side holds the device
        // and code objects themselves.
        alexaDevice.offMacroUUID = macro.uuid;
        dataManager.addOrUpdateAlexaDevice(alexaDevice);

        // Everything asserted after this point must come from what the add calls above persisted,
        // not from objects still held in memory.
        TestPluginApplication.dropDataManager();
        dataManager = DataManager.getInstance();

        // The lookup is in upper case while the stored MAC is lower case, and it must still find
        // the device.
        assertEquals("Living room", dataManager.getDeviceInfoWithMac("AA:BB:CC:DD:EE:01").name);
        assertEquals("2600aabbccdd", dataManager.getCodeInfoWithId(code.id).code);
        // Name lookup ignores case, so "tv POWER" finds the code named "TV power".
        assertEquals(code.id, dataManager.getCodeInfoWithName("tv POWER").id);
        Macro storedMacro = dataManager.getMacroList(false).get(0);
        assertEquals("Movie", storedMacro.name);
        assertEquals(code.id, storedMacro.list.get(0).codeInfo.id);
        assertEquals(2f, dataManager.getMacroByUUID(macro.uuid).list.get(0).delay_time, 0f);
        AlexaDevice storedAlexaDevice = dataManager.getAlexaDeviceArrayList(false).get(0);
        assertEquals("2600aabbccdd", storedAlexaDevice.onCodeInfo.code);
        assertEquals("aa:bb:cc:dd:ee:01", storedAlexaDevice.onDeviceInfo.mac);
        // After the reload, the Alexa device must still count as a full model, with its code and
        // device objects filled in again.
        assertTrue(dataManager.getAlexaDeviceByUUID(alexaDevice.uuid).checkIsFullModel());
    }

    @Test
    public void aMacMatchesInAnyCaseAndUpdatesTheOneStoredDevice() {
        DataManager dataManager = DataManager.getInstance();
        DeviceInfo probed = device("aa:bb:cc:dd:ee:02", 10002, "RM");
        probed.lanaddr = "127.0.0.1:8001";
        dataManager.addOrUpdateDeviceInfo(probed);
        DeviceInfo incoming = device("AA:BB:CC:DD:EE:02", 10002, null);
        incoming.key = "00112233";
        // This overload also takes a bssid, which the merge stores on the existing entry.
        dataManager.addOrUpdateDeviceInfo(incoming, "02:00:00:00:00:01");

        assertEquals(1, dataManager.getNumberOfDevices());
        // A mixed-case probe carrying only a MAC returns the stored, merged entry.
        DeviceInfo stored = dataManager.getNewerCachedDeviceInfo(device("Aa:bB:cc:dd:ee:02", 0, null));
        assertEquals("127.0.0.1:8001", stored.lanaddr);
        assertEquals("00112233", stored.key);
        assertEquals("02:00:00:00:00:01", stored.bssid);

        // Removing by the upper-case copy still removes the lower-case entry.
        dataManager.removeDeviceInfo(incoming);
        assertEquals(0, dataManager.getDeviceArrayList().size());
    }

    @Test
    public void aSensorEntryIsStoredAsItsDeviceAndListedAgainOnlyForTasker() {
        DataManager dataManager = DataManager.getInstance();
        // 10002 + 80000 gives 90002. The passed object keeps 90002, but the stored copy is
        // expected back with the 80000 removed, as 10002.
        DeviceInfo sensorEntry = device("aa:bb:cc:dd:ee:03", 10002 + 80000, "RM");
        dataManager.addOrUpdateDeviceInfo(sensorEntry);

        assertEquals(90002, sensorEntry.typecode);
        assertEquals(10002, dataManager.getDeviceInfoWithMac("aa:bb:cc:dd:ee:03").typecode);
        // Without the flag only the stored device is listed. With it the list grows to two, and
        // the second entry at index 1 carries 90002.
        assertEquals(1, dataManager.getSupportedDeviceArrayList(false).size());
        ArrayList<DeviceInfo> forTasker = dataManager.getSupportedDeviceArrayList(true);
        assertEquals(2, forTasker.size());
        assertEquals(90002, forTasker.get(1).typecode);
        // Only one device is offered for sending codes, the one stored as 10002.
        assertEquals(1, dataManager.getSendCodeDeviceArrayList().size());
    }

    @Test
    public void absentThingsGiveNullOrEmptyListsAndNullInputsAreIgnored() {
        DataManager dataManager = DataManager.getInstance();
        // A null device and a device with a null MAC are both dropped without throwing, leaving
        // zero devices.
        dataManager.addOrUpdateDeviceInfo(null);
        dataManager.addOrUpdateDeviceInfo(device(null, 10002, "no mac"));
        // Null lists from the device data are ignored rather than clearing or breaking the stored
        // lists.
        dataManager.setDeviceListFromBroadlinkData(null);
        dataManager.setCodeInfoListFromBroadlinkData(null);

        assertEquals(0, dataManager.getNumberOfDevices());
        assertNull(dataManager.getNewerCachedDeviceInfo(null));
        assertNull(dataManager.getDeviceInfoWithMac(null));
        // With nothing stored, the first-item getters return null instead of throwing on an empty
        // list.
        assertNull(dataManager.getFirstDevices());
        assertNull(dataManager.getFirstCodeInfo());
        assertNull(dataManager.getCodeInfoWithId(null));
        assertNull(dataManager.getMacroByUUID(null));
        assertNull(dataManager.getAlexaDeviceByUUID("unknown"));
        assertNull(dataManager.getTaskerTaskByUUID("task"));
        assertEquals(0, dataManager.getCodeInfoArrayList().size());
        assertEquals(0, dataManager.getMacroList(false).size());
        assertEquals(0, dataManager.getAlexaDeviceArrayList(false).size());
        assertEquals(0, dataManager.getTaskerTaskArrayList().size());
        assertEquals(0, dataManager.getRemoteCodeList().size());
    }

    @Test
    public void deletedAndComboChildCodesAreNotListed() {
        DataManager dataManager = DataManager.getInstance();
        CodeInfo deleted = new CodeInfo("old", "2600aa", null);
        deleted.id = "deleted";
        deleted.deleted = true;
        CodeInfo child = new CodeInfo("step", "2600bb", null);
        child.id = "child";
        child.parent_id = "combo";
        dataManager.addOrUpdateCodeInfo(deleted);
        dataManager.addOrUpdateCodeInfo(child);

        // A code marked deleted and a code with a parent_id are both left out of the count and the
        // name lookup. getCodeInfoWithId still finds the child by its id.
        assertEquals(0, dataManager.getNumberOfCodeInfos());
        assertNull(dataManager.getCodeInfoWithName("old"));
        assertNotNull(dataManager.getCodeInfoWithId("child"));
    }

    @Test
    public void aMacroSavedOnlyToTheCacheIsFoundByUUID() {
        // The macro screen's test run saves its macro with CacheManager only.
        Macro macro = new Macro();
        macro.uuid = "macro_temp_testing_macro_id";
        macro.addMacroCommand(new MacroCommand());
        CacheManager.saveMacro(macro);

        // getMacroByUUID must also find a macro saved through CacheManager alone, with its single
        // command intact.
        assertEquals(1, DataManager.getInstance().getMacroByUUID(macro.uuid).list.size());
    }
}
