/*
 * Callback that receives an InputStream of content to consume.
 */
package com.talrelio.archiveApp.screen;

import java.io.InputStream;

public interface ResourceReader {
    void read(InputStream content);
}
