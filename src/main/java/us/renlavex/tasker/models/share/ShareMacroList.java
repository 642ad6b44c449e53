/*
 * Wraps a list of macros, and the constructor stores the passed list reference directly.
 */
package us.renlavex.tasker.models.share;

import java.util.List;

import us.renlavex.tasker.models.Macro;

public class ShareMacroList {
    public List<Macro> macros;

    public ShareMacroList(List<Macro> macros)
    {
        this.macros=macros;
    }
}
