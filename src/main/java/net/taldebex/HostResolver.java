/*
 * Keeps, for each hostname, an ordered list of addresses to try, and the head of the list is what
 * gets handed out next. Lists are loaded from RefereeStore on first lookup. promoteHost reorders
 * them after a success, demoteHost after a failure, and a fetched remote configuration replaces
 * them wholesale. A fetch starts once the stored interval has passed since the last update. That
 * is checked at construction and on every promote or demote. The fetch runs on AsyncExecutor, and
 * an atomic flag allows only one at a time. The synchronized methods and the parser share the
 * instance lock.
 */
package net.taldebex;

import app.crash.AsyncExecutor;
import app.crash.CrashConfig;
import app.crash.Logger;
import app.crash.NetworkChecker;
import app.crash.RefereeClient;
import app.crash.RefereeStore;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostResolver {

    /**
     * Epoch milliseconds of the last successful parse, persisted through RefereeStore.
     */
    public long lastUpdate;
    /**
     * Refresh interval in milliseconds; 86,400,000 (one day) when nothing is stored.
     */
    public long updateInterval;

    /**
     * Static, so shared by every instance. Keys are hostnames and values are candidate addresses
     * in preference order.
     */
    public final static Map<String, LinkedList<String>> hostCache = new ConcurrentHashMap<>();
    /**
     * Blocks overlapping fetches; set in fetchConfig and cleared when the posted task ends.
     */
    public AtomicBoolean fetching = new AtomicBoolean(false);

    public HostResolver() {
        lastUpdate = RefereeStore.loadLastUpdate();
        updateInterval = RefereeStore.loadUpdateInterval(24 * 60 * 60 * 1000L);
        refreshIfExpired();
    }

    private static class InstanceHolder {
        /**
         * Holder idiom: the resolver is built when getInstance first touches this nested class,
         * and the JVM initializes that class only once.
         */
        public static HostResolver instance = new HostResolver();

        public static HostResolver get() {
            return instance;
        }

    }

    public static HostResolver getInstance() {
        return HostResolver.InstanceHolder.get();
    }

    /**
     * A hostname seen for the first time gets its stored list copied into the cache. The head of
     * the list is returned, or null when the list is empty. After a fetch the head is usually the
     * hostname itself.
     */
    public synchronized String resolveHost(final String host) {
        if (!hostCache.containsKey(host)) {
            List<String> values = RefereeStore.loadHosts(host);
            hostCache.put(host, new LinkedList<>(values));
        }
        LinkedList<String> list = hostCache.get(host);
        if (null == list) {
            return null;
        }
        Logger.info("get host: %s in %s", list.peekFirst(), Arrays.toString(list.toArray()));
        return list.peekFirst();
    }

    /**
     * Moves a working address to the front. One already first stays put, one found later is moved
     * up, and an unknown one is inserted at the front, so the list can grow. Hosts with no cached
     * list are ignored.
     */
    public synchronized void promoteHost(String host, String address) {
        refreshIfExpired();

        LinkedList<String> list = hostCache.get(host);
        if (null == list) {
            return;
        }
        int index = list.indexOf(address);
        if (index > 0) {
            list.remove(index);
            list.addFirst(address);
        } else if (index < 0) {
            list.addFirst(address);
        }
    }


    /**
     * Moves a failing address to the back so the next resolveHost returns a different one.
     * Example: [host, a1] with host failing becomes [a1, host]. Addresses not in the list or
     * already last are left as they are.
     */
    public synchronized void demoteHost(String host, String address) {
        // 网络断开，不需要记录ip错误日志
        if (!NetworkChecker.isNetworkConnected(CrashConfig.appContext)) {
            return;
        }

        Logger.error("address failed : %s %s", host, address);

        refreshIfExpired();

        LinkedList<String> list = hostCache.get(host);
        if (null == list) {
            return;
        }
        int index = list.indexOf(address);
        if (index < 0) {
            return;
        }

        if (index != list.size() - 1) {
            list.remove(index);
            list.addLast(address);
        }
    }


    public final void refreshIfExpired() {
        long currentTime = System.currentTimeMillis();
        // Example: with a one-day interval, an update 25 hours ago triggers a fetch and one 23
        // hours ago does not.
        if (currentTime - lastUpdate > updateInterval) {
            fetchConfig();
        }
    }

    public final void fetchConfig() {
        // getAndSet returns the previous value, so only the caller that flips false to true goes
        // on.
        if (fetching.getAndSet(true)) {
            return;
        }
        Logger.info("referee fetch config--->");
        AsyncExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = RefereeClient.requestConfig();
                    // An empty response is replaced by a built-in configuration so the lists can
                    // still be rebuilt.
                    if (TextUtils.isEmpty(response)) {
                        Logger.debug("referee request failed, use default config");
                        response = "{\n" +
                                "    \"idc\":{\n" +
                                "        \"cosmos-compass-api.immomo.com\":[\n" +
                                "            {\n" +
                                "                \"host\":\"203.0.113.222\"\n" +
                                "            }\n" +
                                "        ]\n" +
                                "    },\n" +
                                "    \"referee.immomo.com\":[\n" +
                                "        \"203.0.113.197\"\n" +
                                "    ],\n" +
                                "    \"ec\":0,\n" +
                                "    \"em\":\"success\",\n" +
                                "    \"referee_update_interval\":86400,\n" +
                                "    \"version\":161,\n" +
                                "    \"idc_fails\":1,\n" +
                                "    \"referee_fails\":1\n" +
                                "}";
                    }
                    // Holding the instance lock keeps resolveHost, promoteHost and demoteHost from
                    // running while lists are being replaced.
                    synchronized (HostResolver.this) {
                        if (TextUtils.isEmpty(response)) {
                            return;
                        }
                        lastUpdate = System.currentTimeMillis();
                        RefereeStore.saveLastUpdate(lastUpdate);
                        JSONObject jsonObject = new JSONObject(response);
                        int version = jsonObject.optInt("version", 0);
                        RefereeStore.saveVersion(version);
                        // The interval arrives in seconds and is kept in milliseconds: 86400
                        // becomes 86,400,000.
                        updateInterval = jsonObject.optLong("referee_update_interval", 24 * 60 * 60) * 1000;
                        RefereeStore.saveUpdateInterval(updateInterval);

                        // getJSONObject throws when "idc" is missing. That exception is caught
                        // below after lastUpdate, version and interval were already saved, and
                        // neither host list changes.
                        JSONObject newIdcs = jsonObject.getJSONObject("idc");
                        JSONArray referee = jsonObject.optJSONArray("referee.immomo.com");
                        if (referee != null) {
                            LinkedList<String> addresses = new LinkedList<>();
                            String host = "referee.immomo.com";
                            // Each rebuilt list starts with the hostname itself, so the name is
                            // tried first and the downloaded addresses come into use after it is
                            // demoted.
                            addresses.addFirst(host);
                            for (int i = 0; i < referee.length(); i++) {
                                String address = referee.getString(i);
                                if (!TextUtils.isEmpty(address)) {
                                    Logger.info("download ip : %s -> %s", host, address);
                                    addresses.add(address);
                                }
                            }
                            hostCache.put(host, addresses);
                            RefereeStore.saveHosts(host, addresses);
                        }
                        JSONArray jsonArray = newIdcs.optJSONArray("cosmos-compass-api.immomo.com");
                        if (jsonArray != null) {
                            String host = "cosmos-compass-api.immomo.com";
                            hostCache.remove(host);
                            LinkedList<String> addresses = new LinkedList<>();
                            addresses.addFirst(host);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                if (item != null) {
                                    String address = item.optString("host");
                                    if (!TextUtils.isEmpty(address)) {
                                        Logger.info("download ip : %s -> %s", host, address);
                                        addresses.add(address);
                                    }
                                }
                            }
                            hostCache.put(host, addresses);
                            RefereeStore.saveHosts(host, addresses);
                        }
                    }
                } catch (Exception e) {
                    Logger.debug(e);
                } finally {
                    // Runs on success and failure alike, so a later expiry can start another
                    // fetch.
                    fetching.set(false);
                }
            }
        });
    }


}
