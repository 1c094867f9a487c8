/*
 * Loads and holds the client configuration (a parameter Properties set, a localized resource
 * bundle, saved user preferences and Swing UI defaults) and turns it into a configured
 * TransferController. Callers fill the live Properties returned by getProperties, then call
 * getTransferController. That method applies SOCKS proxy system properties, reloads resources and
 * preferences, picks an implementation class, and decodes wrapped values (PBE braces first, then
 * Base64 brackets). It then passes each setting to the controller, calls init and may start
 * monitor threads. The public static fields are mutable and shared by every instance;
 * loadResources can overwrite REDIRECTPARAMNAME.
 */
package zalderex.transfer.client.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.FolderMonitor;
import zalderex.transfer.client.core.Monitor;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferFactory;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Core configuration.</p>
 */
public class Conf {

  // logging
  private static final Log log = LogFactory.getLog(Conf.class);

  public static final String PRODUCT = "ZaldeRex";

  public static final String VERSION = "2.4";

  public static final String BUILD = "FINAL.001";

  public static final String HOMEPAGE = "http://www.product-home.example";

  public static String CR = "\n";

  /**
   * While true, getTransferController never starts a FolderMonitor, even when the dirmonitor
   * parameter is set.
   */
  public static boolean SAFE = true;

  /**
   * A value wrapped in these markers is Base64-decoded by decodeBase64; doubled markers on both
   * ends are stripped as a pair.
   */
  public static String BASE64BEGIN = "[";

  public static String BASE64END = "]";

  /**
   * A value wrapped in these markers is deciphered as a hex string by decodePBE before any Base64
   * step.
   */
  public static String PBEBEGIN = "{";

  public static String PBEEND = "}";

  /**
   * Default implementation class name, used by getTransferController when no mode is given or the
   * mode is http or https.
   */
  public static String HTTPUPLOADMODE = "zalderex.transfer.client.http.HTTPUploadTransfer";

  public static String FTPUPLOADMODE = "zalderex.transfer.client.ftp.FTPUploadTransfer";

  /**
   * Class name substituted by getTransferController when the preprocessingfilter parameter is the
   * word archiver.
   */
  public static String ARCHIVER = "zalderex.transfer.client.core.ArchiveFilter";

  /**
   * System property names set or removed by getTransferController from the socksproxyport and
   * socksproxyhost parameters.
   */
  public static String SOCKSPROXYPORT = "socksProxyPort";

  public static String SOCKSPROXYHOST = "socksProxyHost";

  /**
   * Optional subfolder under java.io.tmpdir for the preferences file; when empty, the file sits
   * directly in the temp folder.
   */
  public static String PREFERENCESFOLDER = "";

  public static String PREFERENCESFILE = "zalderex.ini";

  /**
   * Parameter key whose value is a comma-separated list of template filter ids; each id is
   * combined with the suffix filter to find its implementation.
   */
  public static String TEMPLATEFILTER = "additionalfilterid";

