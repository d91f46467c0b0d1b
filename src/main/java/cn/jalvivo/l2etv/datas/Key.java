/*
 * Wraps a keyword record from JSON, copying its _id, pinyin and value strings through
 * Tools.readFrom.
 */
package cn.jalvivo.l2etv.datas;

import cn.jalvivo.l2etv.utils.Tools;

import org.json.JSONObject;

public class Key {

    public String _id;
    public String pinyin;
    public String value;

    public Key(JSONObject obj) {
        _id = Tools.readFrom(obj,"_id");
        pinyin = Tools.readFrom(obj,"pinyin");
        value = Tools.readFrom(obj,"value");
    }
}
