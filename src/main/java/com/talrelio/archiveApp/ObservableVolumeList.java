/*
 * Backs a JavaFX TableView with one page of archive volumes fetched from the server. loadPage
 * replaces the contents with the fetched page, wrapping each volume in a VolumeInfoProperty that
 * formats dates with the pattern chosen in postConstruct; get and size read that same list.
 * Prototype scope gives each injection point its own list.
 */
package com.talrelio.archiveApp;

import com.talrelio.archiveApp.screen.VolumeInfoProperty;
import com.talrelio.xrecorder.beans.ArchiverVolumeInfo;
import com.sun.javafx.scene.control.ReadOnlyUnbackedObservableList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * List of volumes for JavaFx TableView
 */
@Component
@Scope("prototype")
public class ObservableVolumeList extends ReadOnlyUnbackedObservableList<VolumeInfoProperty> {
    private static final Logger logger = Logger.getLogger(ObservableVolumeList.class);

    @Autowired
    ArchiverClientContext archiverClientContext;

    @Autowired
    FxMessageSource messageSource;

    ArrayList<VolumeInfoProperty> arrayList = new ArrayList<VolumeInfoProperty>();
    SimpleDateFormat simpleDateFormat;

    @PostConstruct
    private void postConstruct() {
        String dateformat = messageSource.getText("ObservableVolumeList.date_format");
        // getText returns the key itself when it is unresolved, so a result that still contains
        // the key means no translation exists, and the fixed pattern is used instead.
        if (dateformat.contains("ObservableVolumeList.date_format")) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } else {
            simpleDateFormat = new SimpleDateFormat(dateformat);
        }

    }

    @Override
    synchronized public VolumeInfoProperty get(int i) {
        // An index at or past the end yields null instead of throwing.
        if (arrayList.size() > i) {
            return arrayList.get(i);
        }
        return null;
    }

    @Override
    public int size() {
        return arrayList.size();
    }

    /**
     * load page
     * @param page
     * @param pageSize
     */
    public void loadPage(int page, int pageSize) {
        try {
            // Cleared first, so a failed request leaves the list empty instead of showing the
            // previous page.
            arrayList.clear();
            ArchiverVolumeInfo[] volumes = archiverClientContext.netGetVolumesPage(
                    page, pageSize, false,
                    "archiverVolumeInfo.creationDate");
            for (ArchiverVolumeInfo volume: volumes) {
                arrayList.add(new VolumeInfoProperty(volume, simpleDateFormat));
            }
        } catch (ArchiverClientContext.ArchiverClientException e) {
            logger.error(e.getMessage());
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            logger.error(e.getMessage());
        }
    }
}