  /**
   * Names of configuration parameters. They include the keys read through getProperty in this
   * class, such as url, source, target, mode, monitor and the numbered param and value pairs.
   */
  public static String[] PARAMS = new String[]{"base64", "hidebar",
    "hideprogress", "hideinfo", "resetprogressbar", "startdir", "startfilename",
    "authentication", "url", "tmpfolder", "whitelist", "maxsize", "minsize",
    "maxfiles", "regfile", "locale", "resources", "preemptiveauth",
    "hiddenfile", "ziponfly", "username", "password", "source", "target", "ext",
    "template", "zipmaxsize", "dirmonitor", "blacklist", "zipignorelist", "zipfolder",
    "threaded", "freezeui", "monitor", "inputstream", "retry", "retrydelay",
    "preprocessingfilter", "preprocessingfilterproperties", "preprocessingfilterparam1",
    "preprocessingfiltervalue1", "preprocessingfilterparam2", "preprocessingfiltervalue2",
    "preprocessingfilterparam3", "preprocessingfiltervalue3", "preprocessingfilterparam4",
    "preprocessingfiltervalue4", "preprocessingfilterparam5", "preprocessingfiltervalue5",
    "preprocessingfilterparam6", "preprocessingfiltervalue6", "preprocessingfilterparam7",
    "preprocessingfiltervalue7", "preprocessingfilterparam8", "preprocessingfiltervalue8",
    "preprocessingfilterparam9", "preprocessingfiltervalue9", "preprocessingfilterparam10",
    "preprocessingfiltervalue10", "preprocessingfilterparam11", "preprocessingfiltervalue11",
    "preprocessingfilterparam12", "preprocessingfiltervalue12", "preprocessingfilterparam13",
    "preprocessingfiltervalue13", "preprocessingfilterparam14", "preprocessingfiltervalue14",
    "preprocessingfilterparam15", "preprocessingfiltervalue15", "preprocessingfilterparam16",
    "preprocessingfiltervalue16", "filter", "filterproperties", "filterparam1", "filtervalue1",
    "filterparam2", "filtervalue2", "filterparam3", "filtervalue3", "filterparam4", "filtervalue4",
    "filterparam5", "filtervalue5", "filterparam6", "filtervalue6", "filterparam7",
    "filtervalue7", "filterparam8", "filtervalue8", "filterparam9", "filtervalue9",
    "filterparam10", "filtervalue10", "filterparam11", "filtervalue11", "filterparam12",
    "filtervalue12", "filterparam13", "filtervalue13", "filterparam14", "filtervalue14",
    "filterparam15", "filtervalue15", "filterparam16", "filtervalue16", TEMPLATEFILTER,
    "filterchain", "preferences", "mjv", "mjvforward", "mjvforwardtarget", "mjvmac",
    "mjvforwardmac", "mjvforwardtargetmac", "menu.color.foreground", "menu.color.background",
    "browse", "overwrite", "resume", "checksum", "localeresources",
    "transferui", "transferuiresources", "transferuiproperties",
    "transferuiparam1", "transferuivalue1", "transferuiparam2",
    "transferuivalue2", "transferuiparam3", "transferuivalue3",
    "transferuiparam4", "transferuivalue4", "transferuiparam5",
    "transferuivalue5", "transferuiparam6", "transferuivalue6",
    "transferuiparam7", "transferuivalue7", "transferuiparam8",
    "transferuivalue8", "transferuiparam9", "transferuivalue9", "transferuiparam10",
    "transferuivalue10", "transferuiparam11", "transferuivalue11", "transferuiparam12",
    "transferuivalue12", "transferuiparam13", "transferuivalue13", "transferuiparam14",
    "transferuivalue14", "transferuiparam15", "transferuivalue15", "transferuiparam16",
    "transferuivalue16", "uihelper", "uihelperresources", "uihelperparam1", "uihelpervalue1",
    "uihelperparam2", "uihelpervalue2", "progress.bar.color.background",
    "progress.bar.color.foreground", "width", "height", "progress.button.cancel.color.background",
    "progress.button.cancel.color.foreground", "taskoutput.color.foreground",
    "taskoutput.color.background", "socksproxyport", "socksproxyhost", "concurrency",
    "auto", "sm", "encoder", "buffersize", "cancelonstop", "paramfile", "encoding",
    "chunksize", "chunkmode", "post", "postparameters", "policy", "hidden",
    "status", "statusparameters", "mode", "splitinfo", "folderdepth", "timeout",
    "forward", "forwardtarget", "forwardparameters", "param1", "value1",
    "param2", "value2", "param3", "value3", "param4", "value4", "param5", "value5",
    "param6", "value6", "param7", "value7", "param8", "value8", "param9", "value9",
    "param10", "value10", "param11", "value11", "param12", "value12",
    "param13", "value13", "param14", "value14", "param15", "value15", "param16", "value16"};

  /**
   * The filter-related key names that also appear in PARAMS without an id prefix.
   */
  public static String[] TEMPLATEFILTERPARAMS = new String[] {"filter", "filterproperties",
    "filterparam1", "filtervalue1", "filterparam2", "filtervalue2",
    "filterparam3", "filtervalue3", "filterparam4", "filtervalue4",
    "filterparam5", "filtervalue5", "filterparam6", "filtervalue6",
    "filterparam7", "filtervalue7", "filterparam8", "filtervalue8",
    "filterparam9", "filtervalue9", "filterparam10", "filtervalue10",
    "filterparam11", "filtervalue11", "filterparam12", "filtervalue12",
    "filterparam13", "filtervalue13", "filterparam14", "filtervalue14",
    "filterparam15", "filtervalue15", "filterparam16", "filtervalue16"};

  /**
   * Resource bundle key redirect.paramname can replace this value when loadResources runs; the
   * change is global because the field is static.
   */
  public static String REDIRECTPARAMNAME = "filename";

  public static String SIZEPARAMNAME = "filesize";

  public static String DATEPARAMNAME = "filedate";

  public static String STATUSPARAMNAME = "status";

  /**
   * Parameter set read by getProperty; created empty in the constructor and filled by callers
   * through the object returned by getProperties.
   */
  private Properties props = null;

  /**
   * User preferences loaded from and saved to the file given by getPreferencesFile;
   * loadPreferences keeps them only if they carry a version key.
   */
  private Properties preferences = null;

  /**
   * Stays null until loadResources runs, in which case getResource returns null for every key.
   */
  private CustomResourceBundle bundle = null;

  /**
   * Font built from the font.face and font.size resources; null when no face is configured or
   * loading fails.
   */
  private Font font = null;

  private Base64 base64 = null;

  private URL codebase = null;

  private URL documentbase = null;

  /**
   * Maps each Container to the enabled state captured by freezeUI, so a later restore can put back
   * the original value.
   */
  private HashMap uistatus = null;

  /**
   * Thread-driven monitors started by getTransferController when their frequency parameters are
   * positive; they stay null otherwise.
   */
  private Monitor monitor = null;

  private FolderMonitor dirMonitor = null;

  /**
   * Map exposed through getShared; nothing in this class reads or writes its entries.
   */
  private HashMap shared = null;

  /**
   * Resources are loaded before props exists, so during construction getProperty returns null and
   * the localeresources switch cannot take effect; the bundle is built in locale mode.
   */
  public Conf(String resources) {
    if (resources != null) {
      loadResources(resources);
    }
    props = new Properties();
    preferences = new Properties();
    uistatus = new HashMap();
    base64 = new Base64();
    shared = new HashMap();
  }

