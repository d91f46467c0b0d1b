/*
 * Holds one danmu comment and builds it either from a JSON object or from a tagged binary stream.
 * The JSON constructor reads each key on its own, so a missing or mistyped key leaves only that
 * field at its default. The static read method decodes a run of danmus from a BufferReader into a
 * list the caller supplies and returns the byte that ended the run, so the caller can go on
 * parsing from there.
 */
package cn.jalvivo.l2etv.datas;

import cn.jalvivo.l2etv.utils.BufferReader;
import cn.jalvivo.l2etv.utils.Tools;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Danmu {

    public String _id;
    public double time;
    public int type;
    public String text;
    public String owner;
    public String code;
    public Date date;
    public int color = 0xffffffff;
    public int size;
    public double during;
    public boolean cloud_ban = false;

    public Danmu(){

    }

    /**
     * Numeric keys that throw JSONException keep their Java default, so an object with no "type"
     * gives type 0.
     */
    public Danmu(JSONObject obj) {
        _id = Tools.readFrom(obj,"_id");
        try {
            time = obj.getDouble("time");
        } catch (JSONException e) {
        }
        try {
            type = obj.getInt("type");
        } catch (JSONException e) {
        }
        text = Tools.readFrom(obj,"text");
        owner = Tools.readFrom(obj,"owner");
        code = Tools.readFrom(obj,"code");
        String str = Tools.readFrom(obj,"date");
        if (str!=null){
            date = Tools.parseDate(str);
        }

        // Color defaults to opaque white, with all bits set, and is replaced only when a nested
        // "ex" object holds an integer "color".
        color = 0xffffffff;

        try {
            color = obj.getJSONObject("ex").getInt("color");
        } catch (JSONException e) {
        }
        during = 0;
        try {
            during = obj.getDouble("during");
        } catch (JSONException e) {
        }
        // A missing, unparsable or zero "during" becomes 3, so every danmu built from JSON has a
        // nonzero duration.
        if (during == 0){
            during = 3;
        }

        try {
            cloud_ban = obj.getBoolean("cloud_ban");
        } catch (JSONException e) {
        }

    }

    /**
     * Strings are length-prefixed: an int count, then that many bytes passed to the reader.
     */
    static String readString(BufferReader reader) {
        int len = reader.readInt();
        return reader.readString(len);
    }

    // Each field is "8, field id, value"; a non-8 byte ends the current danmu.
    public static byte read(BufferReader src, ArrayList<Danmu> results) {
        byte flag = src.readByte();
        while (flag == 8) {
            Danmu dm = new Danmu();

            while (flag == 8) {
                byte field = src.readByte();
                // A field id with no case reads no value, so the byte after an unknown id is taken
                // as the next flag.
                switch (field) {
                    case 0:
                        dm._id = readString(src);
                        break;
                    case 1:
                        dm.time = src.readFloat();
                        break;
                    case 2:
                        dm.type = src.readByte();
                        break;
                    case 3:
                        dm.text = readString(src);
                        break;
                    case 9:
                        dm.owner = readString(src);
                        break;
                    case 5:
                        dm.code = readString(src);
                        break;
                    case 4:
                        dm.date = new Date(src.readLong());
                        break;
                    case 6:
                        dm.during = src.readFloat();
                        break;
                    case 7:
                        dm.color = src.readInt();
                        break;
                    case 8:
                        dm.size = src.readInt();
                        break;
                }

                flag = src.readByte();
            }
            results.add(dm);
            // After a non-8 byte closes a danmu, the next byte decides whether another one
            // follows: the stream 8,3,<text>,0,5 gives one danmu and returns 5.
            flag = src.readByte();
        }
        return flag;
    }
}
