/*
 * Base URLs for API requests (Api.getURL) and for image downloads.
 */
package com.torvira.soyvic.Framework;

public class Constants {
    public static final String API_URL = "http://127.0.0.1:8765/api/";
    public static final String BASEURL_IMG = "http://127.0.0.1:8765/img/";
}
