/*
 * Starts an embedded Apache FtpServer on a loopback port with one user, whose home folder holds an
 * "in" folder. It then runs the client's FTP transfer through a Conf and checks both the file that
 * lands under that home and the error text the client returns. JUnit calls startServer before each
 * test and stopServer after it, so every test gets a fresh server and a fresh temporary home. The
 * helper transfer is the only way the tests reach the client: it returns null on success or the
 * client's message on failure.
 */
package zalderex.transfer.client.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import zalderex.transfer.client.TransferClient;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.util.Conf;

public class FTPUploadTransferTest {

  /**
   * JUnit creates this folder before each test and deletes it afterwards, so the server home and
   * the local files never outlive a test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private FtpServer server;

  private File home;

  private int port;

  @Before
  public void startServer() throws Exception {
    home = tmp.newFolder("home");
    // The upload URL points at /in/, so this folder is created before the client connects.
    new File(home, "in").mkdir();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // Port 0 lets the system pick a free port; the real port is read back after start.
    listener.setPort(0);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("alice");
    user.setPassword("secret");
    user.setHomeDirectory(home.getPath());
    // WritePermission is the user's only authority, and the uploads need it for the server to
    // accept stored files.
    user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
    factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
    factory.getUserManager().save(user);
    server = factory.createServer();
    server.start();
    // This is read after start because only then is the port that the system chose known.
    port = factory.getListener("default").getPort();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * Password and overwrite are passed as strings so each test can vary them; every other setting
   * is fixed here.
   */
  private String transfer(String password, String overwrite, File file) throws Exception {
    Conf conf = new Conf(TransferClient.RESOURCES);
    conf.getProperties().setProperty("mode", "ftp");
    // The server maps "/" to the user's home folder, so "/in/" resolves to home/in.
    conf.getProperties().setProperty("url", "ftp://127.0.0.1:" + port + "/in/");
    conf.getProperties().setProperty("username", "alice");
    conf.getProperties().setProperty("password", password);
    conf.getProperties().setProperty("overwrite", overwrite);
    try {
      // Only ClientException is turned into a message; any other exception propagates and fails
      // the test.
      conf.getTransferController(null).transfer(new File[] {file});
      return null;
    } catch (ClientException e) {
      return conf.getErrorMessage(e);
    }
  }

  @Test
  public void sendsIntoTheUrlFolder() throws Exception {
    File a = tmp.newFile("a.txt");
    Files.writeString(a.toPath(), "alpha");
    assertEquals(null, transfer("secret", "true", a));
    assertEquals("alpha", Files.readString(new File(home, "in/a.txt").toPath()));
  }

  @Test
  public void refusesOverwriteAndWrongPassword() throws Exception {
    File a = tmp.newFile("a.txt");
    Files.writeString(a.toPath(), "alpha");
    // The result is not checked; this call only puts "alpha" on the server.
    transfer("secret", "true", a);
    // The local content is changed so that any overwrite would show up on the server copy.
    Files.writeString(a.toPath(), "again");
    assertEquals("Upload failed: a.txt already exists on the server",
      transfer("secret", "false", a));
    assertEquals("alpha", Files.readString(new File(home, "in/a.txt").toPath()));
    // Overwrite is "true" here, so the login is the only reason left to fail; FTP code 530 means
    // not logged in, and the actual text is used as the assertion message.
    String refused = transfer("wrong", "true", a);
    assertTrue(refused, refused.startsWith("Upload failed, the server answered: 530"));
  }
}
