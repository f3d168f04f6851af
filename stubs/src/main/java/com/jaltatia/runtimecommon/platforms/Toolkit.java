// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.runtimecommon.platforms;

import com.jaltatia.sce.runtimecommon.IPlatformParams;
import com.jaltatia.sce.runtimecommon.SCESession;
import com.jaltatia.sce.runtimecommon.config.IApplicationConfiguration;
import com.jaltatia.sce.runtimecommon.config.ICertificateKeystoreConfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * The host's platform toolkit. Platform parameters are the platform settings; the keystore comes
 * from the system properties jaltatia.keystore (a path or URL) and jaltatia.keystore.password.
 */
public final class Toolkit {

    private final Properties settings;

    private Toolkit(Properties settings) {
        this.settings = settings;
    }

    public static Toolkit getToolkit(Properties platformSettings) {
        return new Toolkit(platformSettings);
    }

    public IPlatformParams getPlatformParamsObject(SCESession session) {
        return settings::getProperty;
    }

    public static IApplicationConfiguration getConfig() {
        return () -> new ICertificateKeystoreConfig() {
            public URL getKeystoreLocationURL() {
                String location = System.getProperty("jaltatia.keystore");
                try {
                    return location.contains(":/") ? new URL(location) : new File(location).toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException("Bad keystore location " + location, e);
                }
            }

            public String getKeystorePassword() {
                return System.getProperty("jaltatia.keystore.password");
            }
        };
    }
}
