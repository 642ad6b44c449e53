/*
 * Keys and helpers of Tasker's plug-in protocol. Edit requests carry an int of host capability
 * bits, which the hostSupports checks test. Setting handles fire requests: reading the timeout
 * hint, requesting a timeout, and finishing by broadcasting the host's completion intent with a
 * result code and variables. Event stamps a query intent with a random message id in a
 * pass-through bundle and reads it back.
 */
package us.renlavex.tasker.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;
import java.util.Random;

/**
 * Tasker's plug-in protocol: the extras a host sends with edit, fire and query requests and the
 * ones a plug-in returns.
 */
public class TaskerPlugin {

    private static final String BASE_KEY = "net.dinglisch.android.tasker";
    private static final String EXTRAS_PREFIX = BASE_KEY + ".extras.";

    public static final String EXTRA_HOST_CAPABILITIES = EXTRAS_PREFIX + "HOST_CAPABILITIES";
    public static final String EXTRA_VARIABLES_BUNDLE = EXTRAS_PREFIX + "VARIABLES";
    public static final String BUNDLE_KEY_RELEVANT_VARIABLES = BASE_KEY + ".RELEVANT_VARIABLES";

    /**
     * Capability values are single bits that hostSupports tests with a bitwise AND.
     */
    public static final int EXTRA_HOST_CAPABILITY_RELEVANT_VARIABLES = 16;
    public static final int EXTRA_HOST_CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION = 32;

    public static class Setting {

        public static final int RESULT_CODE_OK = -1;
        public static final int RESULT_CODE_FAILED = 2;
        public static final int RESULT_CODE_PENDING = 3;

        public static final String EXTRA_HINTS_BUNDLE = EXTRAS_PREFIX + "HINTS";
        public static final String BUNDLE_KEY_HINT_TIMEOUT_MS = ".hints.TIMEOUT";
        public static final String EXTRA_REQUESTED_TIMEOUT = EXTRAS_PREFIX + "REQUESTED_TIMEOUT";
        public static final String EXTRA_COMPLETION_INTENT = EXTRAS_PREFIX + "COMPLETION_INTENT";
        public static final String EXTRA_RESULT_CODE = EXTRAS_PREFIX + "RESULT_CODE";

        /** The host's timeout hint of a fire request in ms, or -1 when it sent none. */
        public static int getHintTimeoutMS(Bundle fireExtras) {
            // Returns -1 both for null extras and for extras without a hints bundle.
            Bundle hints = fireExtras == null ? null : fireExtras.getBundle(EXTRA_HINTS_BUNDLE);
            // Also returns -1 when the hints bundle lacks the timeout key.
            return hints == null ? -1 : hints.getInt(BUNDLE_KEY_HINT_TIMEOUT_MS, -1);
        }

        public static boolean hostSupportsSynchronousExecution(Bundle editExtras) {
            return hostSupports(editExtras, EXTRA_HOST_CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION);
        }

        public static void requestTimeoutMS(Intent resultIntent, int timeoutMS) {
            resultIntent.putExtra(EXTRA_REQUESTED_TIMEOUT, timeoutMS);
        }

        /**
         * Sends the host the completion of a fire request (its completion intent with the result
         * code and variables); false when the fire intent carries no completion intent.
         */
        public static boolean signalFinish(Context context, Intent fireIntent, int resultCode, Bundle vars) {
            // Without a completion intent there is nobody to notify, so the method returns false
            // and sends nothing.
            String uri = fireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (uri == null) {
                return false;
            }
            try {
                // The host sends its completion intent as an intent-scheme URI string. A malformed
                // string is caught below and gives false.
                Intent completionIntent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                completionIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
                if (vars != null) {
                    // Variables are attached only when given; the result code is always set.
                    completionIntent.putExtra(EXTRA_VARIABLES_BUNDLE, vars);
                }
                // Returns true once the broadcast is sent, whatever the host does with it.
                context.sendBroadcast(completionIntent);
                return true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static class Event {

        public static final String EXTRA_PASS_THROUGH_BUNDLE = EXTRAS_PREFIX + "PASS_THROUGH_DATA";
        public static final String PASS_THROUGH_BUNDLE_MESSAGE_ID_KEY = BASE_KEY + ".MESSAGE_ID";

        private static final Random random = new Random();

        /** Puts a new positive message id into the intent's pass-through bundle and returns it. */
        public static int addPassThroughMessageID(Intent requestQueryIntent) {
            // An existing pass-through bundle is reused so its other entries stay in place.
            Bundle passThrough = requestQueryIntent.getBundleExtra(EXTRA_PASS_THROUGH_BUNDLE);
            if (passThrough == null) {
                passThrough = new Bundle();
                requestQueryIntent.putExtra(EXTRA_PASS_THROUGH_BUNDLE, passThrough);
            }
            // nextInt(Integer.MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so the id lies in 1 to
            // MAX_VALUE - 1. It is never 0 or negative, so it never equals the -1 that
            // retrievePassThroughMessageID returns for "none".
            int id = 1 + random.nextInt(Integer.MAX_VALUE - 1);
            passThrough.putInt(PASS_THROUGH_BUNDLE_MESSAGE_ID_KEY, id);
            return id;
        }

        /** The message id of the query's pass-through bundle, or -1. */
        public static int retrievePassThroughMessageID(Intent queryIntent) {
            Bundle passThrough = queryIntent.getBundleExtra(EXTRA_PASS_THROUGH_BUNDLE);
            // Gives -1 when the bundle or its id entry is missing.
            return passThrough == null ? -1 : passThrough.getInt(PASS_THROUGH_BUNDLE_MESSAGE_ID_KEY, -1);
        }
    }

    public static boolean hostSupportsRelevantVariables(Bundle editExtras) {
        return hostSupports(editExtras, EXTRA_HOST_CAPABILITY_RELEVANT_VARIABLES);
    }

    /** Each entry is "%name\nlabel\ndescription". */
    public static void addRelevantVariableList(Intent resultIntent, String[] variableNames) {
        // The names go under BUNDLE_KEY_RELEVANT_VARIABLES as a String array extra on the result
        // intent.
        resultIntent.putExtra(BUNDLE_KEY_RELEVANT_VARIABLES, variableNames);
    }

    public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
        // Overwrites any variables bundle already in the result extras.
        resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, variables);
    }

    private static boolean hostSupports(Bundle editExtras, int capability) {
        // A null bundle or missing key gives 0, so false. For example, capabilities 48 & 16 = 16,
        // which is true, while 32 & 16 = 0, which is false.
        return editExtras != null && (editExtras.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) != 0;
    }
}
