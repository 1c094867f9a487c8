/*
 * Loads a named ResourceBundle through getBundle and serves its strings. getBundle must run before
 * getString, and a lookup then throws MissingResourceException whether the bundle or only the key
 * is missing.
 */
package zalderex.transfer.client.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>The resource bundle that Conf reads; a bundle that cannot be found leaves every key
 * missing.</p>
 */
public class CustomResourceBundle {

  // logging
  private static final Log log = LogFactory.getLog(CustomResourceBundle.class);

  private boolean localeResources = true;

  private ResourceBundle bundle = null;

  /**
   * With localeResources false only the base bundle is read, whatever the default locale.
   */
  public CustomResourceBundle(boolean localeResources) {
    this.localeResources = localeResources;
  }

  public void getBundle(String name) {
    try {
      bundle = ResourceBundle.getBundle(name, localeResources ? Locale.getDefault() : Locale.ROOT);
    } catch (MissingResourceException e) {
      log.error(e);
    }
  }

  public String getString(String key) {
    if (bundle == null) {
      throw new MissingResourceException("No bundle", getClass().getName(), key);
    }
    return bundle.getString(key);
  }
}
