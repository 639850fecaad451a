/*
 * Checks updatePackageInfo in three rounds on one stored package, reusing one server copy whose
 * status changes between rounds.
 */
package com.drabetro.tracker.manager;

import com.drabetro.tracker.AppTestCase;
import com.drabetro.tracker.model.Package;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * How the server's copy of a package is merged into the stored one.
 */
public class PackageManagerTest extends AppTestCase {

    @Test
    public void updatePackageInfoTakesServerFieldsButKeepsKnownStatusAndService() {
        Package stored = new Package(1, "20450000000071");
        stored.setStatus(Package.Status.SENT);
        stored.setService("express");
        stored.setSenderCity("Київ");
        stored.setPartnerID(2);
        stored.setLink("https://service.example/track?pkgttn=20450000000071");
        Date before = new Date(0);
        stored.setDate(before);

        Package server = new Package(1, "20450000000071");
        server.setStatus(null);
        server.setService(null);
        server.setHistory(null);
        // First round: the server sends no status, service or history. Status and service keep
        // their stored values, while sender city, partner, link and history take the server's
        // empty values. The status is unchanged, so neither the unread flag nor the date changes,
        // even with the flag true.
        PackageManager.getInstance().updatePackageInfo(stored, server, true);
        assertEquals(Package.Status.SENT, stored.getStatus());
        assertEquals("express", stored.getService());
        assertNull(stored.getSenderCity());
        assertNull(stored.getHistory());
        assertEquals(0, stored.getPartnerID());
        assertNull(stored.getLink());
        assertFalse(stored.isUnread());
        assertEquals(before, stored.getDate());

        server.setStatus(Package.Status.DELIVERED);
        // A new status moves the date forward, but with the flag false the package stays read.
        PackageManager.getInstance().updatePackageInfo(stored, server, false);
        assertEquals(Package.Status.DELIVERED, stored.getStatus());
        assertFalse(stored.isUnread());
        assertTrue(stored.getDate().after(before));

        server.setStatus(Package.Status.RECEIVED);
        // A new status with the flag true marks the package unread.
        PackageManager.getInstance().updatePackageInfo(stored, server, true);
        assertTrue(stored.isUnread());
    }
}
