/*
 * Adds tracking numbers to the local database and keeps stored packages in step with data fetched
 * from the network. addPackage creates or revives a Package, marks it pending, hands it to the
 * network manager and then writes it through DatabaseManager, while updatePackageInfo merges a
 * newly fetched Package into the stored one. One shared instance is created lazily by getInstance,
 * and its constructor needs TrackerApplication to already hold a DatabaseManager.
 */
package com.drabetro.tracker.manager;

import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.database.DatabaseManager;
import com.drabetro.tracker.model.Package;

import java.util.Date;
import java.util.regex.Pattern;

public class PackageManager {

    /**
     * Labels passed to addPackage as addingMethod and stored on the package unchanged.
     */
    public static final String ACTION_ADD_MANUAL = "Добавление вручную";
    public static final String ACTION_ADD_SCAN = "Сканирование штрихкода";
    public static final String ACTION_ADD_LINK = "Ссылка";

    private static PackageManager instance;
    /**
     * The * quantifier lets an empty string match, so isTTNValid("") returns true.
     */
    private Pattern ttnPattern = Pattern.compile("^[a-zA-Z0-9_]*$");

    private final DatabaseManager databaseManager;

    private PackageManager() {
        databaseManager = TrackerApplication.getInstance().getDatabaseManager();
    }

    public static PackageManager getInstance() {
        if (instance == null) {
            instance = new PackageManager();
        }
        return instance;
    }

    /**
     * A ttn with no stored row becomes a new pending package owned by the current user id from
     * preferences, with its ttn upper-cased. A stored row flagged deleted is undeleted and sent
     * again. A stored row that is not deleted is left untouched and no request is sent.
     */
    public void addPackage(String ttn, String addingMethod, boolean setAsUnread) {
        Package savedPackage = databaseManager.getPackage(ttn);

        if (savedPackage == null) {
            savedPackage = new Package(TrackerApplication.getInstance().getPreferenceManager().getCurrentUserId(), ttn.toUpperCase());
            savedPackage.setPending(true);
            savedPackage.setUnread(setAsUnread);
            savedPackage.setAddingMethod(addingMethod);

            TrackerApplication.getInstance().getNetworkManager().requestAddPackage(savedPackage);
            databaseManager.savePackage(savedPackage);
        } else {
            if (savedPackage.isDeleted()) {
                savedPackage.setPending(true);
                savedPackage.setDeleted(false);
                savedPackage.setUnread(setAsUnread);
                savedPackage.setAddingMethod(addingMethod);

                TrackerApplication.getInstance().getNetworkManager().requestAddPackage(savedPackage);
                databaseManager.updatePackage(savedPackage);
            }
        }
    }

    /**
     * Accepts only ASCII letters, digits and underscores across the whole string: "AB_12" passes,
     * "AB-12" fails.
     */
    public boolean isTTNValid(String ttn) {
        return ttnPattern.matcher(ttn).matches();
    }

    /**
     * Cities, history, partner id and link are always copied, even when they are null in
     * newPackage, while status and service are copied only when newPackage has a non-null value.
     */
    public void updatePackageInfo(Package oldPackage, Package newPackage, boolean setPackagesAsUnread) {
        oldPackage.setSenderCity(newPackage.getSenderCity());
        oldPackage.setReceiverCity(newPackage.getReceiverCity());
        // Only a real status change moves the date to now and may mark the package unread. Old
        // SENT with new DELIVERED gives DELIVERED and a new date, while a null new status keeps
        // SENT and the old date.
        if (oldPackage.getStatus() != newPackage.getStatus()) {
            if (newPackage.getStatus() != null) {
                oldPackage.setStatus(newPackage.getStatus());
                oldPackage.setDate(new Date());

                if (setPackagesAsUnread) {
                    oldPackage.setUnread(true);
                }
            }
        }
        oldPackage.setHistory(newPackage.getHistory());
        if (newPackage.getService() != null) {
            oldPackage.setService(newPackage.getService());
        }
        oldPackage.setPartnerID(newPackage.getPartnerID());
        oldPackage.setLink(newPackage.getLink());
    }
}
