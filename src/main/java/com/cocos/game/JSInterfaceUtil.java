/*
 * Builds a JavaScript array literal of arguments one value at a time, and sends named events with
 * string data to script. createScript returns "[];", and each addArgs call puts a value in front
 * of the closing "];". For example, addArgsForNumber(5) gives "[5];", then addArgsForString("a")
 * gives "[5,\"a\"];", and addArgsEnd gives "[5,\"a\"]". executeJSScript posts its dispatch to the
 * activity's UI thread.
 */
package com.cocos.game;

import android.util.Base64;
import android.util.Log;

import com.cocos.lib.JsbBridgeWrapper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

public class JSInterfaceUtil {

    public static String createScript(String jsEventName){
        return "[];";
    }
    public static String addArgsForBoolean(String jsScript, Boolean value){
        String replacement = null;

        int index = jsScript.lastIndexOf("[];");
        // Any "[];" left in the script means no argument has been added yet. In that case the
        // first value replaces the brackets and no comma is written.
        boolean isEmptyArray = index!=-1;

        String content = ""+value+"];";
        if(isEmptyArray){
            replacement = "["+content;
        }else{
            replacement = ","+content;
        }

        String regex = "\\[\\];";
        if(!isEmptyArray)
            regex = "\\];";
        // replaceAll changes every match, not only the last one.
        jsScript = jsScript.replaceAll(regex,replacement);
        return jsScript;
    }

    public static String addArgsForNumber(String jsScript, Number value){
        String replacement = null;

        int index = jsScript.lastIndexOf("[];");
        boolean isEmptyArray = index!=-1;

        if(isEmptyArray){
            replacement = "["+value+"];";
        }else{
            replacement = ","+value+"];";
        }

        String regex = "\\[\\];";
        if(!isEmptyArray)
            regex = "\\];";
        jsScript = jsScript.replaceAll(regex,replacement);
        return jsScript;
    }

    public static String addArgsForObject(String jsScript, Object value){
        String replacement = null;

        int index = jsScript.lastIndexOf("[];");
        boolean isEmptyArray = index!=-1;


        String json = null;
        if (value != null) {
            // Object values are sent as the Base64 text of their UTF-8 toString, in quotes, so
            // script must decode them; a null value becomes the bare literal null.
            String base64 = Base64.encodeToString(value.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            json = "\"" + Matcher.quoteReplacement(base64) + "\"";
        }

        String content = ""+json+"];";
        if(isEmptyArray){
            replacement = "["+content;
        }else{
            replacement = ","+content;
        }

        String regex = "\\[\\];";
        if(!isEmptyArray)
            regex = "\\];";
        jsScript = jsScript.replaceAll(regex,replacement);
        return jsScript;
    }

    public static String addArgsForString(String jsScript, String value){
        String replacement = null;

        int index = jsScript.lastIndexOf("[];");
        boolean isEmptyArray = index!=-1;


        // The ""+value step turns a null into the quoted string "null". JSONObject.quote adds
        // escaping, so quotes and control characters stay valid inside the script.
        String content = JSONObject.quote(""+value) +"];";
        if(isEmptyArray){
            replacement = "["+content;
        }else{
            replacement = ","+content;
        }

        String regex = "\\[\\];";
        if(!isEmptyArray)
            regex = "\\];";
        // Escaped text may contain backslashes, which replaceAll would read as group syntax
        // without quoteReplacement.
        jsScript = jsScript.replaceAll(regex,Matcher.quoteReplacement(replacement));
        return jsScript;
    }

    /**
     * Removes the semicolon so the array can be used inside a larger expression.
     */
    public static String addArgsEnd(String jsScript){
        String replacement = "]";

        String regex = "\\];";
        jsScript = jsScript.replaceAll(regex,replacement);
        return jsScript;
    }



    /**
     * 执行指定JS脚本
     */
    public static void executeJSScript(AppActivity appActivity, final String eventName, final String eventData) {
        // 必须在UI线程调用此代码
        Log.i("JSInterfaceUtil", "jsScript: " + eventName + "   " + eventData);
        appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper.getInstance().dispatchEventToScript(eventName, eventData);
            }
        });
    }

}
