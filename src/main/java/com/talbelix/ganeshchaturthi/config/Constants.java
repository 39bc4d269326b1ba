package com.talbelix.ganeshchaturthi.config;

public class Constants {

    /**
     * The sticker host, ending in "/". Its real address is not in the code: this placeholder is
     * pointed at a host by whoever runs the app.
     */
    public static String baseUrl = "http://sticker-host.example/";
    public static final String otherAppsUrl = "http://apps-host.example/other_apps.html";
    public static final String adAppId = "ad-app-id.example";
}
