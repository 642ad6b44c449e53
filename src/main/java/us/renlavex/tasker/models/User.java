/*
 * Holds a user account row; reset_password, verified_account and banned are ints rather than
 * booleans, and the timestamps are nullable Long values.
 */
package us.renlavex.tasker.models;

import java.io.Serializable;

public class User implements Serializable
{
    public int id;
    public Long last_login_timestamp;
    public int reset_password;
    public String email;
    public String display_name;
    public String device_token;
    public String secret;
    public Long secret_expiry_timestamp;
    public Long created_timestamp;
    public int verified_account;
    public Long modified_timestamp;
    public String last_name;
    public String first_name;
    public int banned;

}