  /**
   * Returns null for a null key or when props is missing, and otherwise the raw, undecoded
   * parameter value.
   */
  public String getProperty(String key) {
    if (props != null && key != null) {
      return props.getProperty(key);
    } else {
      return null;
    }
  }

  /**
   * Returns the live Properties object, so callers that add entries change what getProperty and
   * getTransferController see.
   */
  public Properties getProperties() {
    return props;
  }

  public Properties getPreferences() {
    return preferences;
  }

  public HashMap getShared() {
    return shared;
  }

  /**
   * Reads the preferences file into one byte array and loads it into the preferences Properties.
   * Errors are only logged, leaving preferences unchanged or partly loaded.
   */
  public void loadPreferences() {
    File preferencesFile = getPreferencesFile();
    if (preferencesFile != null && preferencesFile.exists()) {
      FileInputStream fis = null;
      try {
        // The buffer is sized from the file length, so the int cast limits this to files under 2
        // GB.
        byte[] b = new byte[(int) preferencesFile.length()];
        fis = new FileInputStream(preferencesFile);
        fis.read(b);
        // The value pbe means the file holds ciphered bytes that must be deciphered with the same
        // PBE setup savePreferences used.
        if (getProperty("preferences").equalsIgnoreCase("pbe")) {
          PBE pbe = new PBE(this);
          b = pbe.decipher(null, b, 0, b.length);
        }
        preferences.load(new ByteArrayInputStream(b));
        // Files without a version key are discarded, so only data written by savePreferences,
        // which always stores that key, is kept.
        if (preferences.getProperty("version") == null) {
          preferences.clear();
        }
      } catch (Exception e) {
        log.error(e);
      } finally {
        try {
          if (fis != null) {
            fis.close();
          }
        } catch (IOException e) {
          log.error(e);
        }
      }
    }
  }

  /**
   * Writes the preferences only when the preferences parameter is set; pbe enciphers the bytes,
   * and any other value writes plain Properties text.
   */
  public void savePreferences() {
    File preferencesFile = getPreferencesFile();
    if (preferencesFile != null && getProperty("preferences") != null) {
      FileOutputStream fos = null;
      try {
        // Stamping the version here is what lets loadPreferences accept the file later.
        preferences.setProperty("version", VERSION);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        preferences.store(baos, null);
        byte[] b = baos.toByteArray();
        if (getProperty("preferences").equalsIgnoreCase("pbe")) {
          PBE pbe = new PBE(this);
          b = pbe.cipher(null, b, 0, b.length);
        }
        fos = new FileOutputStream(preferencesFile);
        fos.write(b);
      } catch (Exception e) {
        log.error(e);
      } finally {
        try {
          if (fos != null) {
            fos.close();
          }
        } catch (IOException e) {
          log.error(e);
        }
      }
    }
  }

  /**
   * Builds the path of the preferences file under the JVM temp folder. Returns null when
   * java.io.tmpdir is missing or empty, which makes load and save do nothing.
   */
  private File getPreferencesFile() {
    File preferencesFile = null;
    String tmpFolder = System.getProperty("java.io.tmpdir");
    if (tmpFolder != null && tmpFolder.length() > 0) {
      // Backslashes are normalised and a trailing slash added, e.g. "C:\Temp" yields
      // "C:/Temp/zalderex.ini".
      tmpFolder = tmpFolder.replace('\\', '/');
      if (!tmpFolder.endsWith("/")) {
        tmpFolder = tmpFolder + "/";
      }
      // With PREFERENCESFOLDER set to, say, cfg, the file becomes tmp/cfg/ plus PREFERENCESFILE,
      // and the folder is created if absent.
      if (PREFERENCESFOLDER != null && PREFERENCESFOLDER.length() > 0) {
        tmpFolder = tmpFolder + PREFERENCESFOLDER;
        if (!tmpFolder.endsWith("/")) {
          tmpFolder = tmpFolder + "/";
        }
        File tmpFolderFile = new File(tmpFolder);
        if (!tmpFolderFile.exists()) {
          tmpFolderFile.mkdirs();
        }
      }
      preferencesFile = new File(tmpFolder + PREFERENCESFILE);
    }
    return preferencesFile;
  }

  /**
   * Parses a hex RGB string, so "FF0000" gives red with value 0xFF0000. A null or non-hex string
   * yields null.
   */
  public Color getColor(String color) {
    Color c = null;
    if (color != null) {
      try {
        c = new Color(Integer.parseInt(color, 16));
      } catch (NumberFormatException e) {
      }
    }
    return c;
  }

  /**
   * Loads a TrueType font from the class path through the class loader, so the name carries no
   * leading slash. A size of zero or below, including the -1 from getLong for a missing size,
   * becomes 12 points.
   */
  public Font loadFont(String fontFile, int fontSize) {
    Font font = null;
    if (fontFile != null) {
      InputStream fontStream = getClass().getClassLoader().getResourceAsStream(fontFile);
      if (fontSize <= 0) {
        fontSize = 12;
      }
      try {
        font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
        font = font.deriveFont((float) fontSize);
      } catch (FontFormatException e) {
        log.debug("Cannot load font", e);
      } catch (IOException e) {
        log.debug("Cannot load font", e);
      } finally {
        try {
          if (fontStream != null) {
            fontStream.close();
          }
        } catch (IOException e) {
          log.error(e);
        }
      }
    }
    return font;
  }

