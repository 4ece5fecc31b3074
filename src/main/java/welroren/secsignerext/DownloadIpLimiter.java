package welroren.secsignerext;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Limits the number of different client IP addresses from which a document may be downloaded using a shared access link.
 * <p>
 * The list of known client IP addresses is kept in memory only and is reset once a day.
 */
public class DownloadIpLimiter extends Thread {

    /**
     * Maps each shared link value to the client addresses seen for it since the last daily reset.
     * All access synchronizes on this map, including the reset in run().
     */
    private Map<String, Set<InetAddress>> clientAddressesByLink = new HashMap<>();
    /** The maximum number of different IP addresses from which a single shared access link may be used per day. */
    private int maxDownloadsPerIp;

    public DownloadIpLimiter(PoolSettings poolSettings) {
        setName("DownloadIpLimiter-" + ThreadNames.idOf(this));
        this.maxDownloadsPerIp = poolSettings.getMaxDownloadsPerIp();
        Log.info("Each shared access link of a free user may be downloaded from " + maxDownloadsPerIp
                        + " different IP addresses per day.");
    }

    @Override
    public void run() {
        while (true) {
            try {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int.
                sleep(24 * 60 * 60 * 1000);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short. The list is still cleared below and the
                // loop goes on.
                Log.error("DownloadIpLimiter cleanup thread interrupted during sleep: " + e.getMessage());
            }
            synchronized (clientAddressesByLink) {
                clientAddressesByLink.clear();
            }
            Log.info("Shared link download client IP list reset. All clients are allowed to download from shared access links again.");
        }
    }

    /**
     * Throws IpLimitException when the link has already been used from maxDownloadsPerIp distinct
     * addresses and clientAddress is not one of them. An address already seen for the link since
     * the last reset is always let through.
     */
    public void checkAndRegisterDownload(String linkval, String createdByIds, InetAddress clientAddress) throws IpLimitException {
        boolean success = false; // default is false
        String errorMessage = null; // default is no error message
        synchronized (this.clientAddressesByLink) {
            // Get the set of IP addresses.
            Set<InetAddress> clientAddresses = this.clientAddressesByLink.get(linkval);
            // If the set of IP addresses does not exist for this link yet, create one.
            if (clientAddresses == null) {
                clientAddresses = new HashSet<InetAddress>();
                this.clientAddressesByLink.put(linkval, clientAddresses);
                // The first download of a link since the reset is always allowed, whatever
                // maxDownloadsPerIp is.
                success = true;
            } else if (clientAddresses.contains(clientAddress)) {
                // Always allow to repeat a download from an IP address already known for the current day.
                Log.warn("Repeated download using the shared access link " + linkval + " allowed from " + clientAddress.toString() +
                                " and granted by owner '" + createdByIds + "'");
                success = true;
            } else {
                // Lists the addresses already seen, for the log message only.
                StringBuilder stringBuilder = new StringBuilder();
                for (InetAddress ip : clientAddresses) {
                    stringBuilder.append(ip.getHostAddress() + " ");
                }
                // If the maximum number of downloads from different IP addresses has not been reached yet, add the new IP address.
                if (clientAddresses.size() < this.maxDownloadsPerIp) {
                    success = true;
                    Log.warn("Download using the shared access link " + linkval + " created by '" + createdByIds + "' still allowed but the document has " +
                                    "been downloaded from " + stringBuilder + " already within the last day.");
                } else {
                    errorMessage = "Download using the shared access link " + linkval + " created by '" + createdByIds + "' rejected since the document has " +
                                    "been downloaded from " + stringBuilder + " already within the last day.";
                    Log.error(errorMessage);
                }
            }
            // Also indicate that the IP address has been let through today; a refused one stays refused.
            if (success) {
                clientAddresses.add(clientAddress);
            }
        }
        if (!success) {
            // Thrown after the lock is released, so the log and map work is not repeated by
            // callers.
            throw new IpLimitException(errorMessage, 1070009, maxDownloadsPerIp);
        }
    }

}
