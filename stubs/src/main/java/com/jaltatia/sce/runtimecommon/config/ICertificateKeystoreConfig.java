// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon.config;

import java.net.URL;

/** The keystore that secure connections trust. */
public interface ICertificateKeystoreConfig {

    URL getKeystoreLocationURL();

    String getKeystorePassword();
}
