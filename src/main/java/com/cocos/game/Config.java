/*
 * The fields are mutable statics, so a value assigned here applies to any code that reads it
 * afterwards; nothing in this class checks or copies them.
 */
package com.cocos.game;

/**
 * OSS credentials and endpoint. The endpoint can be pointed elsewhere by setting OSS_ENDPOINT
 * before an upload.
 */
public class Config {
    public static String OSS_ACCESS_ID = "YOUR_OSS_ACCESS_ID";
    public static String OSS_ACCESS_KEY = "YOUR_OSS_ACCESS_KEY";
    public static String OSS_ENDPOINT = "https://oss-cn-beijing.aliyuncs.com";
}
