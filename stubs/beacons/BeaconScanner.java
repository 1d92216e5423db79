// Stand-in for the phone's Bluetooth LE beacon region monitoring (a device): a test puts beacons in or out of range.
package beacons;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Monitors regions given as "uuid[,major[,minor]]" (a missing part matches any value, the uuid is
 * compared ignoring case). When a beacon in range first matches a region, the listener is told on
 * the main looper, with the region's own parts (null where the region leaves them open). Leaving
 * the region (no matching beacon in range any more) lets a later entry be reported again.
 */
public class BeaconScanner {

    public interface Listener {
        void beaconScannerDidEnterRegion(String uuid, String major, String minor);
    }

    private static final BeaconScanner _shared = new BeaconScanner();

    private Listener _listener;
    private final ArrayList<String> _regions = new ArrayList<>();
    private final HashSet<String> _regionsInside = new HashSet<>();
    private final HashSet<String> _beaconsInRange = new HashSet<>();

    public static BeaconScanner getShared() {
        return _shared;
    }

    public synchronized void startMonitoring(Listener listener, List<String> regions) {
        _listener = listener;
        _regions.clear();
        _regions.addAll(regions);
        _regionsInside.clear();
        update();
    }

    public synchronized void stopMonitoring(Listener listener) {
        if (_listener != listener) return;
        _listener = null;
        _regions.clear();
        _regionsInside.clear();
    }

    public synchronized void setBeaconInRange(String uuid, int major, int minor, boolean inRange) {
        String beacon = uuid.toLowerCase(Locale.ROOT) + "," + major + "," + minor;
        if (inRange) _beaconsInRange.add(beacon); else _beaconsInRange.remove(beacon);
        update();
    }

    private void update() {
        for (String region : _regions) {
            boolean inside = false;
            String[] parts = region.split(",");
            for (String beacon : _beaconsInRange) {
                String[] beaconParts = beacon.split(",");
                boolean matches = true;
                for (int i = 0; i < parts.length && i < 3; i++) {
                    matches &= (i == 0 ? parts[i].toLowerCase(Locale.ROOT) : parts[i]).equals(beaconParts[i]);
                }
                inside |= matches;
            }
            if (!inside) {
                _regionsInside.remove(region);
            } else if (_regionsInside.add(region) && _listener != null) {
                final Listener listener = _listener;
                final String uuid = parts[0];
                final String major = parts.length > 1 ? parts[1] : null;
                final String minor = parts.length > 2 ? parts[2] : null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.beaconScannerDidEnterRegion(uuid, major, minor);
                    }
                });
            }
        }
    }
}
