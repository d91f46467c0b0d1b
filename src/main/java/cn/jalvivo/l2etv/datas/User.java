/*
 * Holds a user's avatar, name, type and _id, either copied from a JSON object through
 * Tools.readFrom or left null by the empty constructor for the caller to fill.
 */
package cn.jalvivo.l2etv.datas;

import cn.jalvivo.l2etv.utils.Tools;

import org.json.JSONObject;

public class User {

    public String avatar;
    public String name;
    public String _id;
    public String type;

    public User(JSONObject obj) {
        avatar = Tools.readFrom(obj,"avatar");
        name = Tools.readFrom(obj,"name");
        type = Tools.readFrom(obj,"type");
        _id = Tools.readFrom(obj,"_id");
    }

    public User(){

    }
}
