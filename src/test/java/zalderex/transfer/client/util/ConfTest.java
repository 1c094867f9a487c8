/*
 * Tests Conf, built on TransferClient.RESOURCES. The tests cover decoding of bracketed Base64
 * values and braced PBE hex values, saving and loading preferences in plain and PBE mode, resource
 * bundles reaching Swing's UIManager and static fields, creating UI and stream classes from their
 * names, freezing a Swing tree and the JRE version check. Tests that change static fields or
 * system properties restore them in finally blocks so later tests see the defaults.
 */
package zalderex.transfer.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;
import org.junit.Test;
import zalderex.transfer.client.TransferClient;
import zalderex.transfer.client.core.TransferTest;
import zalderex.transfer.client.core.TransferUI;
import zalderex.transfer.client.core.TriggeredInputStream;

public class ConfTest {

  /**
   * JUnit makes a new test instance for each test method, so changes such as base64=off never leak
   * into another test.
   */
  private Conf conf = new Conf(TransferClient.RESOURCES);

  /**
   * It compiles with an empty body, so it serves only as a named class for getTransferUI to
   * create.
   */
  public static class UI implements TransferUI {
  }

  @Test
  public void decodesBracketedAndBracedValues() throws Exception {
    String encoded = conf.encodeBase64("http://127.0.0.1/upload?ü");
    assertEquals("http://127.0.0.1/upload?ü", conf.decodeBase64("[" + encoded + "]"));
    // One pair of brackets and two pairs both decode to the same text.
    assertEquals("http://127.0.0.1/upload?ü", conf.decodeBase64("[[" + encoded + "]]"));
    byte[] plain = "top secret".getBytes("UTF-8");
    // The ciphertext comes from the same PBE class that Conf uses, so this is a round trip rather
    // than a comparison with fixed bytes.
    String hex = HexFormat.of().formatHex(new PBE(conf).cipher(null, plain, 0, plain.length));
    assertEquals("top secret", conf.decodePBE("{" + hex + "}"));
    // A value with neither brackets nor braces passes through both decoders unchanged.
    assertEquals("plain", conf.decodePBE(conf.decodeBase64("plain")));
    conf.getProperties().setProperty("base64", "off");
    assertEquals("[" + encoded + "]", conf.decodeBase64("[" + encoded + "]"));
  }

  @Test
  public void preferencesSurviveSavePlainAndPBE() throws Exception {
    // A unique folder name keeps runs apart; the assertions read the file under java.io.tmpdir,
    // which is where savePreferences is expected to write.
    Conf.PREFERENCESFOLDER = "zalderex-test-" + System.nanoTime();
    File file = new File(System.getProperty("java.io.tmpdir"),
      Conf.PREFERENCESFOLDER + "/" + Conf.PREFERENCESFILE);
    try {
      for (String mode : new String[] {"plain", "pbe"}) {
        conf.getProperties().setProperty("preferences", mode);
        conf.getPreferences().setProperty("startdir", "/home/alice");
        conf.savePreferences();
        // In plain mode the key must be readable in the file's bytes, and in pbe mode it must not
        // appear.
        assertEquals(mode.equals("plain"),
          new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("startdir"));
        // A new Conf loads from disk, so the value cannot come from memory.
        Conf loaded = new Conf(TransferClient.RESOURCES);
        loaded.getProperties().setProperty("preferences", mode);
        loaded.loadPreferences();
        assertEquals("/home/alice", loaded.getPreferences().getProperty("startdir"));
      }
      // The file now holds the pbe save, so reading it in plain mode yields no entries.
      Conf plain = new Conf(TransferClient.RESOURCES);
      plain.getProperties().setProperty("preferences", "plain");
      plain.loadPreferences();
      assertTrue(plain.getPreferences().isEmpty());
    } finally {
      // The file is deleted first because a folder can only be deleted once it is empty.
      file.delete();
      file.getParentFile().delete();
      Conf.PREFERENCESFOLDER = "";
    }
  }

  @Test
  public void resourcesReachSwingAndMissingOnesAreNull() {
    String redirect = Conf.REDIRECTPARAMNAME;
    try {
      // The checks depend on values held by the "ui" bundle: two colours, a button text and the
      // redirect name that the constructor writes into the static field.
      new Conf("ui");
      assertEquals(new Color(0xFF0000), UIManager.get("ProgressBar.selectionForeground"));
      assertEquals(new Color(0x00FF00), UIManager.get("Button.disabledText"));
      assertEquals("Send", UIManager.get("FileChooser.openButtonText"));
      assertEquals("upload", Conf.REDIRECTPARAMNAME);
    } finally {
      Conf.REDIRECTPARAMNAME = redirect;
    }
    // An unknown bundle name and a null name both give null resources rather than an exception.
    assertNull(new Conf("no.such.bundle").getResource("pbe.password"));
    assertNull(new Conf(null).getResource("url"));
  }

  @Test
  public void namedClassesAreInstantiatedAndBadNamesGiveNull() throws Exception {
    assertTrue(conf.getTransferUI(UI.class.getName()) instanceof UI);
    assertNull(conf.getTransferUI("no.such.UI"));
    final List counts = new ArrayList();
    List events = new ArrayList();
    events.add((java.beans.PropertyChangeListener) e -> counts.add(e.getNewValue()));
    // The stream holds 5 bytes: read() takes 1 and read(byte[10]) gets the other 4. The listener
    // records 1 and then 4, the size of each read rather than a running total, and the final read
    // at end of stream adds no third entry.
    InputStream in = conf.getTriggeredInputStream(new ByteArrayInputStream(new byte[5]), events);
    in.read();
    in.read(new byte[10]);
    assertEquals(-1, in.read());
    assertEquals("[1, 4]", counts.toString());
    // The "inputstream" property names the class to create; an unknown name gives null.
    conf.getProperties().setProperty("inputstream", TransferTest.CountingStream.class.getName());
    assertTrue(conf.getTriggeredInputStream(in, events) instanceof TransferTest.CountingStream);
    conf.getProperties().setProperty("inputstream", "no.such.Stream");
    assertNull(conf.getTriggeredInputStream(in, events));
  }

  @Test
  public void freezeUIDisablesAndRestores() {
    JPanel panel = new JPanel();
    JButton disabled = new JButton();
    disabled.setEnabled(false);
    panel.add(disabled);
    conf.getProperties().setProperty("freezeui", "true");
    // With freezeui set to "true", a null second argument freezes the panel and "false" restores
    // it.
    conf.freezeUI(panel, null);
    assertFalse(panel.isEnabled());
    conf.freezeUI(panel, "false");
    assertTrue(panel.isEnabled());
    // The button that was disabled before freezing stays disabled, so restoring does not blindly
    // enable every child.
    assertFalse(disabled.isEnabled());
  }

  @Test
  public void checksTheJREVersion() {
    // "1.5" is older than any JRE that runs this test, and the running version must satisfy
    // itself.
    assertTrue(conf.checkJREVersion("1.5"));
    assertTrue(conf.checkJREVersion(System.getProperty("java.version")));
    assertFalse(conf.checkJREVersion("99.0"));
    String version = System.getProperty("java.version");
    try {
      // Both version formats are mixed in these checks, and the real value is restored in finally
      // because other code reads java.version.
      System.setProperty("java.version", "11.0.2");
      assertTrue(conf.checkJREVersion("1.8"));
      System.setProperty("java.version", "1.8.0_292");
      assertFalse(conf.checkJREVersion("11"));
    } finally {
      System.setProperty("java.version", version);
    }
  }
}
