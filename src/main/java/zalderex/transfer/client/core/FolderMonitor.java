/*
 * Polls the controller's folders on its own thread. Each round it sleeps, lists the files down to
 * maxDepth, and drops those whose lastModified still equals the one recorded in controller.sent.
 * It passes the rest to the synchronized transfer, which records them so they drop out of later
 * rounds.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Every frequency ms, transfers the files of the controller's last folders that it has not
 * sent yet or that changed since; runs until its thread is interrupted.</p>
 */
public class FolderMonitor implements Runnable {

  // logging
  private static final Log log = LogFactory.getLog(FolderMonitor.class);

  private TransferController controller = null;

  private int frequency = 0;

  public FolderMonitor(TransferController controller, int frequency) {
    this.controller = controller;
    this.frequency = frequency;
  }

  public void run() {
    try {
      while (true) {
        Thread.sleep(frequency);
        List files = new ArrayList();
        for (Iterator it = controller.folders.iterator(); it.hasNext();) {
          controller.listFiles((File) it.next(), controller.maxDepth, files);
        }
        for (Iterator it = files.iterator(); it.hasNext();) {
          File f = (File) it.next();
          Long lastModified = (Long) controller.sent.get(f.getAbsoluteFile());
          if (lastModified != null && lastModified.longValue() == f.lastModified()) {
            it.remove();
          }
        }
        if (!files.isEmpty()) {
          try {
            controller.transfer((File[]) files.toArray(new File[files.size()]));
          } catch (ClientException e) {
            // A failed batch is only logged. transfer records none of that batch, so the next
            // round sends the whole batch again, including any file already uploaded.
            log.error(e);
          }
        }
      }
    } catch (InterruptedException e) {
    }
  }
}
