/*
 * Accessibility service with empty handlers: it ignores every event and interrupt, so enabling it
 * has no effect beyond its enabled state.
 */
package us.renlavex.tasker.service;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service whose enabled state GoogleNowVoiceCommandSettingsActivity shows.
 */
public class MyAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
