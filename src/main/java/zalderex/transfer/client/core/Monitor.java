/*
 * Reports upload progress. The constructor adds the monitor to the controller's events, so every
 * counted read adds to bytes. run, on its own thread, logs the running total each period until
 * done is set, then logs the final total, also after an interrupt.
 */
package zalderex.transfer.client.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Logs the bytes a controller has sent, every frequency ms, until its transfer is done.</p>
 */
public class Monitor implements Runnable, PropertyChangeListener {

  // logging
  private static final Log log = LogFactory.getLog(Monitor.class);

  private TransferController controller = null;

  private int frequency = 0;

  private long bytes = 0;

  public Monitor(TransferController controller, int frequency) {
    this.controller = controller;
    this.frequency = frequency;
    controller.events.add(this);
  }

  public synchronized void propertyChange(PropertyChangeEvent evt) {
    // The total grows with every target and every retry, since each one re-reads the file; e.g.
    // "alpha" and "be" sent to one target give 7.
    bytes += ((Number) evt.getNewValue()).longValue();
  }

  public void run() {
    try {
      while (!controller.done) {
        Thread.sleep(frequency);
        if (!controller.done) {
          log.info("Bytes sent: " + bytes);
        }
      }
    } catch (InterruptedException e) {
    }
    log.info("Transfer done, bytes sent: " + bytes);
  }
}
