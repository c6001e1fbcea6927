/*
 * Converts one ArchiverVolumeInfo into a set of JavaFX properties holding display strings, so a
 * table or form can bind to them. All conversion happens once, in the constructor: dates go
 * through the caller's SimpleDateFormat, sizes through DiskSpaceSizeFormatter, and the volume
 * directory through ArchiverClientContext.makePath and then to an absolute path. Later changes to
 * the source bean are not picked up. The setters change only the displayed values and never touch
 * the bean.
 */
package com.talrelio.archiveApp.screen;

import com.talrelio.archiveApp.ArchiverClientContext;
import com.talrelio.xrecorder.beans.ArchiverVolumeInfo;
import com.talrelio.xrecorder.support.DiskSpaceSizeFormatter;

import java.io.File;
import java.text.SimpleDateFormat;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

public class VolumeInfoProperty {

	/**
	 * Kept as given, so callers can still reach the raw, unformatted values through
	 * getArchiverVolumeInfo.
	 */
	private ArchiverVolumeInfo archiverVolumeInfo;

	/**
	 * Every string property starts out null, and the constructor leaves it null when the matching
	 * source field is null, so a missing value stays null instead of becoming formatted text.
	 */
	private SimpleStringProperty volumeName = new SimpleStringProperty();

	private SimpleStringProperty firstCallDate = new SimpleStringProperty();

	private SimpleStringProperty lastCallDate = new SimpleStringProperty();

	private SimpleStringProperty volumeDirectory = new SimpleStringProperty();

	private SimpleStringProperty volumeNominalSize = new SimpleStringProperty();

	private SimpleStringProperty creationDate = new SimpleStringProperty();

	private SimpleStringProperty closeDate = new SimpleStringProperty();

	/**
	 * Starts false and is overwritten by the constructor with the bean's closed flag.
	 */
	private SimpleBooleanProperty closed = new SimpleBooleanProperty();

	private SimpleStringProperty currentVolumeSize = new SimpleStringProperty();

	private SimpleStringProperty lastError = new SimpleStringProperty();

	/**
	 * The formatter is used only inside this constructor and is not stored, so one instance can
	 * serve many rows and applies the same pattern to all four dates.
	 */
	public VolumeInfoProperty(ArchiverVolumeInfo archiverVolumeInfo,
			SimpleDateFormat simpleDateFormat) {
		this.archiverVolumeInfo = archiverVolumeInfo;
		// Each nullable source field is checked before formatting, because formatting a null date
		// would fail.
		if (archiverVolumeInfo.getVolumeName() != null)
			this.volumeName.set(archiverVolumeInfo.getVolumeName());

		if (archiverVolumeInfo.getFirstCallDate() != null)
			this.firstCallDate.set(simpleDateFormat.format(archiverVolumeInfo.getFirstCallDate()));

		if (archiverVolumeInfo.getLastCallDate() != null)
			this.lastCallDate.set(simpleDateFormat.format(archiverVolumeInfo.getLastCallDate()));

		// makePath resolves the stored directory first. File.getAbsolutePath then resolves any
		// relative result against the process working directory.
		if (archiverVolumeInfo.getVolumeDirectory() != null)
			this.volumeDirectory.set(new File(ArchiverClientContext.makePath(archiverVolumeInfo.getVolumeDirectory())).getAbsolutePath());
			
		// The nominal size, current size, closed flag and last error are set without a null check.
		// The last error is copied as the bean returns it, including null.
		this.volumeNominalSize.set(DiskSpaceSizeFormatter.formatSize(archiverVolumeInfo.getVolumeNominalSize()));

		if (archiverVolumeInfo.getCreationDate() != null)
			this.creationDate.set(simpleDateFormat.format(archiverVolumeInfo.getCreationDate()));

		if (archiverVolumeInfo.getCloseDate() != null)
			this.closeDate.set(simpleDateFormat.format(archiverVolumeInfo.getCloseDate()));

		this.closed.set(archiverVolumeInfo.isClosed());
		
		this.currentVolumeSize.set(DiskSpaceSizeFormatter.formatSize(archiverVolumeInfo.getCurrentVolumeSize()));

		this.lastError.set(archiverVolumeInfo.getLastError());

	}

	public String getFirstCallDate() {
		return firstCallDate.get();
	}

	public SimpleStringProperty firstCallDateProperty() {
		return firstCallDate;
	}

	/**
	 * Replaces only the displayed text. The wrapped ArchiverVolumeInfo keeps its original date.
	 */
	public void setFirstCallDate(String firstCallDate) {
		this.firstCallDate.set(firstCallDate);
	}

	public String getLastCallDate() {
		return lastCallDate.get();
	}

	public SimpleStringProperty lastCallDateProperty() {
		return lastCallDate;
	}

	public void setLastCallDate(String lastCallDate) {
		this.lastCallDate.set(lastCallDate);
	}

	public String getVolumeDirectory() {
		return volumeDirectory.get();
	}

	public SimpleStringProperty volumeDirectoryProperty() {
		return volumeDirectory;
	}

	public void setVolumeDirectory(String volumeDirectory) {
		this.volumeDirectory.set(volumeDirectory);
	}

	public String getVolumeNominalSize() {
		return volumeNominalSize.get();
	}

	public SimpleStringProperty volumeNominalSizeProperty() {
		return volumeNominalSize;
	}

	public void setVolumeNominalSize(String volumeNominalSize) {
		this.volumeNominalSize.set(volumeNominalSize);
	}

	public String getCreationDate() {
		return creationDate.get();
	}

	public SimpleStringProperty creationDateProperty() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate.set(creationDate);
	}

	public String getCloseDate() {
		return closeDate.get();
	}

	public SimpleStringProperty closeDateProperty() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate.set(closeDate);
	}

	public boolean isClosed() {
		return closed.get();
	}

	public SimpleBooleanProperty closedProperty() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed.set(closed);
	}

	/**
	 * Returns the same bean that was passed to the constructor, not a copy, so it holds the
	 * unformatted originals.
	 */
	public ArchiverVolumeInfo getArchiverVolumeInfo() {
		return archiverVolumeInfo;
	}

	public String getVolumeName() {
		return volumeName.get();
	}

	public SimpleStringProperty volumeNameProperty() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName.set(volumeName);
	}

	public String getCurrentVolumeSize() {
		return currentVolumeSize.get();
	}

	public SimpleStringProperty currentVolumeSizeProperty() {
		return currentVolumeSize;
	}

	public void setCurrentVolumeSize(String currentVolumeSize) {
		this.currentVolumeSize.set(currentVolumeSize);
	}

	public String getLastError() {
		return lastError.get();
	}

	public SimpleStringProperty lastErrorProperty() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError.set(lastError);
	}
}
