/*
 * Holds one transfer's settings and runs transfers. transfer expands folders and checks every file
 * against the hidden, extension, size and count rules. It may then swap the files through a
 * PreProcessingFilter before sending each one to every target, retrying I/O failures, and
 * recording what was sent. A subclass supplies the protocols that init accepts and the single-file
 * upload. Monitor and FolderMonitor read events, sent, folders and done while transfers run.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import zalderex.transfer.client.util.Conf;

/**
 * <p>Checks the files of a transfer against the rules that Conf sets and sends each one to each
 * target; a subclass knows its protocols and how to upload one file.</p>
 */
public abstract class TransferController {

  protected Conf rawConf = null;

  protected URL serverUrl = null;

  /**
   * Every file to send goes to each of these URLs in turn. With an empty list nothing is uploaded,
   * yet the files are still recorded as sent.
   */
  protected List target = new ArrayList();

  protected List source = null;

  protected String ext = null;

  protected String username = null;

  protected String password = null;

  protected String tmpDir = null;

  protected String whiteList = null;

  protected String blackList = null;

  protected String zipIgnoreList = null;

  protected String zipFolder = null;

  /**
   * Only "filesonly", in any case, is tested here; it refuses any folder argument.
   */
  protected String policy = null;

  protected String template = null;

  protected String overwrite = null;

  protected String resume = null;

  protected String authentication = null;

  protected String hidden = null;

  /**
   * "true", in any case, selects Conf.ARCHIVER over preProcessingFilterImpl.
   */
  protected String zipOnFly = null;

  protected String preProcessingFilterImpl = null;

  protected String filterImpl = null;

  /**
   * Filter class names keyed by filter ID, filled by the two-argument setFilterImpl.
   */
  protected HashMap filterImpls = new HashMap();

  protected List filterIDs = null;

  protected String filterChain = null;

  protected boolean threaded = true;

  // Sizes are in bytes; a negative limit means none.
  protected long maxSize = -1;

  protected long minSize = -1;

  protected long maxFiles = -1;

  // 0: a folder's own files; negative: every level of subfolders.
  protected long maxDepth = 0;

  protected long chunkSize = -1;

  protected long timeOut = -1;

  /**
   * Extra attempts after a failed one: 0 gives one attempt, 2 gives three.
   */
  protected int retry = 0;

  protected int retryDelay = 0;

  protected long zipMaxSize = -1;

  protected HashMap parameters = new HashMap();

  protected String paramFile = "uploadfile";

  protected String encoding = "UTF-8";

  /**
   * The PropertyChangeListeners told of the bytes read, such as a Monitor.
   */
  protected List events = new ArrayList();

  /**
   * The files sent so far, by absolute file, with their lastModified, and the folders of the last
   * transfer that had folders: what a FolderMonitor looks through.
   */
  protected Hashtable sent = new Hashtable();

  /**
   * A transfer given folders replaces this list rather than clearing it, so a transfer of plain
   * files leaves the watched folders as they were.
   */
  protected List folders = new ArrayList();

  /**
   * Set at the end of every transfer, failed or not. It is volatile so a Monitor thread sees the
   * change and stops.
   */
  protected volatile boolean done = false;

  /**
   * Compared with the server URL's protocol lowercased, so entries must be lower case.
   */
  private List protocols = null;

  protected TransferController(String[] protocols) {
    this.protocols = Arrays.asList(protocols);
  }

  /**
   * Uploads one file, read from in, to one target.
   */
  protected abstract void upload(File file, String target, InputStream in)
    throws IOException, ClientException;

  public void init() throws ClientException {
    // init must pass before transfers. A null URL or an unlisted protocol is refused, with the
    // URL, or "null", as the detail.
    if (serverUrl == null || !protocols.contains(serverUrl.getProtocol().toLowerCase())) {
      throw new ClientException("unsupported url", String.valueOf(serverUrl));
    }
  }

