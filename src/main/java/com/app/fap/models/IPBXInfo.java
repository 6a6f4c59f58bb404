/*
 * Holds the IPBX connection settings (numbers, address, port, user and password) as strings read
 * from the "infos_ipbx" sub-object of a JSON response, and carries them between Android components
 * as a Parcelable. The fields are set only through populateObject or the Parcel constructor and
 * read only through getters.
 */
package com.app.fap.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class IPBXInfo implements Parcelable {
    String numIPBX;

    public String getNumIPBX() {
        return numIPBX;
    }

    public String getNumTelFrns() {
        return numTelFrns;
    }

    public String getIpIPBX() {
        return ipIPBX;
    }

    public String getPortIPBX() {
        return portIPBX;
    }

    public String getUserIPBX() {
        return userIPBX;
    }

    public String getPasswordIPX() {
        return passwordIPX;
    }

    String numTelFrns;
    String ipIPBX;
    String portIPBX;
    String userIPBX;
    String passwordIPX;

    public IPBXInfo() {
    }

    /**
     * If the object is null or has no "infos_ipbx" key nothing changes, so a fresh instance keeps
     * null fields. If "infos_ipbx" is not a JSON object, getJSONObject throws and the exception is
     * printed before any field is set.
     */
    public void populateObject(JSONObject object) {
        try {
            if(object!=null){
                if(object.has("infos_ipbx")){
                    JSONObject infos_ipbx = object.getJSONObject("infos_ipbx");
                    // org.json's isNull is true both for a JSON null and for an absent key, so
                    // each missing entry becomes an empty string rather than throwing.
                    if (infos_ipbx.isNull("num_ipbx")) {
                        numIPBX = "";
                    } else {
                        numIPBX = infos_ipbx.getString("num_ipbx");
                    }
                    if (infos_ipbx.isNull("num_tel_frns")) {
                        numTelFrns = "";
                    } else {
                        numTelFrns = infos_ipbx.getString("num_tel_frns");
                    }
                    if (infos_ipbx.isNull("ip_ipbx")) {
                        ipIPBX = "";
                    } else {
                        ipIPBX = infos_ipbx.getString("ip_ipbx");
                    }

                    // The port is kept as a string, so a numeric JSON value such as 5060 is stored
                    // as "5060".
                    if (infos_ipbx.isNull("port_ipbx")) {
                        portIPBX = "";
                    } else {
                        portIPBX = infos_ipbx.getString("port_ipbx");
                    }
                    if (infos_ipbx.isNull("user_ipbx")) {
                        userIPBX = "";
                    } else {
                        userIPBX = infos_ipbx.getString("user_ipbx");
                    }
                    if (infos_ipbx.isNull("password_ipbx")) {
                        passwordIPX = "";
                    } else {
                        passwordIPX = infos_ipbx.getString("password_ipbx");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the six strings in the same order writeToParcel writes them; changing one order
     * without the other shifts every field.
     */
    protected IPBXInfo(Parcel in) {
        numIPBX = in.readString();
        numTelFrns = in.readString();
        ipIPBX = in.readString();
        portIPBX = in.readString();
        userIPBX = in.readString();
        passwordIPX = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(numIPBX);
        dest.writeString(numTelFrns);
        dest.writeString(ipIPBX);
        dest.writeString(portIPBX);
        dest.writeString(userIPBX);
        dest.writeString(passwordIPX);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPBXInfo> CREATOR = new Creator<IPBXInfo>() {
        @Override
        public IPBXInfo createFromParcel(Parcel in) {
            return new IPBXInfo(in);
        }

        @Override
        public IPBXInfo[] newArray(int size) {
            return new IPBXInfo[size];
        }
    };
}
