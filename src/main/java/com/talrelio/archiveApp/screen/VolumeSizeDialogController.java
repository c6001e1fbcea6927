/*
 * Runs the dialog that edits the archiver's volume size. The size is either a predefined entry
 * picked from a choice box or a custom amount typed as a number, with its unit chosen beside it.
 * initialize fills both sets of controls from the current ArchiverDeviceSettings held by
 * ArchiverClientContext. It then wires two listeners that keep the radio buttons, the enabled
 * state of the controls and the CUSTOM entry of the predefined box in step. onOK validates the
 * number, converts it to bytes and sends both the predefined choice and the custom size in one
 * call, closing the stage only if that call succeeds.
 */
package com.talrelio.archiveApp.screen;

import com.talrelio.archiveApp.ArchiverClientContext;
import com.talrelio.archiveApp.ArchiverClientContext.ArchiverClientException;
import com.talrelio.archiveApp.FxMessageSource;
import com.talrelio.xrecorder.beans.ArchiverDeviceSettings.VolumePredefinedSize;
import com.talrelio.xrecorder.support.DiskSpaceSizeFormatter;
import com.talrelio.xrecorder.support.DiskSpaceSizeFormatter.SpaceSize;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

import org.apache.log4j.Logger;
import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Controller for the volume size dialog: either a predefined size or a custom number with a unit,
 * sent to the archiver on OK. One for each dialog, so a closed dialog's fields and listeners stay
 * out of the next one.
 */
