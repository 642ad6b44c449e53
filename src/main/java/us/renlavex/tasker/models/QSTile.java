/*
 * Adds subtitle and icon fields to AlexaDevice; the constructor swaps in the given tile ID and
 * names the tile with the app name plus its number.
 */
package us.renlavex.tasker.models;

import android.content.Context;

import us.renlavex.tasker.R;

public class QSTile extends AlexaDevice{

    public String subTitle;
    public String iconId;
    public QSTile(Context context, String qSTileID, int qSTileNumber) {
        this.uuid=qSTileID;
        this.name = context.getResources().getString(R.string.app_name)+" "+qSTileNumber;
    }
}
