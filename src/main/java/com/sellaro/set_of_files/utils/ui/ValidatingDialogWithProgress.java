package com.sellaro.set_of_files.utils.ui;

import com.geensys.ab.common.ui.dialogs.ValidatingDialog;
import com.geensys.eclipse.dialogs.IField;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Validating dialog able to run long operations with a progress monitor shown in the dialog.
 */
public class ValidatingDialogWithProgress extends ValidatingDialog {

	public ValidatingDialogWithProgress(Shell parent, String shellTitle, String dialogTitle, String message, IField... fields) {
		super(parent, shellTitle, dialogTitle, message, fields);
	}

	/**
	 * Runs the operation in the dialog's progress area and returns when it is done.
	 *
	 * @param fork whether the operation runs in a separate thread
	 * @param runnable the operation
	 */
	public void run(boolean fork, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		throw new UnsupportedOperationException("TODO stand-in");
	}
}
