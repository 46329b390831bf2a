// Stand-in for EMF Transaction's change event (not served); see README.
package org.eclipse.emf.transaction;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;

/**
 * The notifications of a transaction.
 */
public class ResourceSetChangeEvent {
	private final List<Notification> notifications;

	public ResourceSetChangeEvent(List<Notification> notifications) {
		this.notifications = notifications;
	}

	public List<Notification> getNotifications() {
		return notifications;
	}
}
