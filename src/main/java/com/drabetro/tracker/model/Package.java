/*
 * Holds one tracked shipment: its tracking number, owner, status, route cities, carrier service,
 * partner, link and a history of status changes. Fields marked @Expose carry JSON names matching
 * the server's snake_case keys, while the unread, deleted, pending, user, adding-method and alias
 * fields are local state set by PackageManager. equals and hashCode compare only the tracking
 * data, so two packages that differ just in local flags, date, link or partner id count as equal.
 */
package com.drabetro.tracker.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.drabetro.tracker.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Package {

    // @formatter:off
    @Expose private String link;

    @Expose @SerializedName("partner_id") private int partnerID;

    /**
     * Not exposed; PackageManager sets it from the caller's setAsUnread flag or when a status
     * change arrives.
     */
    private boolean isUnread;

    @Expose
    @SerializedName("receiver_city") private String receiverCity;
    @Expose
    @SerializedName("sender_city") private String senderCity;

    /**
     * Packages built with the constructor start as PROCESSING, but getStatus can still return null
     * because setStatus accepts null.
     */
    @Expose
    private Status status = Status.PROCESSING;

    /**
     * Serialized as "create_date"; PackageManager.updatePackageInfo resets it to the current time
     * whenever the status changes.
     */
    @Expose
    @SerializedName("create_date") private Date date = new Date();

    @Expose private List<History> history = new ArrayList<>();

    @Expose private String service;

    private boolean isDeleted;

    private boolean isPending;

    private int userId;

    /**
     * Must not be null, because equals and hashCode dereference it directly.
     */
    @Expose private String ttn;

    private String addingMethod;
    private String alias;
    // @formatter:on

    public static final String LINK_PARAM_TTN = "pkgttn";

    /**
     * PackageManager passes the ttn already upper-cased, so numbers it stores use capital letters.
     */
    public Package(int userId, String ttn) {
        this.userId = userId;
        this.ttn = ttn;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getPartnerID() {
        return partnerID;
    }

    public void setPartnerID(int partnerID) {
        this.partnerID = partnerID;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean isPending) {
        this.isPending = isPending;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getAddingMethod() {
        return addingMethod;
    }

    public void setAddingMethod(String addingMethod) {
        this.addingMethod = addingMethod;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Nullable
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getUserId() {
        return userId;
    }

    public String getTTN() {
        return ttn;
    }

    public String getSenderCity() {
        return senderCity;
    }

    public void setSenderCity(String senderCity) {
        this.senderCity = senderCity;
    }

    public String getReceiverCity() {
        return receiverCity;
    }

    public void setReceiverCity(String receiverCity) {
        this.receiverCity = receiverCity;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean unread) {
        isUnread = unread;
    }

    /**
     * Maps a status to its display string resource. EXPIRED and any value not listed fall to the
     * default and show status_expired, and a null status throws NullPointerException at the
     * switch.
     */
    public static int getStringResByStatus(Status status) {
        int statusText;
        switch (status) {
            case SENT:
                statusText = R.string.status_sent;
                break;
            case DELIVERED:
                statusText = R.string.status_delivered;
                break;
            case RECEIVED:
                statusText = R.string.status_received;
                break;
            case PROCESSING:
                statusText = R.string.status_processing;
                break;
            default:
                statusText = R.string.status_expired;
                break;
        }
        return statusText;
    }

    public List<History> getHistory() {
        return history;
    }

    public void setHistory(List<History> history) {
        this.history = history;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Package)) {
            return false;
        }

        Package aPackage = (Package) o;

        // Lists compare element by element through History.equals, so histories with the same
        // dates and statuses in the same order match.
        if (history != null ? !history.equals(aPackage.history) : aPackage.history != null) {
            return false;
        }
        if (receiverCity != null ? !receiverCity.equals(aPackage.receiverCity)
                : aPackage.receiverCity != null) {
            return false;
        }
        if (senderCity != null ? !senderCity.equals(aPackage.senderCity)
                : aPackage.senderCity != null) {
            return false;
        }
        if (service != null ? !service.equals(aPackage.service) : aPackage.service != null) {
            return false;
        }
        if (status != aPackage.status) {
            return false;
        }

        return ttn.equals(aPackage.ttn);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal packages get equal hash codes. Each step
        // multiplies by 31 before adding the next field's hash, with 0 for a null field.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (service != null ? service.hashCode() : 0);
        result = 31 * result + ttn.hashCode();
        result = 31 * result + (senderCity != null ? senderCity.hashCode() : 0);
        result = 31 * result + (receiverCity != null ? receiverCity.hashCode() : 0);
        result = 31 * result + (history != null ? history.hashCode() : 0);
        return result;
    }

    /**
     * Each constant maps to the lower-case name the server sends, for example "delivered" to
     * DELIVERED.
     */
    public enum Status {
        @SerializedName("processing")
        PROCESSING,
        @SerializedName("sent")
        SENT,
        @SerializedName("delivered")
        DELIVERED,
        @SerializedName("received")
        RECEIVED,
        @SerializedName("expired")
        EXPIRED
    }

    /**
     * Non-static inner class, so each instance carries a reference to an enclosing Package.
     */
    public class History {
        @Expose private Date date;
        @Expose private Status status;

        public Date getDate() {
            return date;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * Two entries are equal when both date and status match; date must be non-null here, and
         * hashCode also needs a non-null status.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof History)) {
                return false;
            }

            History history = (History) o;

            if (!date.equals(history.date)) {
                return false;
            }
            return status == history.status;
        }

        @Override
        public int hashCode() {
            int result = date.hashCode();
            result = 31 * result + status.hashCode();
            return result;
        }
    }
}
