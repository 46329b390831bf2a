/*
 * Adds an overlay image to tree labels whose underlying element is a GIdentifiable that the
 * supplied IdentifiableSigner reports as changed. decorate first unwraps WrapperItemProvider,
 * DelegateItemProvider and nested DynamicCategory wrappers, then asks the signer; the listener and
 * dispose methods do nothing.
 */
package com.sellaro.set_of_files.utils;

import com.sellaro.set_of_files.internal.Activator;
import com.geensys.commons.treeviewer.DelegateItemProvider;
import com.geensys.commons.treeviewer.dynamic.DynamicCategory;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.emf.edit.provider.WrapperItemProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

public class IdentifiableChangeDecorator implements ILightweightLabelDecorator {
	protected IdentifiableSigner signer;
	/**
	 * Loaded once per decorator instance and reused for every decorated element.
	 */
	protected ImageDescriptor ovrImg = Activator
			.getImageDescriptor("/icons/changed.ico");

	public IdentifiableChangeDecorator(IdentifiableSigner signer) {
		this.signer = signer;
	}

	public IdentifiableChangeDecorator() throws NoSuchAlgorithmException {
		// MessageDigest.getInstance throws NoSuchAlgorithmException if MD5 is unavailable, and
		// this constructor passes it on.
		this(new IdentifiableSigner(MessageDigest.getInstance("MD5"), false));
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// No property change triggers a fresh decoration.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public void decorate(Object element, IDecoration decoration) {
		if (element instanceof WrapperItemProvider) {
			element = ((WrapperItemProvider) element).getValue();
		}
		if (element instanceof DelegateItemProvider) {
			element = ((DelegateItemProvider) element).getWrapped();
			// Category wrappers may nest, so unwrapping repeats until a non-category element
			// remains.
			while (element instanceof DynamicCategory) {
				element = ((DynamicCategory) element).getWrapped();
			}
		}
		if (!(element instanceof GIdentifiable)) {
			return;
		}
		if (signer.hasChanged((GIdentifiable) element)) {
			// Unchanged elements and non-identifiable elements get no overlay.
			decoration.addOverlay(ovrImg, IDecoration.BOTTOM_RIGHT);
		}
	}

}
