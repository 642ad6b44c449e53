/*
 * Holds the readings of an A1 sensor and turns each one into a display string built from a
 * localized format resource. A Gson JsonObject response fills the fields through the
 * package-private constructor. The public no-argument constructor and the Jackson annotation let
 * the same type be rebuilt from stored JSON, skipping any extra properties.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;

import us.renlavex.tasker.R;

@JsonIgnoreProperties(ignoreUnknown = true)
public class A1Status {
    public float
        temperature,
        humidity;
    public int
        light,
        air,
        noisy;
    public A1Status(){
    }
    /**
     * Any key that is absent leaves its field at 0. Where both spellings of a reading are present,
     * the alternate key is read second, so its value wins.
     */
    A1Status(JsonObject response){
        if(response.has("temperature")){
            temperature = response.get("temperature").getAsFloat();
        }
        if(response.has("humidity")){
            humidity = response.get("humidity").getAsFloat();
        }
        if(response.has("light")){
            light = response.get("light").getAsInt();
        }
        if(response.has("illumination")){ // Backup option
            light = response.get("illumination").getAsInt();
        }
        if(response.has("air")){
            air = response.get("air").getAsInt();
        }
        if(response.has("airquality")){ // Backup option
            air = response.get("airquality").getAsInt();
        }
        if(response.has("noisy")){
            noisy = response.get("noisy").getAsInt();
        }
        if(response.has("noise")){ // Backup option
            noisy = response.get("noise").getAsInt();
        }
    }
    public String temperatureDisplay(Context context, boolean fahrenheit){
        String rv;
        if(fahrenheit==false){
            // Celsius is shown with the raw float text, for example 23.5 gives "23.5".
            rv = String.format(context.getString(R.string.a1_temperature_c), String.valueOf(temperature));
        } else {
            // Converts Celsius to Fahrenheit and keeps one decimal. For example, 25.0 becomes 77.0
            // and is shown as "77.0". A value below 1, such as 0.5, comes out as ".5" because
            // "#.0" drops the leading zero.
            float fTemp = (temperature * 1.8f) + 32.0f;
            String temperatureF_string;
            DecimalFormat df = new DecimalFormat("#.0");
            temperatureF_string = "" + df.format(fTemp);
            rv = String.format(context.getString(R.string.a1_temperature_f), String.valueOf(temperatureF_string));
        }
        return rv;
    }
    public String humidityDisplay(Context context){
        return String.format(context.getString(R.string.a1_humidity), String.valueOf(humidity));
    }
    public String lightDisplay(Context context){
        return String.format(context.getString(R.string.a1_light), String.valueOf(light));
    }
    public String noiseDisplay(Context context){
        return String.format(context.getString(R.string.a1_noise), String.valueOf(noisy));
    }
    public String airQualityDisplay(Context context){
        return String.format(context.getString(R.string.a1_air_quality), String.valueOf(air));
    }
}
