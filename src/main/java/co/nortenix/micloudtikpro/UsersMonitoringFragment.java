/*
 * Supplies NetworkMonitorFragment with the active-hotspot query and a formatter that turns each
 * returned record into one row of user, address, uptime and both byte counters.
 */
package co.nortenix.micloudtikpro;

import java.util.Map;

/** Lists the router's active hotspot users, one row each, as NetworkMonitorFragment lists interfaces. */
public class UsersMonitoringFragment extends NetworkMonitorFragment {

    @Override
    String command() {
        return "/ip/hotspot/active/print";
    }

    @Override
    String row(Map<String, String> user) {
        return getString(R.string.active_user_row, user.get("user"), user.get("address"),
                user.get("uptime"), user.get("bytes-in"), user.get("bytes-out"));
    }
}
