/*
 * Gson model of one Hue light's state. Each getter returns its public field unchanged.
 */
package us.renlavex.tasker.models.hue;

/**
 * State of a Hue light as the Echo sends it (Gson model).
 */
public class DeviceState {

    /**
     * Gson fills these public fields by name. A field missing from the JSON keeps its Java
     * default: false, 0 or null.
     */
    public boolean on;
    public int bri;
    public int hue;
    public int sat;
    public int ct;
    public String effect;
    public String alert;
    public String colormode;

    public boolean isOn() {
        return on;
    }

    public int getBri() {
        return bri;
    }

    public int getHue() {
        return hue;
    }

    public int getSat() {
        return sat;
    }

    public int getCt() {
        return ct;
    }

    public String getEffect() {
        return effect;
    }

    public String getAlert() {
        return alert;
    }

    public String getColormode() {
        return colormode;
    }
}