@Component
@Scope("prototype")
public class VolumeSizeDialogController extends BaseScreenController
		implements Initializable {

	@FXML
	public RadioButton preselectedRadioButton;

	@FXML
	public RadioButton customRadioButton;

	/**
	 * Holds VolumePredefinedSize values, including CUSTOM. onOK casts its value back to that type.
	 */
	@FXML
	public ChoiceBox preselectedChoiceBox;

	@FXML
	public TextField customTextField;

	/**
	 * Holds DiskSpaceSizeFormatter.UNIT values, which scale the typed number in onOK.
	 */
	@FXML
	public ChoiceBox customChoiceBox;
	@FXML
	public TitledPane rootElement;

	@Autowired
	ArchiverClientContext archiverClientContext;
	@Autowired
	ScreensController screensController;
	@Autowired
	FxMessageSource messageSource;
	@Autowired
	MainSceneController mainSceneController;

	private static final Logger logger = Logger
			.getLogger(VolumeSizeDialogController.class);

	/**
	 * Per-instance group that joins the two radio buttons so at most one is selected. The listener
	 * added in initialize reacts to changes in its selection.
	 */
	final ToggleGroup toggleGroup = new ToggleGroup();
	/**
	 * Holds the number validator for customTextField. onOK checks it before sending anything.
	 */
	final ValidationSupport validationSupport = new ValidationSupport();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		messageSource.i18NRecursiveTitledPane(rootElement);

		// The toggles are grouped and selected before the listeners at the end of this method are
		// added, so this setup does not trigger them.
		customRadioButton.setToggleGroup(toggleGroup);
		preselectedRadioButton.setToggleGroup(toggleGroup);
		// CUSTOM as the stored predefined size means the custom fields are active and the predefined
		// box is not; any other value starts with the custom fields disabled.
		if (archiverClientContext.getArchiverDeviceSettings()
				.getVolumePredefinedSize() == VolumePredefinedSize.CUSTOM) {
			toggleGroup.selectToggle(customRadioButton);
			customChoiceBox.setDisable(false);
			customTextField.setDisable(false);
			preselectedChoiceBox.setDisable(true);
		} else {
			toggleGroup.selectToggle(preselectedRadioButton);
			customChoiceBox.setDisable(true);
			customTextField.setDisable(true);
		}

		preselectedChoiceBox.setItems(
				FXCollections.observableArrayList(VolumePredefinedSize.values())
		);

		// Shows the stored choice, which may be CUSTOM.
		preselectedChoiceBox.getSelectionModel()
				.select(
						archiverClientContext.getArchiverDeviceSettings()
								.getVolumePredefinedSize()
				);

		customChoiceBox
				.setItems(FXCollections.observableArrayList(DiskSpaceSizeFormatter.UNIT.values()));

		// The custom fields always show the stored custom size, split into a unit and a formatted
		// number, even while disabled. onOK parses this text whichever mode is active.
		SpaceSize spaceSize = DiskSpaceSizeFormatter.size(
				archiverClientContext.getArchiverDeviceSettings()
						.getVolumeCustomSize()
		);
		customChoiceBox.getSelectionModel().select(spaceSize.unit);
		customTextField.setText(spaceSize.formattedSize);

		// Reports an error when the condition is true, meaning the value is null or does not match
		// the pattern. For example, "1,5" passes, while "1.5 GB" fails because the unit comes from
		// the choice box.
		Validator<String> validator = new Validator<String>() {
			@Override
			public ValidationResult apply(Control control, String value) {
				// floating-point syntax of Float.valueOf, also allowing ',' as decimal separator
				boolean condition = value != null ?
						!value.matches("[\\x00-\\x20]*[+-]?(((((\\p{Digit}+)(\\.|,)?((\\p{Digit}+)?)([eE][+-]?(\\p{Digit}+))?)|((\\.|,)((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|(((0[xX](\\p{XDigit}+)(\\.|,)?)|(0[xX](\\p{XDigit}+)?(\\.|,)(\\p{XDigit}+)))[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*") :
						value == null;
				System.out.println(condition);
				return ValidationResult.fromMessageIf(control, "not a number", Severity.ERROR, condition);
			}
		};
		// The true argument marks the field as required.
		validationSupport.registerValidator(customTextField, true, validator);


		toggleGroup.selectedToggleProperty()
				.addListener(new ChangeListener<Toggle>() {

					@Override
					public void changed(
							ObservableValue<? extends Toggle> ov, Toggle old_toggle,
							Toggle new_toggle
					) {
						// When the group is cleared, the controls are left as they are.
						if (toggleGroup.getSelectedToggle() != null) {
							if (toggleGroup.getSelectedToggle() == preselectedRadioButton) {
								customChoiceBox.setDisable(true);
								customTextField.setDisable(true);
								// Reverting the custom fields to the stored size discards any
								// unsent edit, so onOK sends the stored custom size again.
								SpaceSize spaceSize = DiskSpaceSizeFormatter.size(
										archiverClientContext.getArchiverDeviceSettings()
												.getVolumeCustomSize()
								);
								customChoiceBox.getSelectionModel().select(spaceSize.unit);
								customTextField.setText(spaceSize.formattedSize);

								preselectedChoiceBox.setDisable(false);

								// DVD replaces CUSTOM here because selecting CUSTOM would fire the
								// box listener and switch straight back to the custom radio
								// button.
								if (
										archiverClientContext.getArchiverDeviceSettings()
												.getVolumePredefinedSize() == VolumePredefinedSize.CUSTOM
								) {
									preselectedChoiceBox.getSelectionModel().select(VolumePredefinedSize.DVD);
								} else {
									preselectedChoiceBox.getSelectionModel()
											.select(
													archiverClientContext
															.getArchiverDeviceSettings()
															.getVolumePredefinedSize()
											);
								}
							} else if (toggleGroup.getSelectedToggle() == customRadioButton) {
								customChoiceBox.setDisable(false);
								customTextField.setDisable(false);
								preselectedChoiceBox.setDisable(true);
								// Keeps the box at CUSTOM so onOK sends CUSTOM together with the
								// typed size. The box listener then reselects the custom toggle,
								// which is already selected, so nothing loops.
								preselectedChoiceBox.getSelectionModel().select(VolumePredefinedSize.CUSTOM);

							}
						}
					}
				});
		preselectedChoiceBox.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<VolumePredefinedSize>() {
					@Override
					public void changed(
							ObservableValue<? extends VolumePredefinedSize> observable,
							VolumePredefinedSize oldValue, VolumePredefinedSize newValue
					) {
						// Picking CUSTOM in the box moves the radio selection. Through the toggle
						// listener, that disables the box and enables the custom fields.
						if (newValue == VolumePredefinedSize.CUSTOM) {
							toggleGroup.selectToggle(customRadioButton);
						}
					}
				});

	}

	public void onOK(ActionEvent actionEvent) {
		// Invalid text keeps the dialog open, and the validation result is only logged.
		if (validationSupport.isInvalid()) {
			logger.info(validationSupport.getValidationResult().toString());
			return;
		}

		// Commas become dots because Float.valueOf accepts only '.'. For example, "2,5" parses to
		// 2.5, which getBytes then scales by the chosen unit.
		final float customF = Float.valueOf(customTextField.getText().replace(",", "."));
		final long custom_size = DiskSpaceSizeFormatter.getBytes(customF, (DiskSpaceSizeFormatter.UNIT) customChoiceBox.getValue());
		final VolumePredefinedSize volumePredefinedSize = (VolumePredefinedSize) preselectedChoiceBox.getValue();
		// The stage closes only after the call returns normally. On ArchiverClientException it
		// stays open, and the error notification is queued to run on the FX application thread.
		try {
			archiverClientContext.netPutStorageSizeChange(
					volumePredefinedSize, custom_size
			);
			getStage().close();
		} catch (ArchiverClientException e) {
			Platform.runLater(
					() -> screensController.notifyInfo(
							messageSource.getText("notify.error"),
							mainSceneController.getErrorMessage(e.getMessage())
					)
			);
		}
	}

	/**
	 * Hides the window without sending anything, so the stored settings are unchanged.
	 */
	public void onCancel(ActionEvent actionEvent) {
		((Node) actionEvent.getSource()).getScene().getWindow().hide();
	}
}
