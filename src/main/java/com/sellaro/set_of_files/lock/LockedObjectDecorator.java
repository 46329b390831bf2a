/*
 * Marks EObjects that its LockedObjectManager reports as locked with a lock overlay in the
 * top-left corner. decorate serves JFace lightweight decoration and unwraps item providers first.
 * getDecoratedImage builds full overlay images for callers that draw their own icons, caches them,
 * and dispose releases them.
 */
package com.sellaro.set_of_files.lock;

import com.sellaro.set_of_files.internal.Activator;
import com.geensys.commons.treeviewer.DelegateItemProvider;
import com.geensys.commons.treeviewer.dynamic.DynamicCategory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.WrapperItemProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.graphics.Image;

/**
 * This decorators decorates an EObject (or one of its model items) with a
 * "lock" icon.
 */
public class LockedObjectDecorator implements ILightweightLabelDecorator
{
  protected LockedObjectManager mgr;
  protected static ImageDescriptor lockedImg = Activator.getImageDescriptor("/icons/locked8.ico");
  /**
   * Created lazily and maps each base image to its decorated image. The images in it belong to
   * this decorator.
   */
  protected Map<Image, Image> lockedImage;
  
  /**
   * Uses the shared singleton manager; the other constructor accepts any manager, such as a local
   * working copy.
   */
  public LockedObjectDecorator()
  {
    this(LockedObjectManager.getInstance());
  }
  public LockedObjectDecorator(LockedObjectManager mgr)
  {
    this.mgr = mgr;
  }
  public LockedObjectManager getManager() { return mgr; }

  /**
   * No listeners are kept, so lock changes fire no relabel events.
   */
  @Override public void addListener(ILabelProviderListener listener) {}
  @Override public void removeListener(ILabelProviderListener listener) {}
  
  /**
   * Returns img unchanged when the object is not locked. Otherwise it returns one decorated image
   * per base image, created on first use.
   */
  public Image getDecoratedImage(EObject obj, Image img)
  {
    if(mgr.isLocked(obj))
    {
      // decorated images are cached per base image and released in dispose()
      if(lockedImage==null) lockedImage = new HashMap<Image, Image>();
      Image decorated = lockedImage.get(img);
      if(decorated==null)
        lockedImage.put(img, decorated = new DecorationOverlayIcon(img, lockedImg, IDecoration.TOP_LEFT).createImage());
      img = decorated;
    }
    return img;
  }

  @Override
  public void dispose()
  {
    if(lockedImage!=null)
    {
      for(Image img : lockedImage.values()) img.dispose();
    }
    // After disposal the cache is cleared, and a later call to getDecoratedImage starts a new one.
    lockedImage = null;
  }
  @Override public boolean isLabelProperty(Object element, String property) { return false; }
  public void decorate(Object element, IDecoration decoration)
  {
    // Unwraps the element in order: first a WrapperItemProvider value, then a
    // DelegateItemProvider's wrapped object, then any nested DynamicCategory. Anything that is not
    // an EObject afterwards is left undecorated.
    if(element instanceof WrapperItemProvider)
    {
      element = ((WrapperItemProvider)element).getValue();
    }
    if(element instanceof DelegateItemProvider)
    {
      element = ((DelegateItemProvider) element).getWrapped();
      while(element instanceof DynamicCategory) element = ((DynamicCategory)element).getWrapped();
    }
    if(!(element instanceof EObject)) return;
    if(mgr.isLocked((EObject)element))
    {
      decoration.addOverlay(lockedImg, IDecoration.TOP_LEFT);
    }
  }
}
