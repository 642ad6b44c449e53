/*
 * Reuses MainActivity's behaviour unchanged, adding no members of its own.
 */
package us.renlavex.tasker.activities;

public class TvActivity extends MainActivity {
}
