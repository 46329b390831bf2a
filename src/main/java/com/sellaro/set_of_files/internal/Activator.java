/*
 * Keeps the running bundle instance in a static field, set when the bundle starts and cleared when
 * it stops. Static helpers build statuses tagged with the bundle's symbolic name and pass them to
 * the workbench StatusManager. Logging needs the bundle to have started. Image lookup instead
 * returns null when it hasn't.
 */
package com.sellaro.set_of_files.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator.
 */
public class Activator extends AbstractUIPlugin implements IStartup {

    /**
     * Non-null only between start and stop, and shared by every static helper below.
     */
    private static Activator plugin;

    public Activator() {
        super();
    }

    // ------------------------------------------------------

    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
        // Assigned only after the superclass start succeeds, so getPlugin never exposes a
        // half-started bundle.
        plugin = this;
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        super.stop(context);
        plugin = null;
    }

    @Override
    public void earlyStartup() {
    }

    public static Activator getPlugin() {
        return plugin;
    }

    // logging

    public static Status newStatus(final int type, final String message, final Throwable ex) {
        // Reads plugin without a null check, so the bundle must be started before any logging
        // call.
        return new Status(type, plugin.getBundle().getSymbolicName(), message, ex);
    }

    /**
     * Log the message as an error.
     * @param object the object containing the message to be logged
     */
    public static void logAsError(Object object) {
        logAsError(object, StatusManager.LOG);
    }

    /**
     * A Throwable becomes the status exception with no message. Any other object supplies its
     * toString as the message, and null logs an empty message. The one-argument overload passes
     * StatusManager.LOG as modeFlags.
     */
    public static void logAsError(Object object, final int modeFlags) {
        if (object == null) {
            object = "";
        }
        StatusManager.getManager().handle(newStatus(IStatus.ERROR,
                object instanceof Throwable ? null : object.toString(), object instanceof Throwable ? (Throwable) object : null), modeFlags);
    }

    public static void logAsWarning(Object object) {
        if (object == null) {
            object = "";
        }
        StatusManager.getManager().handle(newStatus(IStatus.WARNING,
                object instanceof Throwable ? null : object.toString(), object instanceof Throwable ? (Throwable) object : null), StatusManager.LOG);
    }

    public static void logAsInfo(Object object) {
        if (object == null) {
            object = "";
        }
        StatusManager.getManager().handle(newStatus(IStatus.INFO,
                object instanceof Throwable ? null : object.toString(), object instanceof Throwable ? (Throwable) object : null), StatusManager.LOG);
    }

    // image descriptor

    public static ImageDescriptor getImageDescriptor(final String path) {
        // Yields null rather than failing when called before start or after stop.
        return plugin == null ? null : AbstractUIPlugin.imageDescriptorFromPlugin(plugin.getBundle().getSymbolicName(), path);
    }

}