  /**
   * Checks every file, then sends each to each target; returns the files sent.
   */
  public synchronized File[] transfer(File[] files) throws ClientException {
    // Folders are expanded in place down to maxDepth, while plain files are kept as given, so the
    // order follows the arguments.
    try {
      List checked = new ArrayList();
      List dirs = new ArrayList();
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory()) {
          if ("filesonly".equalsIgnoreCase(policy)) {
            throw new ClientException("directories not allowed", files[i].getName());
          }
          dirs.add(files[i]);
          listFiles(files[i], maxDepth, checked);
        } else {
          checked.add(files[i]);
        }
      }
      // All checks run before any send, so one bad file means nothing is uploaded.
      for (int i = 0; i < checked.size(); i++) {
        check((File) checked.get(i));
      }
      // Files are counted after folders are expanded. E.g. maxFiles 1 with s.txt and big.txt names
      // the file at index 1, big.txt, the first one over the limit.
      if (maxFiles >= 0 && checked.size() > maxFiles) {
        throw new ClientException("max files exceeded",
          ((File) checked.get((int) maxFiles)).getName());
      }
      File[] toSend = (File[]) checked.toArray(new File[checked.size()]);
      String filter = "true".equalsIgnoreCase(zipOnFly) ? Conf.ARCHIVER : preProcessingFilterImpl;
      if (filter != null) {
        try {
          // A new filter instance is made on every transfer through its public no-argument
          // constructor. Any failure to load or build it becomes a ClientException carrying the
          // exception text.
          toSend = ((PreProcessingFilter) Class.forName(filter).getConstructor().newInstance())
            .process(this, toSend);
        } catch (IOException e) {
          throw new ClientException(e.getMessage());
        } catch (ReflectiveOperationException e) {
          throw new ClientException(e.toString());
        }
      }
      // Files go one at a time, each to all targets. The first failure stops the rest, and the
      // files before it stay uploaded.
      for (int i = 0; i < toSend.length; i++) {
        for (int j = 0; j < target.size(); j++) {
          send(toSend[i], (String) target.get(j));
        }
      }
      // What is recorded is the checked files with their times, not what a filter returned, so
      // FolderMonitor compares against the originals.
      for (int i = 0; i < checked.size(); i++) {
        File f = (File) checked.get(i);
        sent.put(f.getAbsoluteFile(), Long.valueOf(f.lastModified()));
      }
      if (!dirs.isEmpty()) {
        folders = dirs;
      }
      return toSend;
    } finally {
      done = true;
    }
  }

  private void check(File f) throws ClientException {
    // The rules run in a fixed order: hidden, extension, minimum size, then maximum size. The
    // first rule broken names the file.
    String name = f.getName();
    if (f.isHidden() && !"true".equalsIgnoreCase(hidden)) {
      throw new ClientException("hidden file not allowed", name);
    }
    // A whitelist admits only listed extensions and a blacklist refuses listed ones; both may be
    // set together.
    if ((whiteList != null && !inList(whiteList, name)) ||
        (blackList != null && inList(blackList, name))) {
      throw new ClientException("extension not allowed", name);
    }
    if (minSize >= 0 && f.length() < minSize) {
      throw new ClientException("min size no reached", name);
    }
    if (maxSize >= 0 && f.length() > maxSize) {
      throw new ClientException("max size exceeded", name);
    }
  }

  /**
   * Whether a comma list of extensions holds the extension of this file name, in any case.
   */
  protected static boolean inList(String list, String fileName) {
    // E.g. run.EXE gives EXE, and the list "txt, pdf" becomes ",txt,pdf,", where ",exe," is not
    // found. A name without a dot yields "", which matches only an empty list item, such as one
    // left by a trailing comma.
    int dot = fileName.lastIndexOf('.');
    String extension = dot < 0 ? "" : fileName.substring(dot + 1);
    return ("," + list.replaceAll("\\s", "") + ",").toLowerCase().indexOf(
      "," + extension.toLowerCase() + ",") >= 0;
  }

  /**
   * Adds the files of folder, and of its subfolders down to depth levels, to files.
   */
  protected void listFiles(File folder, long depth, List files) {
    // listFiles returns null for a non-folder or on an I/O error, and then nothing is added.
    File[] children = folder.listFiles();
    if (children != null) {
      // Sorting by path keeps the send order, and the name in a max-files error, the same across
      // runs.
      Arrays.sort(children);
      for (int i = 0; i < children.length; i++) {
        if (!children[i].isDirectory()) {
          files.add(children[i]);
        } else if (depth != 0) {
          listFiles(children[i], depth - 1, files);
        }
      }
    }
  }

  private void send(File f, String target) throws ClientException {
    // Tries once plus retry more times; attempt counts from 0 and the failure is thrown once
    // attempt reaches retry.
    for (int attempt = 0; ; attempt++) {
      InputStream in = null;
      // Each attempt opens a new stream, so the file restarts from its first byte, and events
      // count the re-read bytes again.
      try {
        in = rawConf.getTriggeredInputStream(new FileInputStream(f), events);
        upload(f, target, in);
        return;
      } catch (IOException e) {
        if (attempt >= retry) {
          throw new ClientException(e.getMessage());
        }
        try {
          Thread.sleep(retryDelay);
        } catch (InterruptedException ie) {
          throw new ClientException(ie.toString());
        }
      } finally {
        // The stream is closed whatever happened. A close error is ignored so it cannot replace
        // the upload's own result.
        try {
          if (in != null) {
            in.close();
          }
        } catch (IOException e) {
        }
      }
    }
  }

  public void setRawConf(Conf rawConf) {
    this.rawConf = rawConf;
  }

  public void setServerUrl(URL serverUrl) {
    this.serverUrl = serverUrl;
  }

  public void setTarget(List target) {
    this.target = target;
  }

  public void setSource(List source) {
    this.source = source;
  }

  public void setExt(String ext) {
    this.ext = ext;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setTmpDir(String tmpDir) {
    this.tmpDir = tmpDir;
  }

  public void setWhiteList(String whiteList) {
    this.whiteList = whiteList;
  }

  public void setBlackList(String blackList) {
    this.blackList = blackList;
  }

  public void setZipIgnoreList(String zipIgnoreList) {
    this.zipIgnoreList = zipIgnoreList;
  }

  public void setZipFolder(String zipFolder) {
    this.zipFolder = zipFolder;
  }

  public void setPolicy(String policy) {
    this.policy = policy;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public void setOverwrite(String overwrite) {
    this.overwrite = overwrite;
  }

  public void setResume(String resume) {
    this.resume = resume;
  }

  public void setAuthentication(String authentication) {
    this.authentication = authentication;
  }

  public void setHidden(String hidden) {
    this.hidden = hidden;
  }

  public void setZipOnFly(String zipOnFly) {
    this.zipOnFly = zipOnFly;
  }

  public void setPreProcessingFilterImpl(String preProcessingFilterImpl) {
    this.preProcessingFilterImpl = preProcessingFilterImpl;
  }

  public void setFilterImpl(String filterImpl) {
    this.filterImpl = filterImpl;
  }

  /**
   * Unlike the one-argument form, this stores the class under the ID and leaves filterImpl
   * unchanged.
   */
  public void setFilterImpl(String filterImpl, String filterID) {
    filterImpls.put(filterID, filterImpl);
  }

  public void setFilterIDs(List filterIDs) {
    this.filterIDs = filterIDs;
  }

  public void setFilterChain(String filterChain) {
    this.filterChain = filterChain;
  }

  public void setThreaded(boolean threaded) {
    this.threaded = threaded;
  }

  public void setMaxSize(long maxSize) {
    this.maxSize = maxSize;
  }

  public void setMinSize(long minSize) {
    this.minSize = minSize;
  }

  public void setMaxFiles(long maxFiles) {
    this.maxFiles = maxFiles;
  }

  public void setMaxDepth(long maxDepth) {
    this.maxDepth = maxDepth;
  }

  public void setChunkSize(long chunkSize) {
    this.chunkSize = chunkSize;
  }

  public void setTimeOut(long timeOut) {
    this.timeOut = timeOut;
  }

  public void setRetry(int retry) {
    this.retry = retry;
  }

  public void setRetryDelay(int retryDelay) {
    this.retryDelay = retryDelay;
  }

  public void setZipMaxSize(long zipMaxSize) {
    this.zipMaxSize = zipMaxSize;
  }

  public void setParameters(HashMap parameters) {
    this.parameters = parameters;
  }

  public void setParamFile(String paramFile) {
    this.paramFile = paramFile;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }
}