  /**
   * Replaces every FontUIResource in the Swing defaults with the given font. All standard
   * components then share one face and size, and components created afterwards pick it up.
   */
  public void loadFontUIResource(Font font) {
    if (font != null) {
      FontUIResource f = new FontUIResource(font);
      for (Enumeration e = UIManager.getDefaults().keys(); e.hasMoreElements();) {
        Object key = e.nextElement();
        Object value = UIManager.get(key);
        if (value != null && value instanceof FontUIResource) {
          UIManager.put(key, f);
        }
      }
    }
  }

  /**
   * Applies look-and-feel and color or label overrides from the resource bundle to UIManager; each
   * key is applied only when present in the bundle.
   */
  public void loadUIResources() {
    String lookAndFeel = getResource("lookandfeel");
    if (lookAndFeel != null) {
      try {
        // The word auto selects the platform look and feel; any other value is treated as a
        // look-and-feel class name, and failures are only logged.
        if (lookAndFeel.equalsIgnoreCase("auto")) {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } else {
          UIManager.setLookAndFeel(lookAndFeel);
        }
      } catch (Exception e) {
        log.error(e);
      }
    }
    String pbSB = getResource("progress.bar.color.selection.background");
    if (pbSB != null) {
      UIManager.put("ProgressBar.selectionBackground", getColor(pbSB));
    }

    String pbSF = getResource("progress.bar.color.selection.foreground");
    if (pbSF != null) {
      UIManager.put("ProgressBar.selectionForeground", getColor(pbSF));
    }

    // The cancel-button key takes precedence; the select-button key is used only when the first is
    // missing.
    String pbCDT = getResource("progress.button.cancel.disabled.color");
    if (pbCDT == null) {
      pbCDT = getResource("progress.button.select.disabled.color");
    }
    if (pbCDT != null) {
      UIManager.put("Button.disabledText", getColor(pbCDT));
    }

    String menuSB = getResource("menu.color.selection.background");
    if (menuSB != null) {
      UIManager.put("Menu.selectionBackground", getColor(menuSB));
      UIManager.put("MenuItem.selectionBackground", getColor(menuSB));
    }

    String fileChooserOpen = getResource("filechooser.dialog.open.button");
    if (fileChooserOpen != null) {
      UIManager.put("FileChooser.openButtonText", fileChooserOpen);
    }
    String fileChooserOpenToolTip = getResource("filechooser.dialog.open.button.tooltip");
    if (fileChooserOpenToolTip != null) {
      UIManager.put("FileChooser.openButtonToolTipText", fileChooserOpenToolTip);
    }
    String fileChooserCancel = getResource("filechooser.dialog.cancel.button");
    if (fileChooserCancel != null) {
      UIManager.put("FileChooser.cancelButtonText", fileChooserCancel);
    }
    String fileChooserCancelToolTip = getResource("filechooser.dialog.cancel.button.tooltip");
    if (fileChooserCancelToolTip != null) {
      UIManager.put("FileChooser.cancelButtonToolTipText", fileChooserCancelToolTip);
    }
  }

  /**
   * Parses a decimal long, returning -1 for null, non-numeric or overflowing input; callers pass
   * that -1 on unchanged as a size or count.
   */
  public long getLong(String value) {
    long l = -1;
    if (value != null) {
      try {
        l = Long.parseLong(value);
      } catch (NumberFormatException e) {
      }
    }
    return l;
  }

  /**
   * Maps right and center, ignoring case, to SwingConstants values; null or any other text gives
   * LEFT.
   */
  public int getAlignment(String a) {
    int align = SwingConstants.LEFT;
    if (a != null) {
      if (a.equalsIgnoreCase("right")) {
        align = SwingConstants.RIGHT;
      } else if (a.equalsIgnoreCase("center")) {
        align = SwingConstants.CENTER;
      } else {
        align = SwingConstants.LEFT;
      }
    }
    return align;
  }

