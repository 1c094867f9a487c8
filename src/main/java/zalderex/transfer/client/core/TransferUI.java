package zalderex.transfer.client.core;

/**
 * <p>The type of a user interface class named by the caller; Conf only instantiates it.</p>
 */
public interface TransferUI {
}
