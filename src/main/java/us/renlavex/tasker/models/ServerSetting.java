/*
 * Maps one named server setting, and Jackson skips any JSON fields not declared here.
 */
package us.renlavex.tasker.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerSetting {
    public String _id;
    public String setting_name;
    public String setting_value;
}
