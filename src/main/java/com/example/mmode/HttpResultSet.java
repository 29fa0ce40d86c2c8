/*
 * Models a server reply as three strings, code, message and attach, either parsed from JSON text
 * or set directly. The static constants are the code strings it can hold, SUCCESSFUL for success
 * and the others for kinds of failure.
 */
package com.example.mmode;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class HttpResultSet {
    public final static String SQLEXCEPTION = "101";
    public final static String EXCEPTION = "100";
    public final static String IOEXCEPTION = "102";
    public final static String JSONEXCEPTION = "103";
    public final static String CASTLISTFAILD = "104";
    public final static String NULLPOINTEXCEPTION = "105";
    public final static String EMPTYEXCEPTION = "106";
    public final static String CLASSCASTEXCEPTION = "107";
    public final static String SUCCESSFUL = "200";


    /**
     * These start as empty strings rather than null, so the getters of an unparsed or partial
     * reply still return non-null values.
     */
    private String code = "";
    private String message = "";
    private String attach = "";

    public HttpResultSet() {

    }

    /**
     * Fields are filled only when the text is a JSON object with a code key. An array, a primitive
     * or an object without code leaves all three empty, and malformed text makes Gson throw.
     * Example: {"code":"200"} gives code "200", message "" and attach "".
     */
    public HttpResultSet(String httpResult) {
        JsonElement jsonElement = new JsonParser().parse(httpResult);

        if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("code")) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            this.setCode(jsonObject.has("code") ? jsonObject.get("code").getAsString() : "");
            this.setAttach(jsonObject.has("attach") ? jsonObject.get("attach").getAsString() : "");
            this.setMessage(jsonObject.has("message") ? jsonObject.get("message").getAsString() : "");
        }
    }

    public HttpResultSet(String code, String msg) {
        this.code = code;
        this.message = msg;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public String getMessage() {
        return message;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public String getAttach() {
        return attach;
    }

}
