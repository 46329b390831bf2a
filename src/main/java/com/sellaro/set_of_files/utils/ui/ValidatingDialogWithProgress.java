package com.sellaro.set_of_files.utils.ui;

import com.geensys.ab.common.ui.dialogs.ValidatingDialog;
import com.geensys.eclipse.dialogs.IField;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Validating dialog able to run long operations with a progress monitor shown in the dialog.
 */
public class ValidatingDialogWithProgress extends ValidatingDialog {
	private ProgressMonitorPart progressPart;
	private int running;

	public ValidatingDialogWithProgress(Shell parent, String shellTitle, String dialogTitle, String message, IField... fields) {
		super(parent, shellTitle, dialogTitle, message, fields);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		progressPart = new ProgressMonitorPart(area, new GridLayout(), true);
		progressPart.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressPart.setVisible(false);
		return area;
	}

	/**
	 * Runs the operation in the dialog's progress area and returns when it is done. The other
	 * controls are disabled meanwhile; the progress area's stop button cancels the monitor.
	 *
	 * @param fork whether the operation runs in a separate thread (the UI stays responsive)
	 * @param runnable the operation
	 */
	public void run(boolean fork, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		Shell shell = getShell();
		if (shell == null || shell.isDisposed()) {
			ModalContext.run(runnable, fork, new NullProgressMonitor(), Display.getDefault());
			return;
		}
		List<Control> disabled = new ArrayList<Control>();
		List<Control> controls = new ArrayList<Control>(List.of(progressPart.getParent().getChildren()));
		controls.add(getButtonBar());
		for (Control c : controls) {
			if (c != progressPart && c.getEnabled()) {
				c.setEnabled(false);
				disabled.add(c);
			}
		}
		progressPart.setCanceled(false);
		progressPart.setVisible(true);
		running++;
		try {
			ModalContext.run(runnable, fork, progressPart, shell.getDisplay());
		} finally {
			running--;
			if (!progressPart.isDisposed()) {
				progressPart.done();
				progressPart.setVisible(running > 0);
			}
			for (Control c : disabled) {
				if (!c.isDisposed()) {
					c.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Closing the shell while an operation runs cancels it instead.
	 */
	@Override
	protected void handleShellCloseEvent() {
		if (running > 0) {
			progressPart.setCanceled(true);
		} else {
			super.handleShellCloseEvent();
		}
	}
}
