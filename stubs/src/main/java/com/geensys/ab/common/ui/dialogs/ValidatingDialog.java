// Stand-in for the Geensys validating dialog (not served); see README.
package com.geensys.ab.common.ui.dialogs;

import com.geensys.eclipse.dialogs.Field;
import com.geensys.eclipse.dialogs.IFactory;
import com.geensys.eclipse.dialogs.IField;
import com.geensys.swt.validators.IMessageProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog showing fields in a 4-column grid. On each property change of a field, that field is
 * refreshed and every field validated: the most severe failing message is shown (the first one
 * among equals), otherwise the default message; an error disables button 0. open() returns the
 * pressed button's index (closing the shell gives 1, as Cancel).
 */
public class ValidatingDialog extends TitleAreaDialog implements PropertyChangeListener {
	private static final IFactory FACTORY = (parent, text, style) -> {
		Label label = new Label(parent, style);
		label.setText(text);
		return label;
	};

	private String shellTitle;
	private String dialogTitle;
	private String message;
	private IField[] fields;
	private String[] buttonLabels;

	public ValidatingDialog(Shell parent, String shellTitle, String dialogTitle, String message, IField... fields) {
		super(parent);
		this.shellTitle = shellTitle;
		this.dialogTitle = dialogTitle;
		this.message = message;
		this.fields = fields;
		for (IField field : fields) {
			if (field instanceof Field) {
				((Field) field).addPropertyChangeListener(this);
			}
		}
	}

	/**
	 * Labels of the buttons (button i has id i), applied when the buttons are created.
	 */
	public void setButtonLabels(String[] buttonLabels) {
		this.buttonLabels = buttonLabels;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (shellTitle != null) {
			shell.setText(shellTitle);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite grid = new Composite(area, SWT.NONE);
		grid.setLayout(new GridLayout(4, false));
		grid.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (IField field : fields) {
			field.createWidgets(grid, FACTORY);
		}
		for (IField field : fields) {
			if (field instanceof Field) {
				((Field) field).refresh(false);
			}
		}
		setTitle(dialogTitle);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		String[] labels = buttonLabels != null ? buttonLabels : new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };
		for (int i = 0; i < labels.length; i++) {
			createButton(parent, i, labels[i], i == 0);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		setReturnCode(buttonId);
		close();
	}

	@Override
	public void create() {
		super.create();
		validateAlll();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		Button button = getButton(0);
		if (button != null && !button.isDisposed()) {
			// The field shows what changed (e.g. a lock status written by an action)
			if (evt.getSource() instanceof Field) {
				((Field) evt.getSource()).refresh(false);
			}
			validateAll(evt.getSource() instanceof IField ? (IField) evt.getSource() : null);
		}
	}

	protected void validateAll(IField activeField) {
		IMessageProvider shown = null;
		for (IField field : fields) {
			IMessageProvider m = field instanceof Field ? ((Field) field).validateValue() : null;
			if (m != null && (shown == null || m.getMessageType() > shown.getMessageType())) {
				shown = m;
			}
		}
		if (shown == null) {
			shown = getDefaultMessage();
		}
		setMessage(shown.getMessage(), shown.getMessageType());
		getButton(0).setEnabled(shown.getMessageType() != 3);
	}

	/**
	 * Validates every field (on opening).
	 */
	protected void validateAlll() {
		validateAll(null);
	}

	/**
	 * Message shown when every field is valid; by default the constructor's message.
	 */
	protected IMessageProvider getDefaultMessage() {
		return newMessageProvider(message);
	}

	protected IMessageProvider newMessageProvider(String msg) {
		return newMessageProvider(msg, 0);
	}

	protected IMessageProvider newMessageProvider(final String msg, final int type) {
		return new IMessageProvider() {
			@Override
			public String getMessage() {
				return msg;
			}

			@Override
			public int getMessageType() {
				return type;
			}
		};
	}
}
