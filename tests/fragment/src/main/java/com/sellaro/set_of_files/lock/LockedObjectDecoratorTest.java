/*
 * Checks the lock decorator registered under its plugin.xml id. It puts a top-left overlay on
 * elements the sample locks, also when they arrive wrapped the way the model explorer wraps them,
 * and nothing on unlocked elements or on projects. A LockedObjectDecorator built on a
 * LocalLockedObjectManager reflects only that manager's locks, and its getDecoratedImage returns
 * either the base image itself or a different one.
 */
package com.sellaro.set_of_files.lock;

import static com.sellaro.set_of_files.TestSupport.element;
import static com.sellaro.set_of_files.TestSupport.overlays;
import static org.eclipse.jface.viewers.IDecoration.TOP_LEFT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.WrapperItemProvider;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.geensys.commons.treeviewer.dynamic.DynamicCategory;
import com.sellaro.set_of_files.TestSupport;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;
import stubs.host.ModelNode;

class LockedObjectDecoratorTest {

	@Test
	void decoratesLockedElements() throws Exception {
		IProject prj = TestSupport.sampleProject();
		// SpeedSensor is LOCKED_WITH_CHILDREN in the sample
		GIdentifiable sensor = element(prj, "/Demo/SpeedSensor"), dash = element(prj, "/Demo/Dashboard"),
				pkg = element(prj, "/DataTypes");
		// adminData is reached by feature name; as a non-identifiable child of SpeedSensor it is
		// locked only through its owner's lock with children.
		EObject admin = (EObject) sensor.eGet(sensor.eClass().getEStructuralFeature("adminData"));
		// As the host's tree gets it: by the id of plugin.xml
		ILightweightLabelDecorator decorator = TestSupport.decorator("com.sellaro.set_of_files.lockedObjectDecorator", sensor);
		assertNotNull(overlays(decorator, sensor).get(TOP_LEFT));
		// The model explorer's wrappers, down to the model object
		DynamicCategory category = () -> admin;
		assertEquals(Set.of(TOP_LEFT), overlays(decorator, new WrapperItemProvider(new ModelNode(null, category), sensor, null, 0, null)).keySet());
		assertTrue(overlays(decorator, dash).isEmpty());
		assertTrue(overlays(decorator, prj).isEmpty());
		// The dialogs' decorator follows its own manager
		LocalLockedObjectManager local = new LocalLockedObjectManager();
		local.lock(pkg, false, false);
		// The local manager starts empty, so SpeedSensor's lock from the sample model does not
		// reach this decorator.
		LockedObjectDecorator localDecorator = new LockedObjectDecorator(local);
		assertEquals(Set.of(TOP_LEFT), overlays(localDecorator, pkg).keySet());
		assertTrue(overlays(localDecorator, sensor).isEmpty());
		// Its images: the base one when unlocked, an overlay image when locked
		Image base = new Image(Display.getCurrent(), 16, 16);
		try {
			assertSame(base, localDecorator.getDecoratedImage(sensor, base));
			Image locked = localDecorator.getDecoratedImage(pkg, base);
			assertNotSame(base, locked);
			// The decorator is disposed inside the try, before the base image, so the finally only
			// frees the image this test created.
			localDecorator.dispose();
		} finally {
			base.dispose();
		}
	}
}
