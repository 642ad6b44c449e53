/*
 * Reuses WidgetSelectTypeActivity's behaviour unchanged under a separate activity class.
 */
package us.renlavex.tasker.activities;

public class ShortcutSelectTypeActivity extends WidgetSelectTypeActivity {
}
