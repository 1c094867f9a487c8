/*
 * Holds one shared factory that creates a controller by reflection from a class name, a new
 * instance on each call through its public no-argument constructor.
 */
package zalderex.transfer.client.core;

/**
 * <p>Makes the transfer controllers that Conf names.</p>
 */
public class TransferFactory {

  private static TransferFactory instance = new TransferFactory();

  public static TransferFactory getInstance() {
    return instance;
  }

  public TransferController getTransferController(String className) {
    try {
      return (TransferController) Class.forName(className).getConstructor().newInstance();
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot instantiate " + className, e);
    }
  }
}