  /**
   * Builds a localized error text from a ClientException by matching its message exactly against
   * known strings. Each match chooses a bundle template and a {0} argument, either the exception's
   * extra message or a size limit parameter. Unknown messages use the generic failure template
   * with the message itself as argument.
   */
  public String getErrorMessage(ClientException e) {
    String message = null;
    if (e != null) {
      Object[] args = new Object[1];
      String m = getResource("taskoutput.upload.failed");
      // The matched strings must equal the text the exception carries, spelling included, or the
      // generic template is used.
      if (e.getMessage().equals(
        "server error")) {
        m = getResource("taskoutput.upload.failed.server.error");
        args[0] = e.getExtMessage();
      } else if (e.getMessage().equals(
        "max size exceeded")) {
        m = getResource("taskoutput.upload.failed.maxsize.error");
        args[0] = getProperty("maxsize");
      } else if (e.getMessage().equals(
        "compressed max size exceeded")) {
        m = getResource("taskoutput.upload.failed.maxsize.error");
        args[0] = getProperty("zipmaxsize");
      } else if (e.getMessage().equals(
        "min size no reached")) {
        m = getResource("taskoutput.upload.failed.minsize.error");
        args[0] = getProperty("minsize");
      } else if (e.getMessage().equals(
        "extension not allowed")) {
        m = getResource("taskoutput.upload.failed.whitelist.error");
        args[0] = e.getExtMessage();
      } else if (e.getMessage().equals(
        "hidden file not allowed")) {
        m = getResource("taskoutput.upload.failed.hidden.error");
        args[0] = e.getExtMessage();
      } else if (e.getMessage().equals(
        "directories not allowed")) {
        m = getResource("taskoutput.upload.failed.filesonly.error");
        args[0] = e.getExtMessage();
      } else if (e.getMessage().equals(
        "max files exceeded")) {
        m = getResource("taskoutput.upload.failed.maxfiles.error");
        args[0] = e.getExtMessage();
      } else if (e.getMessage().equals(
        "overwrite not allowed")) {
        m = getResource("taskoutput.upload.failed.overwrite.error");
        args[0] = e.getExtMessage();
      } else {
        args[0] = e.getMessage();
      }
      // When the chosen template is missing from the bundle, the method returns null rather than a
      // fallback text.
      if (m != null) {
        message = MessageFormat.format(m, args);
      }
    }
    return message;
  }

  /**
   * Missing keys and a missing bundle both yield null instead of an exception, which is why every
   * caller checks for null.
   */
  public String getResource(String key) {
    String s = null;
    try {
      if (bundle != null) {
        s = bundle.getString(key);
      }
    } catch (MissingResourceException e) {
    }
    return s;
  }

  public Font getFont() {
    return font;
  }

  /**
   * Rebuilds the bundle for the given base name, then reapplies the font, UI defaults and redirect
   * parameter name from it. Repeated calls replace the earlier bundle.
   */
  public void loadResources(String resources) {
    // Only the exact value false, ignoring case, turns locale lookup off; absence or any other
    // value keeps it on.
    String localeResources = getProperty("localeresources");
    if (localeResources != null && localeResources.equalsIgnoreCase("false")) {
      bundle = new CustomResourceBundle(false);
    } else {
      bundle = new CustomResourceBundle(true);
    }
    bundle.getBundle(resources);
    if (bundle != null) {
      font = loadFont(getResource("font.face"), (int) getLong(getResource("font.size")));
      loadFontUIResource(font);
      loadUIResources();
      String redirectParamName = getResource("redirect.paramname");
      if (redirectParamName != null) {
        REDIRECTPARAMNAME = redirectParamName;
      }
    }
  }

  /**
   * Looks the icon up as an absolute class-path resource by prefixing a slash; a missing resource
   * yields null.
   */
  public ImageIcon loadIcon(String icon) {
    ImageIcon imageIcon = null;
    if (icon != null) {
      URL imageURL = getClass().getResource("/" + icon);
      if (imageURL != null) {
        imageIcon = new ImageIcon(imageURL);
      }
    }
    return imageIcon;
  }

  public CustomResourceBundle getBundle() {
    return bundle;
  }

  public Base64 getBase64() {
    return base64;
  }

