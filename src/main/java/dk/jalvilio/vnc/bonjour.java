/*
 * Finds DNS-SD services of type _rfb._tcp. through the platform NsdManager and records each
 * resolved one as a name and IP address in the shared myconfig.bonjour_name, bonjour_ip and
 * bonjour_antal. The manager is fetched only when myconfig.param_use_bonjour is set; without it
 * the listener setup, discovery, stop and teardown methods return at once. initializeNsd must run
 * before discoverServices, because discovery passes the listener it creates. Each found service of
 * the right type is resolved with a fresh resolve listener, and each result with a host is merged
 * into the shared list by add_name.
 */
package dk.jalvilio.vnc;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.net.InetAddress;

public class bonjour
{
    private static final boolean DEBUG = false;

    /**
     * onServiceFound compares each reported type with this string exactly and ignores any other.
     */
    public static final String SERVICE_TYPE = "_rfb._tcp.";
    public static final String TAG = "mbonjour";
    NsdManager.RegistrationListener mRegistrationListener;
    NsdManager mNsdManager=null;
    NsdManager.ResolveListener mResolveListener;
    NsdManager.DiscoveryListener mDiscoveryListener;
    Context mContext;

    /**
     * Fetches the manager only when Bonjour is enabled in myconfig and the device runs KitKat or
     * later; a failed lookup is swallowed and leaves it null.
     */
    public bonjour(Context context)
    {
        mContext=context;
        if (myconfig.param_use_bonjour)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                try
                {
                    mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    /**
     * Rebinds the context and, on Jelly Bean or later with Bonjour enabled, retries the lookup
     * only when no manager is held yet; it sets up no listeners and starts no discovery.
     */
    public void check_state(Context context)
    {
        mContext=context;
        if (myconfig.param_use_bonjour)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                if (mNsdManager==null)
                {
                    try
                    {
                        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                    }
                    catch (Exception e) {}
                }
            }
        }
    }
    /**
     * The listeners that discovery uses; each found service is resolved with a new resolve listener.
     */
    public void initializeNsd()
    {
        if (mNsdManager == null) return;
        initializeResolveListener();
        initializeDiscoveryListener();
    }
    public void initializeDiscoveryListener()
    {
        if (mNsdManager == null) return;
        mDiscoveryListener = new NsdManager.DiscoveryListener()
        {
            @Override
            public void onDiscoveryStarted(String regType)
            {
            }

            @Override
            public void onServiceFound(NsdServiceInfo service)
            {
                if (!service.getServiceType().equals(SERVICE_TYPE)) return;
                // a listener serves one resolve at a time, so each found service gets its own
                initializeResolveListener();
                mNsdManager.resolveService(service, mResolveListener);
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType)
            {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                mDiscoveryListener = null; // not running, so there is nothing to stop
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                // Asks the manager to stop again with this same listener.
                mNsdManager.stopServiceDiscovery(this);
            }
        };
    }
    public void initializeResolveListener()
    {
        if (mNsdManager == null) return;
        mResolveListener = new NsdManager.ResolveListener()
        {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // a resolve is already running; retry shortly
                if (errorCode==NsdManager.FAILURE_ALREADY_ACTIVE)
                {
                    // Sleeps 200 ms on the callback's thread and resolves again with this same
                    // listener; any other error code drops the service.
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e3) {}
                    mNsdManager.resolveService(serviceInfo, this);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo)
            {
                InetAddress host;
                String ip;
                String servicename;

                // Services without a host are skipped, so only resolved addresses reach add_name.
                if (serviceInfo==null) return;
                host=serviceInfo.getHost();
                if (host==null)
                {
                    return;
                }
                ip=host.getHostAddress();
                servicename=serviceInfo.getServiceName();
                // The escape sequence \032 in the reported name is turned into a space before the
                // name is stored.
                servicename=servicename.replace("\\032"," ");
                add_name(ip,servicename);
            }
        };
    }
    /**
     * Merges one resolved service into the shared list: the name is trimmed, a null name is never
     * stored, and a match by name or by IP updates that entry instead of adding one.
     */
    private void add_name(String ip, String servicename)
    {
        boolean is_new;
        is_new=true;
        if (servicename!=null) servicename=servicename.trim();
        else is_new=false;
        // Name match comes first: the first entry with the same trimmed name takes the new IP, and
        // the loop condition stops there.
        for (int j=0;(is_new) && (j < myconfig.bonjour_antal); j++)
        {
            if (myconfig.bonjour_name[j]==null) continue;
            if (servicename.compareTo(myconfig.bonjour_name[j]) == 0)
            {
                myconfig.bonjour_ip[j] = ip;
                is_new=false;
            }
        }
        // A null IP is never appended, and the IP pass below needs a non-null ip.
        if (ip == null) is_new = false;
        // Otherwise the first entry with the same IP is renamed; e.g. with Office stored at
        // address A, a report of Den at A renames it, while Den at a new address B is appended at
        // index bonjour_antal.
        for (int j=0; (is_new) && (j < myconfig.bonjour_antal); j++)
        {
            if (myconfig.bonjour_ip[j] == null) continue;
            if (ip.compareTo(myconfig.bonjour_ip[j]) == 0)
            {
                myconfig.bonjour_name[j] = servicename;
                is_new=false;
            }
        }
        if (!is_new) return;
        // The list stops growing at the length of the shorter array, and any new service past that
        // point is dropped.
        if (myconfig.bonjour_antal >= myconfig.bonjour_name.length) return;
        if (myconfig.bonjour_antal >= myconfig.bonjour_ip.length) return;
        myconfig.bonjour_name[myconfig.bonjour_antal]=servicename;
        myconfig.bonjour_ip[myconfig.bonjour_antal]=ip;
        myconfig.bonjour_antal++;
    }

    public void discoverServices()
    {
        if (mNsdManager == null) return;
        // Each run restarts the list at zero entries, and old slots are overwritten as new
        // services resolve.
        myconfig.bonjour_antal=0;
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD,mDiscoveryListener);
    }

    public void stopDiscovery()
    {
        // Skips when there is no manager or when a failed start cleared the listener, so no stop
        // is requested for discovery that never ran.
        if (mNsdManager == null || mDiscoveryListener == null) return;
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    }
    public void tearDown()
    {
        // nothing is registered while Bonjour is off or no service was registered
        if (mNsdManager == null || mRegistrationListener == null) return;
        mNsdManager.unregisterService(mRegistrationListener);
    }
}
