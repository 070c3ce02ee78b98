/*
 * Holds fixed feature flags and works out the server base URL and script path from a build stage
 * saved in preferences. The stage is read once when the class loads, and both public endpoint
 * values are computed from it then. Later changes to the preference take effect only once the
 * class is loaded again in a new process.
 */
package com.daldaro.realcoco;

public class ServerConfig {
    // 상수 정의
    public static final Boolean isDebug = false;
    public static final Boolean bottomMenuShow = true;
    public static final Boolean FREE_ORIENTATION = false;
    public static final Boolean checkRooting = false;
    public static final Boolean defaultAddShortcut = true;
    public static final Boolean allowRotation = true;
    public static final Boolean PULL_TO_REFRESH = true;
    public static final Boolean defaultAutoLogin = true;
    public static final Boolean bottomMenuAni = true;

    // 런타임 빌드 환경 감지 (기본값: RELEASE)
    public static final String buildStage = Prefs.getString(ByappsApplication.getAppContext(), "app_dev", "RELEASE");

    // URL 해석 함수
    private static String resolveEndpoint(String endpointType) {
        String baseUrl;
        String scriptPath;

        // 기본값 설정 (RELEASE)
        baseUrl = "https://api.appserver.example";
        scriptPath = "/API6.0/app_script.php";

        // ALPHA 환경
        if (buildStage.equals("ALPHA")) {
            baseUrl = "https://api-alpha.appserver.example";
            scriptPath = "/API6.0/app_script.ALPHA.php";
        }

        // DEV 환경
        if (buildStage.equals("DEV")) {
            baseUrl = "https://api-dev.appserver.example";
            scriptPath = "/API6.0/app_script.DEV.php";
        }

        // 로컬 서버 지정 시 (-Dbyapps.server=http://127.0.0.1:PORT)
        if (System.getProperty("byapps.server") != null) {
            baseUrl = System.getProperty("byapps.server");
        }

        // 엔드포인트 타입에 따라 반환
        if (endpointType.equals("SERVER_URL")) {
            return baseUrl;
        } else if (endpointType.equals("APP_SCRIPT")) {
            return scriptPath;
        }

        // Any other endpoint type yields an empty string.
        return "";
    }

    // 공개 상수
    public static final String serverUrl = resolveEndpoint("SERVER_URL");
    public static final String appScriptPath = resolveEndpoint("APP_SCRIPT");
}