  /**
   * Synchronized because it sets JVM-wide system properties and starts threads. It reloads
   * resources and preferences on each call and returns a controller even when init fails.
   */
  public synchronized TransferController getTransferController(String modeImpl) {
    String socksProxyHost = getProperty("socksproxyhost");
    String socksProxyPort = getProperty("socksproxyport");
    // An empty string removes the SOCKS system property, while a null parameter leaves whatever is
    // already set untouched.
    if (socksProxyHost != null) {
      if ("".equals(socksProxyHost)) {
        System.getProperties().remove(SOCKSPROXYHOST);
      } else {
        System.setProperty(SOCKSPROXYHOST, socksProxyHost);
      }
    }
    if (socksProxyPort != null) {
      if ("".equals(socksProxyPort)) {
        System.getProperties().remove(SOCKSPROXYPORT);
      } else {
        System.setProperty(SOCKSPROXYPORT, socksProxyPort);
      }
    }
    String resources = getProperty("resources");
    if (resources != null) {
      loadResources(resources);
    }
    if (getProperty("preferences") != null) {
      loadPreferences();
    }
    String uploadMode = null;
    // An explicit modeImpl wins; otherwise ftp and ftps map to the FTP class, http and https to
    // the HTTP class, and any other mode value is taken as a class name. With no mode at all, HTTP
    // is used.
    if (modeImpl == null) {
      uploadMode = HTTPUPLOADMODE;
      String mode = getProperty("mode");
      if (mode != null) {
        if (mode.equalsIgnoreCase("ftp")) {
          uploadMode = FTPUPLOADMODE;
        } else if (mode.equalsIgnoreCase("ftps")) {
          uploadMode = FTPUPLOADMODE;
        } else if (mode.equalsIgnoreCase("http")) {
          uploadMode = HTTPUPLOADMODE;
        } else if (mode.equalsIgnoreCase("https")) {
          uploadMode = HTTPUPLOADMODE;
        } else {
          uploadMode = mode;
        }
      }
    } else {
      uploadMode = modeImpl;
    }
    TransferController transferController = TransferFactory.getInstance()
      .getTransferController(uploadMode);
    transferController.setRawConf(this);
    String url = getProperty("url");
    if (url == null) {
      url = getResource("url");
    }
    // URL, username and password fall back to bundle resources when the parameter is absent; the
    // other values have no fallback.
    String source = getProperty("source");
    String target = getProperty("target");
    String ext = getProperty("ext");
    String username = getProperty("username");
    String password = getProperty("password");
    if (username == null) {
      username = getResource("username");
    }
    if (password == null) {
      password = getResource("password");
    }
    String tmpFolder = getProperty("tmpfolder");
    String whiteList = getProperty("whitelist");
    String blackList = getProperty("blacklist");
    String zipIgnoreList = getProperty("zipignorelist");
    String zipFolder = getProperty("zipfolder");
    String policy = getProperty("policy");
    String hiddenFile = getProperty("hiddenfile");
    String zipOnFly = getProperty("ziponfly");
    String preProcessingFilter = getProperty("preprocessingfilter");
    // The word archiver, ignoring case, is shorthand for the ARCHIVER class name.
    if (preProcessingFilter != null && preProcessingFilter.equalsIgnoreCase("archiver")) {
      preProcessingFilter = Conf.ARCHIVER;
    }
    String filter = getProperty("filter");
    String templateFilter = getProperty(TEMPLATEFILTER);
    String filterChain = getProperty("filterchain");
    String template = getProperty("template");
    String overwrite = getProperty("overwrite");
    String resume = getProperty("resume");
    String authentication = getProperty("authentication");
    try {
      // PBE braces are removed and deciphered first, and the result is then checked for Base64
      // brackets, so a value can be wrapped both ways.
      String serverUrl = decodeBase64(decodePBE(url));
      if (serverUrl != null && serverUrl.toLowerCase().startsWith("ftps://")) {
        serverUrl = "ftp://" + serverUrl.substring(7, serverUrl.length());
      }
      if (serverUrl != null && serverUrl.toLowerCase().startsWith("sftp://")) {
        serverUrl = "ftp://" + serverUrl.substring(7, serverUrl.length());
      }
      transferController.setServerUrl(new URL(serverUrl));
    } catch (MalformedURLException e) {
      log.error(e);
    }
    // Each comma-separated target is trimmed and decoded; without a target parameter the decoded
    // url is the single target.
    ArrayList targets = new ArrayList();
    if (target != null) {
      StringTokenizer st = new StringTokenizer(target, ",");
      while (st.hasMoreTokens()) {
        targets.add(decodeBase64(decodePBE(st.nextToken().trim())));
      }
    } else {
      targets.add(decodeBase64(decodePBE(url)));
    }
    transferController.setTarget(targets);
    ArrayList sources = new ArrayList();
    if (source != null) {
      StringTokenizer st = new StringTokenizer(source, ",");
      while (st.hasMoreTokens()) {
        String u = st.nextToken().trim();
        // Each source entry is appended to the decoded url, so url ending in /in/ and source
        // a.txt, b.txt give /in/a.txt and /in/b.txt.
        sources.add(decodeBase64(decodePBE(url)) + u);
      }
      transferController.setSource(sources);
    }
    transferController.setExt(decodeBase64(decodePBE(ext)));
    // Username and password go through Base64 decoding only, with no PBE step.
    transferController.setUsername(decodeBase64(username));
    transferController.setPassword(decodeBase64(password));
    transferController.setTmpDir(tmpFolder);
    transferController.setWhiteList(whiteList);
    transferController.setBlackList(blackList);
    transferController.setZipIgnoreList(zipIgnoreList);
    transferController.setZipFolder(zipFolder);
    transferController.setPolicy(policy);
    transferController.setTemplate(template);
    transferController.setOverwrite(overwrite);
    transferController.setResume(resume);
    transferController.setAuthentication(authentication);
    transferController.setHidden(hiddenFile);
    transferController.setZipOnFly(zipOnFly);
    transferController.setPreProcessingFilterImpl(preProcessingFilter);
    transferController.setFilterImpl(filter);
    // The empty id stands for the main filter parameter; template ids follow in list order. An id
    // a is included only when a parameter afilter names its implementation.
    ArrayList filterIDs = new ArrayList();
    if (filter != null) {
      filterIDs.add("");
    }
    if (templateFilter != null) {
      StringTokenizer st = new StringTokenizer(templateFilter, ",");
      while (st.hasMoreTokens()) {
        String filterID = st.nextToken().trim();
        if (filterID != null && filterID.length() > 0) {
          String filterImpl = getProperty(filterID + "filter");
          if (filterImpl != null) {
            filterIDs.add(filterID);
            transferController.setFilterImpl(filterImpl, filterID);
          }
        }
      }
    }
    transferController.setFilterIDs(filterIDs);
    transferController.setFilterChain(filterChain);
    // Only the value false changes threading; any other value leaves the controller's default.
    String threaded = getProperty("threaded");
    if (threaded != null && threaded.equalsIgnoreCase("false")) {
      transferController.setThreaded(false);
    }
    String maxSize = getProperty("maxsize");
    if (maxSize != null) {
      transferController.setMaxSize(getLong(maxSize));
    }
    String minSize = getProperty("minsize");
    if (minSize != null) {
      transferController.setMinSize(getLong(minSize));
    }
    String maxFiles = getProperty("maxfiles");
    if (maxFiles != null) {
      transferController.setMaxFiles(getLong(maxFiles));
    }
    // Without a folderdepth parameter the depth is set to 0 explicitly rather than left at the
    // controller default.
    String folderDepth = getProperty("folderdepth");
    if (folderDepth != null) {
      transferController.setMaxDepth(getLong(folderDepth));
    } else {
      transferController.setMaxDepth(0L);
    }
    String chunkSize = getProperty("chunksize");
    if (chunkSize != null) {
      transferController.setChunkSize(getLong(chunkSize));
    }
    String timeOut = getProperty("timeout");
    if (timeOut != null) {
      transferController.setTimeOut(getLong(timeOut));
    }
    // The long is cast to int, so values beyond the int range wrap; unparseable text becomes -1.
    String retry = getProperty("retry");
    if (retry != null) {
      transferController.setRetry((int) getLong(retry));
    }
    String retryDelay = getProperty("retrydelay");
    if (retryDelay != null) {
      transferController.setRetryDelay((int) getLong(retryDelay));
    }
    String zipMaxSize = getProperty("zipmaxsize");
    if (zipMaxSize != null) {
      transferController.setZipMaxSize(getLong(zipMaxSize));
    }
    // Collects up to 16 param and value pairs; a pair is skipped unless both halves exist, and
    // only the value is decoded.
    HashMap params = new HashMap();
    for (int i = 1; i <= 16; i++) {
      String param = getProperty("param" + i);
      String value = getProperty("value" + i);
      if (param != null && value != null) {
        params.put(param, decodeBase64(decodePBE(value)));
      }
    }
    transferController.setParameters(params);
    String paramFile = getProperty("paramfile");
    if (paramFile != null) {
      transferController.setParamFile(paramFile);
    }
    String encoding = getProperty("encoding");
    if (encoding != null) {
      transferController.setEncoding(encoding);
    }
    // An init failure is only logged; the controller is still returned and the monitors below may
    // still start.
    try {
      transferController.init();
    } catch (ClientException e) {
      log.error(e);
    }
    // A positive frequency starts a Monitor on a new thread; a zero, negative or unparseable value
    // starts nothing.
    String sMonitor = getProperty("monitor");
    if (sMonitor != null) {
      int frequency = (int) getLong(sMonitor);
      if (frequency > 0) {
        monitor = new Monitor(transferController, frequency);
        Thread th = new Thread(monitor);
        th.start();
      }
    }
    // The folder monitor is started only when SAFE has been set to false.
    if (!SAFE) {
      String sDirMonitor = getProperty("dirmonitor");
      if (sDirMonitor != null) {
        int frequency = (int) getLong(sDirMonitor);
        if (frequency > 0) {
          dirMonitor = new FolderMonitor(transferController, frequency);
          Thread th = new Thread(dirMonitor);
          th.start();
        }
      }
    }
    return transferController;
  }

