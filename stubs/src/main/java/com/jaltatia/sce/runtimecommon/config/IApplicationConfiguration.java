// Stand-in for the host runtime, which loads the plug-in and can't be had here.
package com.jaltatia.sce.runtimecommon.config;

/** The host's application configuration. */
public interface IApplicationConfiguration {

    ICertificateKeystoreConfig getCertificateConfig();
}
