/*
 * Checks SettingsManager's trial clock and stored dates. A fresh install is not expired, and an
 * install date of 8 days back is. The first isTrialExpired call stores an install date that later
 * calls read back unchanged, and updateLastDataImport stores a date that getLastDataImportDate can
 * read.
 */
package us.renlavex.tasker.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTrialTest {

    private SettingsManager settings;

    @Before
    public void freshInstall() throws Exception {
        settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theTrialRunsOnAFreshInstallAndEndsAfterSevenDays() {
        assertFalse(settings.isTrialExpired());

        // 8 days is 691,200,000 ms, one day past the 7-day trial.
        settings.setInstallDate(new Date(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000));
        assertTrue(settings.isTrialExpired());
    }

    @Test
    public void theFirstCheckStampsTheInstallDateThatLaterChecksRead() {
        // The date is read under the key it is written under, so later checks find it.
        settings.isTrialExpired();
        Date installDate = settings.getInstallDate();
        assertNotNull(installDate);

        settings.isTrialExpired();
        // equals, not identity, because the second read yields a Date with the same time, not the
        // same object.
        assertTrue(installDate.equals(settings.getInstallDate()));
    }

    @Test
    public void theLastDataImportDateIsReadUnderTheKeyItIsWrittenUnder() {
        // The same, for the date of the last data import.
        settings.updateLastDataImport();
        assertNotNull(settings.getLastDataImportDate());
    }
}
