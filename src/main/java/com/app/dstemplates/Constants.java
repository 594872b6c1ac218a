/*
 * Process-wide mutable statics shared by the screens and the restart service; being static, they
 * return to these initial values whenever a new process starts, including after a ProcessPhoenix
 * rebirth.
 */
package com.app.dstemplates;

/**
 * App-wide state shared between MainActivity, WebViewActivity and IdleService.
 */
public class Constants {

    public static final String CURRENT_VERSION = "v1.9.5";
    public static String AVAILABLE_VERSION;
    public static boolean IS_UPDATING = false;
    public static boolean IS_SCREEN_SAVING = false;
    public static boolean IDLE_RESTART = false;
    public static boolean GET_RESPONSE = false;
    public static boolean IS_PLAYING = false;
    public static int RESTART_HOUR;
    public static int RESTART_MINUTE;
    public static int TIMEOUT;
}
