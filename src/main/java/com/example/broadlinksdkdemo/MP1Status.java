/*
 * Snapshot of a power strip's four switch states, with all-on and all-off checks and two text
 * renderings; Jackson can fill the public fields and skips unknown JSON keys.
 */
package com.example.broadlinksdkdemo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MP1Status {
    public boolean s1on;
    public boolean s2on;
    public boolean s3on;
    public boolean s4on;
    /**
     * Milliseconds since the epoch, set to the construction time.
     */
    public long last_updated;

    public MP1Status() {
        last_updated = new Date().getTime();
    }

    public boolean checkAllOn() {
        return s1on && s2on && s3on && s4on;
    }

    public boolean checkAllOff() {
        return !s1on && !s2on && !s3on && !s4on;
    }

    /**
     * Only switches that are on reach the joined list, because each add is guarded by its own
     * flag: s1on and s3on true with delimiter ", " gives "S1 on, S3 on".
     */
    public String getDescriptionStringWithDelimiter(String delimiteer) {
        String output = "";

        do {
            // 1.) first check for all off, that's the easy case
            if(checkAllOff()){
                output = "All Off";
                break;
            }

            // 2.) check if all on
            if(checkAllOn()){
                output = "All On";
                break;
            }

            // 3.) add the individual switch states to the array and then do a join
            List<String> stringArray = new ArrayList<>();
            if(s1on){
                stringArray.add(s1on ? "S1 on" : "S1 off");
            }
            if(s2on){
                stringArray.add(s2on ? "S2 on" : "S2 off");
            }
            if(s3on){
                stringArray.add(s3on ? "S3 on" : "S3 off");
            }
            if(s4on){
                stringArray.add(s4on ? "S4 on" : "S4 off");
            }

            output = StringUtil.join(stringArray, delimiteer);

        }while(false);

        return output;
    }

    /**
     * Lists every switch regardless of state, bullet-separated, e.g. "s1:on • s2:off • s3:off •
     * s4:on".
     */
    public String debugString() {
        String output = "";
        output += "s1:" + (s1on ? "on" : "off");
        output += " \u2022 ";
        output +="s2:" + (s2on ? "on" : "off");
        output += " \u2022 ";
        output +="s3:" + (s3on ? "on" : "off");
        output += " \u2022 ";
        output +="s4:" + (s4on ? "on" : "off");
        return output;
    }
}
