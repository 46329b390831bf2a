/*
 * Checks the change decorator registered under its plugin.xml id. Elements whose content no longer
 * matches their stored checksum get a bottom-right overlay, also when wrapped in a ModelNode,
 * while elements with a matching checksum or with none get nothing. Changing SpeedSensor's lock
 * leaves it undecorated, whereas changing its category adds the overlay, so a lock change does not
 * count as a content change.
 */
package com.sellaro.set_of_files.utils;

import static com.sellaro.set_of_files.TestSupport.element;
import static com.sellaro.set_of_files.TestSupport.overlays;
import static org.eclipse.jface.viewers.IDecoration.BOTTOM_RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.junit.jupiter.api.Test;

import com.sellaro.set_of_files.TestSupport;
import com.sellaro.set_of_files.lock.LockedObjectManager;

import gautosar.ggenericstructure.ginfrastructure.GIdentifiable;
import stubs.host.ModelNode;

class IdentifiableChangeDecoratorTest {

	@Test
	void decoratesElementsChangedSinceSigned() throws Exception {
		IProject prj = TestSupport.sampleProject();
		// The sample's checksum of VehicleSpeed is wrong, SpeedSensor's is right, Dashboard has none
		GIdentifiable itf = element(prj, "/Demo/VehicleSpeed"), sensor = element(prj, "/Demo/SpeedSensor"), dash = element(prj, "/Demo/Dashboard");
		// As the host's tree gets it: by the id of plugin.xml
		ILightweightLabelDecorator decorator = TestSupport.decorator("com.sellaro.set_of_files.identifiableChangeDecorator", itf);
		assertNotNull(overlays(decorator, itf).get(BOTTOM_RIGHT));
		// The ModelNode wrapper resolves to VehicleSpeed and gets exactly that one overlay.
		assertEquals(Set.of(BOTTOM_RIGHT), overlays(decorator, new ModelNode(null, itf)).keySet());
		assertTrue(overlays(decorator, sensor).isEmpty());
		assertTrue(overlays(decorator, dash).isEmpty());
		// A lock change is no change; a content change is
		LockedObjectManager.getInstance().unlock(sensor, true, true);
		assertTrue(overlays(decorator, sensor).isEmpty());
		sensor.gSetCategory("SENSOR");
		assertEquals(Set.of(BOTTOM_RIGHT), overlays(decorator, sensor).keySet());
	}
}
