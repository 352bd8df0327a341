/*
 * Stand-in for Adyen's JNI library (com.adyen.jni.clib), in plain Java: 
 * the library's initialisation.
 */
package com.adyen.jni.clib;

public class InitLibraryRequest {

    private final Environment libraryEnvironment;
    private final String posId;
    private final String integrator;
    private final LogConfig logConfig;
    private final String posName;
    private final String appName;
    private final String urlCA;
    private final String urlPAL;
    private final String proxyUrl;

    private InitLibraryRequest(InitLibraryRequestBuilder builder) {
        libraryEnvironment = builder.libraryEnvironment;
        posId = builder.posId;
        integrator = builder.integrator;
        logConfig = builder.logConfig;
        posName = builder.posName;
        appName = builder.appName;
        urlCA = builder.urlCA;
        urlPAL = builder.urlPAL;
        proxyUrl = builder.proxyUrl;
    }

    public Environment getLibraryEnvironment() { return libraryEnvironment; }
    public String getPosId() { return posId; }
    public LogConfig getLogConfig() { return logConfig; }
    public String getPosName() { return posName; }
    public String getAppName() { return appName; }
    public String getUrlCA() { return urlCA; }
    public String getUrlPAL() { return urlPAL; }
    public String getProxyUrl() { return proxyUrl; }

    @Override
    public String toString() {
        return "InitLibraryRequest[" + libraryEnvironment + ", posId=" + posId + ", integrator=" + integrator
                + ", posName=" + posName + ", appName=" + appName + ", " + logConfig + "]";
    }

    public static class InitLibraryRequestBuilder {

        private final Environment libraryEnvironment;
        private final String posId;
        private final String integrator;
        private final LogConfig logConfig;
        private String posName;
        private String appName;
        private String urlCA;
        private String urlPAL;
        private String proxyUrl;

        public InitLibraryRequestBuilder(Environment libraryEnvironment, String posId, String integrator, LogConfig logConfig) {
            this.libraryEnvironment = libraryEnvironment;
            this.posId = posId;
            this.integrator = integrator;
            this.logConfig = logConfig;
        }

        public InitLibraryRequestBuilder posName(String posName) { this.posName = posName; return this; }
        public InitLibraryRequestBuilder appName(String appName) { this.appName = appName; return this; }
        public InitLibraryRequestBuilder urlCA(String urlCA) { this.urlCA = urlCA; return this; }
        public InitLibraryRequestBuilder urlPAL(String urlPAL) { this.urlPAL = urlPAL; return this; }
        public InitLibraryRequestBuilder proxyUrl(String proxyUrl) { this.proxyUrl = proxyUrl; return this; }

        public InitLibraryRequest build() {
            return new InitLibraryRequest(this);
        }
    }
}
