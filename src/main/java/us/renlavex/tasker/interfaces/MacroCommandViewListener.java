package us.renlavex.tasker.interfaces;

import us.renlavex.tasker.customviews.MacroCommandView;

/**
 * Callbacks pass back the view itself, so one listener can serve many views.
 */
public interface MacroCommandViewListener {
    void onMacroCommandViewDeleteClick(MacroCommandView macroCommandView);

    void onMacroCommandViewActionClick(MacroCommandView macroCommandView);
}
