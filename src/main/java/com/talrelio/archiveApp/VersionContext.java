/*
 * Reads the build version from the manifest of the jar this class was loaded from and caches it in
 * a static field, so later calls return the cached string. The version joins three manifest
 * attributes; e.g. Build-Label "2.1", Build-number "37" and Build-cloudRecorderCommon "1.4" give
 * "2.1.37--1.4".
 */
package com.talrelio.archiveApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.Resource;

/**
 * helper static method to get application version
 */
public class VersionContext {
    private static String version = null;
    static Logger logger = Logger.getLogger(VersionContext.class);
    public static String getVersion() {
        try {

            if (version == null) {
                // This jar's own manifest: looked up by name, the JavaFX modules' manifests are found first.
                Resource resource = new UrlResource("jar:" + VersionContext.class.getProtectionDomain().getCodeSource().getLocation() + "!/META-INF/MANIFEST.MF");
                InputStream inputStream = resource.getInputStream();
                if (inputStream == null) {
                    return "unknown";
                }
                Manifest manifest;
                // try-with-resources on the existing variable closes the stream as soon as the
                // manifest is parsed.
                try (inputStream) {
                    manifest = new Manifest(inputStream);
                }
                Attributes attributes = manifest.getMainAttributes();
                version = attributes.getValue("Build-Label");
                String buildNumber = attributes.getValue("Build-number");
                version += "." + buildNumber;
                String versionCloudRecorderCommon = attributes.getValue("Build-cloudRecorderCommon");
                version += "--" + versionCloudRecorderCommon;
                logger.info("Artifact version label: " + version);
            }

            if (version == null) {
                logger.info("Cannot read version number from MANIFEST.MF");
                return "unknown";
            }
            return version;
        } catch (IOException e) {
            // Any read failure returns "unknown" without caching it, so the next call tries again.
            logger.error(e.getMessage(), e);
            return "unknown";
        }
    }
}