  /**
   * Creates the UI class through its public no-argument constructor; a null name or any failure
   * gives null.
   */
  public TransferUI getTransferUI(String transferUIImpl) {
    TransferUI transferUI = null;
    if (transferUIImpl != null) {
      try {
        transferUI = (TransferUI) Class.forName(
          transferUIImpl).getConstructor().newInstance();
        log.info("TransferUI instantiated : " + transferUIImpl);
      } catch (Exception e) {
        log.error(e);
      }
    }
    return transferUI;
  }

  /**
   * Without an inputstream parameter the default TriggeredInputStream wraps the stream. When a
   * custom class fails to load or construct, the error is logged and null is returned; the default
   * is not used.
   */
  public TriggeredInputStream getTriggeredInputStream(InputStream inFile, List events) {
    TriggeredInputStream triggeredInputStream = null;
    String inputStreamImpl = getProperty("inputstream");
    if (inputStreamImpl != null) {
      try {
        // A custom class needs a public (InputStream, List) constructor.
        triggeredInputStream = (TriggeredInputStream) Class.forName(inputStreamImpl).
          getConstructor(InputStream.class, List.class).newInstance(inFile, events);
        log.debug("TriggeredInputStream instantiated : " + inputStreamImpl);
      } catch (Exception e) {
        log.error(e);
      }
    } else {
      triggeredInputStream = new TriggeredInputStream(inFile, events);
    }
    return triggeredInputStream;
  }

  /**
   * An explicit true or false freezes or restores; other text does nothing. With no argument the
   * freezeui parameter decides, and the first such call records enabled states before any change.
   */
  public void freezeUI(Container cont, String freeze) {
    if (freeze != null) {
      if (freeze.equalsIgnoreCase("true")) {
        freezeUI(cont, true, false);
      } else if (freeze.equalsIgnoreCase("false")) {
        freezeUI(cont, false, false);
      }
    } else {
      if (getProperty("freezeui") != null) {
        // The snapshot is taken only while uistatus is empty, so later calls never overwrite the
        // original states with frozen ones.
        if (uistatus.isEmpty()) {
          freezeUI(cont, true, true);
        }
        if (getProperty("freezeui").equalsIgnoreCase("true")) {
          freezeUI(cont, true, false);
        } else if (getProperty("freezeui").equalsIgnoreCase("false")) {
          freezeUI(cont, false, false);
        }
      }
    }
  }

