/*
 * Wraps a file's stream so every successful read is reported to each listener in the shared events
 * list. Listeners run synchronously on the reading thread, and each event's new value is the byte
 * count of that one read, not a running total.
 */
package zalderex.transfer.client.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * <p>Reads a file's stream and tells each PropertyChangeListener of events how many bytes each
 * read returned.</p>
 */
public class TriggeredInputStream extends FilterInputStream {

  private List events = null;

  public TriggeredInputStream(InputStream in, List events) {
    super(in);
    this.events = events;
  }

  public int read() throws IOException {
    int b = super.read();
    if (b != -1) {
      fire(1);
    }
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = super.read(b, off, len);
    // End of stream (-1) and empty reads fire nothing. Reads through read(byte[]) and
    // InputStream.transferTo land here and are counted.
    if (n > 0) {
      fire(n);
    }
    return n;
  }

  protected void fire(int bytes) {
    for (int i = 0; i < events.size(); i++) {
      ((PropertyChangeListener) events.get(i)).propertyChange(
        new PropertyChangeEvent(this, "bytes", null, Integer.valueOf(bytes)));
    }
  }
}
