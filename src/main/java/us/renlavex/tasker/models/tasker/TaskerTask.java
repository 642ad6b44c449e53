/*
 * Describes a Tasker task by project, uuid and names, and builds a small map of display values for
 * a web page. Unknown JSON fields are ignored when reading.
 */
package us.renlavex.tasker.models.tasker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URLEncoder;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskerTask {

    public String project_name;
    public String uuid;
    public String original_name;
    public String alexa_name;

    /**
     * "name" is added only for a non-null uuid. "executeUrl" is added only for a non-null uuid
     * and a non-blank serverUrl.
     */
    public HashMap<String,Object> cleanHashMapForDisplayWeb(String serverUrl)
    {
        HashMap<String,Object> dataHashmap=new HashMap<String,Object>();
        if(uuid!=null) {
            dataHashmap.put("name", uuid);
        }
        if(uuid!=null&&serverUrl!=null&&serverUrl.trim().length()>0)
        {
            String encodedUUID="";
            try {
                encodedUUID = URLEncoder.encode(uuid, "UTF-8");
            }catch (Exception e)
            {
                encodedUUID=uuid;
            }
            // serverUrl is used untrimmed, so a trailing slash yields a double slash before
            // tasker.
            String executeUrl=serverUrl+"/tasker?name="+encodedUUID;
            dataHashmap.put("executeUrl",executeUrl);
        }


        return dataHashmap;
    }
}