  /**
   * Walks cont and every nested Container depth-first. In one pass it either records each enabled
   * state, disables each one, or restores the recorded state.
   */
  public void freezeUI(Container cont, boolean disable, boolean getEnabled) {
    if (cont != null) {
      if (getEnabled) {
        uistatus.put(cont, new Boolean(cont.isEnabled()));
      } else {
        if (disable) {
          cont.setEnabled(false);
        } else {
          // Containers with no recorded state, such as ones added after the snapshot, keep their
          // current enabled state on restore.
          Boolean enabled = (Boolean) uistatus.get(cont);
          if (enabled != null) {
            cont.setEnabled(enabled.booleanValue());
          }
        }
      }
      Component[] components = cont.getComponents();
      if (components != null) {
        for (int i = 0; i < components.length; i++) {
          if (components[i] instanceof Container) {
            freezeUI((Container) components[i], disable, getEnabled);
          }
        }
      }
    }
  }

  /**
   * Strips Base64 markers and decodes the inside; any other value is returned unchanged. When the
   * base64 parameter is set, decoding is skipped entirely and the wrapped text is returned as is.
   */
  public String decodeBase64(String key) {
    String value = null;
    if (key != null) {
      if (key.startsWith(BASE64BEGIN) &&
          key.endsWith(BASE64END) &&
          getProperty("base64") == null) {
        // A value like [[text]] loses two characters at each end, a value like [text] loses one,
        // so the decoder never sees the markers.
        if (key.startsWith(BASE64BEGIN + BASE64BEGIN) &&
            key.endsWith(BASE64END + BASE64END)) {
          value = getBase64().decode(key.substring(2, key.length() - 2));
        } else {
          value = getBase64().decode(key.substring(1, key.length() - 1));
        }
      } else {
        value = key;
      }
    }
    return value;
  }

  /**
   * Only a value both starting with PBEBEGIN and ending with PBEEND is deciphered; the inner text
   * is handed to PBE as a hex string.
   */
  public String decodePBE(String key) {
    String value = key;
    if (key != null && key.startsWith(PBEBEGIN) && key.endsWith(PBEEND)) {
      PBE pbe = new PBE(this);
      value = pbe.decipherHexString(key.substring(1, key.length() - 1));
    }
    return value;
  }

  /**
   * Drops one trailing CRLF that the encoder may append, so the result can be placed in a
   * single-line parameter.
   */
  public String encodeBase64(String value) {
    String encodedValue = getBase64().encodeBase64(value);
    if (encodedValue.endsWith("\r\n")) {
      encodedValue = encodedValue.substring(0, encodedValue.length() - 2);
    }
    return encodedValue;
  }

  /**
   * Returns true when the running JRE version is at least minVersion, comparing padded digit
   * strings as numbers. A null version on either side returns false.
   */
  public boolean checkJREVersion(String minVersion) {
    boolean checked = false;
    String jreVersion = System.getProperty("java.version");
    if (jreVersion != null && minVersion != null) {
      // Each number is left-padded to three digits, then only digits are kept and the shorter
      // string is right-padded with zeros before a numeric compare, e.g. "11.0.2" gives 011000002
      // against "1.8" padded to 001008000.
      jreVersion = Pattern.compile("[0-9]+").matcher(jreVersion)
        .replaceAll(m -> String.format("%03d", Long.parseLong(m.group()))).replaceAll("[^0-9]", "");
      minVersion = Pattern.compile("[0-9]+").matcher(minVersion)
        .replaceAll(m -> String.format("%03d", Long.parseLong(m.group()))).replaceAll("[^0-9]", "");
      // Zeros are appended to the shorter string so both have the same number of digits, keeping
      // the numeric comparison aligned field by field.
      int delta = jreVersion.length() - minVersion.length();
      if (delta > 0) {
        for (int i = 0; i < delta; i++) {
          minVersion = minVersion + "0";
        }
      } else if (delta < 0) {
        for (int i = 0; i < -delta; i++) {
          jreVersion = jreVersion + "0";
        }
      }
      // A digit string too large for a long makes getLong return -1, and that side then compares
      // as -1.
      long jre = getLong(jreVersion);
      long min = getLong(minVersion);
      if (jre >= min) {
        checked = true;
      } else {
        log.debug("Current JRE version is " + jre + ", minimum JRE version required is " + min);
      }
    }
    return checked;
  }

  public URL getCodebase() {
    return codebase;
  }

  public void setCodebase(URL codebase) {
    this.codebase = codebase;
  }

  public URL getDocumentbase() {
    return documentbase;
  }

  public void setDocumentbase(URL documentbase) {
    this.documentbase = documentbase;
  }

  public Monitor getMonitor() {
    return monitor;
  }
}
