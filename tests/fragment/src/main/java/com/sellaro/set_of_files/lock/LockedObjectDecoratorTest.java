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
		EObject admin = (EObject) sensor.eGet(sensor.eClass().getEStructuralFeature("adminData"));
		LockedObjectDecorator decorator = new LockedObjectDecorator();
		assertNotNull(overlays(decorator, sensor).get(TOP_LEFT));
		// The model explorer's wrappers, down to the model object
		DynamicCategory category = () -> admin;
		assertEquals(Set.of(TOP_LEFT), overlays(decorator, new WrapperItemProvider(new ModelNode(null, category), sensor, null, 0, null)).keySet());
		assertTrue(overlays(decorator, dash).isEmpty());
		assertTrue(overlays(decorator, prj).isEmpty());
		// The dialogs' decorator follows its own manager
		LocalLockedObjectManager local = new LocalLockedObjectManager();
		local.lock(pkg, false, false);
		decorator = new LockedObjectDecorator(local);
		assertEquals(Set.of(TOP_LEFT), overlays(decorator, pkg).keySet());
		assertTrue(overlays(decorator, sensor).isEmpty());
		// Its images: the base one when unlocked, an overlay image when locked
		Image base = new Image(Display.getCurrent(), 16, 16);
		try {
			assertSame(base, decorator.getDecoratedImage(sensor, base));
			Image locked = decorator.getDecoratedImage(pkg, base);
			assertNotSame(base, locked);
			decorator.dispose();
		} finally {
			base.dispose();
		}
	}
}
