/*
 * Drives the client end to end against a local HTTP stub that saves uploads into a temporary
 * folder and expects the credentials given in startStub. Each test builds a Conf with the stub URL
 * and those credentials, adds its own parameters, and checks what arrived, the files returned or
 * the error text.
 */
package zalderex.transfer.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.UploadServer;
import zalderex.transfer.client.TransferClient;
import zalderex.transfer.client.util.Conf;

public class TransferTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;

  private File received;

  private String url;

  @Before
  public void startStub() throws Exception {
    received = tmp.newFolder("received");
    // Port 0 lets the system pick a free port, which is read back from the server's address to
    // build the URL.
    server = UploadServer.start(0, received, "alice:secret");
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
  }

  @After
  public void stopStub() {
    server.stop(0);
  }

  private File file(String path, String text) throws Exception {
    File f = new File(tmp.getRoot(), path);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    return f;
  }

  /**
   * Each param is split at its first '=' and set after the defaults, so e.g. password=wrong
   * replaces the right password.
   */
  private Conf conf(String... params) {
    Conf conf = new Conf(TransferClient.RESOURCES);
    conf.getProperties().setProperty("url", url);
    conf.getProperties().setProperty("username", "alice");
    conf.getProperties().setProperty("password", "secret");
    for (String param : params) {
      conf.getProperties().setProperty(param.split("=")[0], param.split("=", 2)[1]);
    }
    return conf;
  }

  /**
   * Returns the message for the expected ClientException; reaching the line after transfer fails
   * the test.
   */
  private String error(Conf conf, File... files) {
    try {
      conf.getTransferController(null).transfer(files);
      fail("transfer should fail");
    } catch (ClientException e) {
      return conf.getErrorMessage(e);
    }
    return null;
  }

  private String received(String name) throws Exception {
    return Files.readString(new File(received, name).toPath());
  }

  @Test
  public void startSendsFilesAndFolderWithFields() throws Exception {
    File a = file("a.txt", "alpha");
    File b = file("b.txt", "beta");
    File folder = file("docs/c.txt", "gamma").getParentFile();
    file("docs/sub/d.txt", "delta");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      // Parameters and files are mixed. Folder depth defaults to 0, so docs/sub/d.txt stays behind
      // and exactly three files arrive.
      TransferClient.main(new String[] {"url=" + url, "param1=project", "value1=zalderex",
        "username=alice", "password=secret", a.getPath(), b.getPath(), folder.getPath()});
    } finally {
      System.setOut(stdout);
    }
    assertEquals("alpha", received("a.txt"));
    assertEquals("beta", received("b.txt"));
    assertEquals("gamma", received("c.txt"));
    assertEquals(3, received.list().length);
    // Stdout is captured so the test can find the form field as name=value and the Sent line that
    // main prints for the folder's file.
    assertTrue(out.toString(), out.toString().contains("project=zalderex"));
    assertTrue(out.toString(), out.toString().contains("Sent " + folder.getPath() + "/c.txt"));
  }

  @Test
  public void rulesRefuseBeforeAnythingIsSent() throws Exception {
    File small = file("s.txt", "s");
    File big = file("big.txt", "0123456789ABC");
    File exe = file("run.EXE", "exe");
    File hidden = file(".hidden.txt", "hidden");
    // Every case pairs a good file with a bad one. Since all files are checked before any is sent,
    // the received folder stays empty throughout.
    assertEquals("Upload failed: .hidden.txt is a hidden file", error(conf(), small, hidden));
    // Spaces are stripped and case ignored, so ",txt,pdf," lacks exe, while blacklist exe matches
    // EXE.
    assertEquals("Upload failed: the extension of run.EXE is not allowed",
      error(conf("whitelist=txt, pdf"), small, exe));
    assertEquals("Upload failed: the extension of run.EXE is not allowed",
      error(conf("blacklist=exe"), small, exe));
    // big.txt passes minsize=2 first; s.txt, one byte long, fails.
    assertEquals("Upload failed: a file is smaller than the minimum size of 2 bytes",
      error(conf("minsize=2"), big, small));
    assertEquals("Upload failed: a file is bigger than the maximum size of 10 bytes",
      error(conf("maxsize=10"), small, big));
    // maxfiles=1 names the file at index 1, the first one past the limit.
    assertEquals("Upload failed: too many files, from big.txt on",
      error(conf("maxfiles=1"), small, big));
    assertEquals(
      "Upload failed: " + tmp.getRoot().getName() + " is a folder, only files are allowed",
      error(conf("policy=filesonly"), small, tmp.getRoot()));
    assertEquals(0, received.list().length);
    // Passes because hiddenfile=true admits .hidden.txt, its extension txt matches TXT, and two
    // files fit maxfiles=2.
    conf("hiddenfile=true", "whitelist=TXT", "maxfiles=2").getTransferController(null)
      .transfer(new File[] {small, hidden});
    assertEquals("hidden", received(".hidden.txt"));
  }

  @Test
  public void folderDepthLimitsSubfolders() throws Exception {
    File folder = file("docs/c.txt", "c").getParentFile();
    file("docs/one/d.txt", "d");
    file("docs/one/two/e.txt", "e");
    // Depth 1 reaches docs/one but not docs/one/two, giving c.txt and d.txt. Depth -1 counts down
    // without reaching 0, so e.txt comes too.
    assertEquals(2, conf("folderdepth=1", "chunksize=4", "timeout=5000")
      .getTransferController(null).transfer(new File[] {folder}).length);
    assertEquals(3, conf("folderdepth=-1").getTransferController(null)
      .transfer(new File[] {folder}).length);
  }

  @Test
  public void serverRefusalsAndIOFailures() throws Exception {
    File a = file("a.txt", "alpha");
    assertEquals("Upload failed, the server answered: 404 Not Found",
      error(conf("url=" + url.replace("/upload", "/other")), a));
    assertEquals("Upload failed, the server answered: 401 Unauthorized",
      error(conf("password=wrong"), a));
    // With the stub stopped, every attempt fails to connect. retry=2 makes attempts 0, 1 and 2,
    // the last of which throws, and each attempt builds a new stream through the inputstream
    // parameter, which CountingStream counts.
    server.stop(0);
    CountingStream.count = 0;
    assertTrue(error(conf("retry=2", "retrydelay=10",
      "inputstream=" + CountingStream.class.getName()), a)
      .startsWith("Upload failed: Connection refused"));
    assertEquals(3, CountingStream.count);
  }

  /**
   * Counts its constructions, one per upload attempt; the count is static, so the test resets it
   * before use.
   */
  public static class CountingStream extends TriggeredInputStream {
    static int count;

    public CountingStream(InputStream in, List events) {
      super(in, events);
      count++;
    }
  }

  private List entries(File archive) throws Exception {
    List names = new ArrayList();
    try (ZipFile zip = new ZipFile(archive)) {
      zip.stream().forEach(e -> names.add(e.getName()));
    }
    return names;
  }

  @Test
  public void archiverSendsOneZipOfTheFiles() throws Exception {
    File a = file("a.txt", "alpha");
    File b = file("b.pdf", "beta");
    String tmpFolder = "tmpfolder=" + tmp.newFolder("zips").getPath();
    // The archiver filter with zipfolder=batch must send one zip whose entries sit under batch/.
    conf("preprocessingfilter=archiver", "zipfolder=batch", tmpFolder).getTransferController(null)
      .transfer(new File[] {a, b});
    assertEquals(1, received.list().length);
    assertEquals("[batch/a.txt, batch/b.pdf]", entries(received.listFiles()[0]).toString());
    received.listFiles()[0].delete();
    // ziponfly=true picks the archiver on its own, and zipignorelist=PDF leaves out b.pdf whatever
    // its case.
    conf("ziponfly=true", "zipignorelist=PDF", tmpFolder).getTransferController(null)
      .transfer(new File[] {a, b});
    assertEquals("[a.txt]", entries(received.listFiles()[0]).toString());
    // zipmaxsize=10 refuses the archive, and the test expects the same text as for maxsize.
    assertEquals("Upload failed: a file is bigger than the maximum size of 10 bytes",
      error(conf("preprocessingfilter=archiver", "zipmaxsize=10", tmpFolder), a, b));
  }

  @Test
  public void monitorLogsTheBytesSent() throws Exception {
    final List messages = new ArrayList();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        messages.add(record.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    // The test expects commons logging to route Monitor's log to java.util.logging, so a handler
    // on the logger of that name sees its messages.
    Logger.getLogger(Monitor.class.getName()).addHandler(handler);
    try {
      Conf conf = conf("monitor=10");
      conf.getTransferController(null)
        .transfer(new File[] {file("a.txt", "alpha"), file("b.txt", "be")});
      // The monitor runs on its own thread, so the final line is polled for up to about two
      // seconds; 7 is "alpha" plus "be".
      for (int i = 0; i < 100 && !messages.contains("Transfer done, bytes sent: 7"); i++) {
        Thread.sleep(20);
      }
      assertTrue(messages.toString(), messages.contains("Transfer done, bytes sent: 7"));
    } finally {
      Logger.getLogger(Monitor.class.getName()).removeHandler(handler);
    }
  }

  @Test
  public void folderMonitorSendsNewAndChangedFiles() throws Exception {
    File a = file("docs/a.txt", "alpha");
    final TransferController[] controller = new TransferController[1];
    ThreadGroup monitors = new ThreadGroup("monitors");
    Conf.SAFE = false;
    try {
      // A thread inherits its creator's group, so creating the controller inside monitors lets
      // monitors.interrupt() in finally stop any thread started there, such as the folder monitor.
      Thread start = new Thread(monitors,
        () -> controller[0] = conf("dirmonitor=20").getTransferController(null));
      start.start();
      start.join();
      // Sending the folder records a.txt and makes docs the watched folder.
      controller[0].transfer(new File[] {a.getParentFile()});
      file("docs/b.txt", "beta");
      Files.writeString(a.toPath(), "changed");
      // Moving lastModified two seconds forward makes it differ from the recorded value even with
      // coarse file timestamps, so the monitor resends a.txt along with the new b.txt.
      a.setLastModified(a.lastModified() + 2000);
      for (int i = 0; i < 100 && !(new File(received, "b.txt").exists()
                                   && received("a.txt").equals("changed")); i++) {
        Thread.sleep(20);
      }
      assertEquals("beta", received("b.txt"));
      assertEquals("changed", received("a.txt"));
    } finally {
      Conf.SAFE = true;
      monitors.interrupt();
    }
  }
}
