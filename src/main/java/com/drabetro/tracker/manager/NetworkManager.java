/*
 * Sends the app's requests to the tracker server and turns the replies into events on the default
 * EventBus, or into database and file updates. Most calls build a URL from getServerUrl and send
 * it through one shared AsyncHttpClient. EventBasedTextHttpResponseHandler then parses the JSON
 * reply into the given NetworkResponse subclass and posts it, or posts a FAIL instance of that
 * class; several methods override its onSuccess to update stored packages, partners or services
 * instead. Registration, profile creation and package adding skip a request while an identical one
 * is still in flight. Package sync runs through requestHistory, which marks packages missing on
 * the server as deleted and pending, and then executePendingRequests, which sends those deletions
 * and any pending additions. Partner and service lookups queue icon URLs whose downloads are saved
 * to private files, and IconUpdatedEvent fires when that queue empties.
 */
package com.drabetro.tracker.manager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.drabetro.tracker.R;
import com.drabetro.tracker.TrackerApplication;
import com.drabetro.tracker.database.DatabaseManager;
import com.drabetro.tracker.event.IconUpdatedEvent;
import com.drabetro.tracker.event.network.AddTTNResponse;
import com.drabetro.tracker.event.network.DeviceRegistrationResponse;
import com.drabetro.tracker.event.network.HistoryResponse;
import com.drabetro.tracker.event.network.NetworkResponse;
import com.drabetro.tracker.event.network.PackagesDeletedResponse;
import com.drabetro.tracker.event.network.PartnersResponse;
import com.drabetro.tracker.event.network.ProfileConfirmResponse;
import com.drabetro.tracker.event.network.ProfileRegistrationResponse;
import com.drabetro.tracker.event.network.TrackerServicesResponse;
import com.drabetro.tracker.model.Package;
import com.drabetro.tracker.model.Partner;
import com.drabetro.tracker.model.TrackerService;
import com.drabetro.tracker.receiver.AlarmReceiver;
import com.drabetro.tracker.receiver.NotificationID;
import com.drabetro.tracker.util.GsonConfig;
import com.drabetro.tracker.util.ImageUtils;
import com.drabetro.tracker.util.Logger;
import com.drabetro.tracker.util.NetworkUtils;
import com.drabetro.tracker.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Keeps no static state: each instance has its own client, download set and request pool, so
 * duplicate suppression works only among calls made on the same instance.
 */
public class NetworkManager {

    private static final String TAG = "Network";
    /**
     * Internal codes that processFailure(int, Class) maps to a user message; HTTP status codes
     * passed through the same path match neither of them.
     */
    public static final int NETWORK_ERROR_CODE_CONNECTION = 0;
    public static final int NETWORK_ERROR_CODE_SERVER_EXCEPTION = 1;

    /**
     * When no system property is set, this picks which of the two built-in base URLs getServerUrl
     * returns.
     */
    private boolean isDebug = false;

    /**
     * A base URL in this system property replaces the built-in ones, so a run can point the app at
     * another server.
     */
    public static final String PROPERTY_SERVER_URL = "tracker.server.url";

    /**
     * Used to send requests, open private files, read string resources and reach the alarm
     * service.
     */
    private Context context;
    private AsyncHttpClient httpClient;
    private EventBus eventBus;
    private Gson gson;
    /**
     * Holds image URLs that are still to be saved. An entry is removed once its download has
     * succeeded or failed, and IconUpdatedEvent fires when the set becomes empty.
     */
    private Set<String> imagesDownloadingQueue = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Keys of in-flight requests, each the URL followed by the parameters' text. addToRequestsPool
     * adds a key, and the handler's onSuccess or onFailure removes it again.
     */
    private List<String> uniqueRequestsPool = new ArrayList<>();


    /**
     * context is assigned before initHttpClient because building the client reads the app version
     * code from it.
     */
    public NetworkManager(Context context) {
        this.context = context;
        initHttpClient();
        this.gson = GsonConfig.getDefault();
        this.eventBus = EventBus.getDefault();
    }


    private void initHttpClient() {
        httpClient = new AsyncHttpClient();
        // Set once here, so every request from this client carries the app version code as a
        // header.
        httpClient.addHeader("versionCode", String.valueOf(Utils.getCurrentVersionCode(context)));
    }


    public String getServerUrl() {
        // A non-empty value in the system property wins; otherwise isDebug picks between the two
        // built-in base URLs. Every endpoint appends its own path to this value.
        return System.getProperty(PROPERTY_SERVER_URL,
                isDebug ? "https://staging.service.example/api/" : "https://service.example/api/");
    }


    public void registerInstallation(String token, String campaignCode) {
        // Only registers when no user id is stored yet, i.e. the stored id is zero or negative, so
        // an already registered install sends nothing.
        if (TrackerApplication.getInstance().getPreferenceManager().getCurrentUserId() <= 0) {
            String url = getServerUrl() + "user/register";
            RequestParams params = new RequestParams();
            params.put("device_token", token);
            if (!TextUtils.isEmpty(campaignCode)) {
                params.put("code", campaignCode);
            }
            // A second call with the same token and code is dropped while the first is pending;
            // the base handler then posts DeviceRegistrationResponse, or a FAIL one, and frees the
            // key.
            if (addToRequestsPool(url, params)) {
                httpClient.get(context, url, params,
                        new EventBasedTextHttpResponseHandler(DeviceRegistrationResponse.class, url,
                                params.toString()));
            }
        }
    }


    public void requestPartners(final int partnerID) {
        final String url = getServerUrl() + "partner";
        // Fetches the whole partner list with no parameters. The override below posts no
        // PartnersResponse on success; only a failure reaches listeners, through the base
        // onFailure.
        httpClient.get(context, url, null,
                new EventBasedTextHttpResponseHandler(PartnersResponse.class, url, null) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Logger.logNetworkResponse(TAG, url, null, responseString);
                        final PartnersResponse event = createEventFromJson(responseString, PartnersResponse.class);
                        // An unparsable reply, an empty list or a list without partnerID ends here
                        // silently. Only the first partner with a matching id is stored.
                        if (event != null && event.getPartners().size() > 0) {
                            for (Partner partner : event.getPartners()) {
                                if (partner.getId() == partnerID) {
                                    TrackerApplication.getInstance().getPartnersManager().storePartner(partnerID, partner);
                                    imagesDownloadingQueue.add(partner.getActiveImage());
                                    imagesDownloadingQueue.add(partner.getNormalImage());
                                    imagesDownloadingQueue.add(partner.getDefaultImage());
                                    // Starts a download for every URL now in the set, including
                                    // any queued earlier and still pending, not only the three
                                    // just added.
                                    executePendingImagesDownload();
                                    return;
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Downloads proceed in parallel; each removes its own URL when it finishes.
     */
    private void executePendingImagesDownload() {
        for (String imageUrl : imagesDownloadingQueue) {
            requestImageDownload(imageUrl);
        }
    }


    public void requestTrackerServices(final String serviceName) {
        final String url = getServerUrl() + "trackservices";
        httpClient.get(context, url, null,
                new EventBasedTextHttpResponseHandler(TrackerServicesResponse.class, url, null) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Logger.logNetworkResponse(TAG, url, null, responseString);
                        final TrackerServicesResponse event =
                                createEventFromJson(responseString, TrackerServicesResponse.class);
                        if (event != null && event.getServices().size() > 0) {
                            Map<String, TrackerService> services = event.getServices();
                            for (Map.Entry<String, TrackerService> eachService : services.entrySet()) {
                                // Picks the map entry whose key matches serviceName according to
                                // Utils.isStringEquals, and stores that service under the
                                // requested name.
                                if (Utils.isStringEquals(eachService.getKey(), serviceName)) {
                                    TrackerApplication.getInstance().getTrackerServicesManager()
                                            .storeService(serviceName, eachService.getValue());

                                    imagesDownloadingQueue.add(eachService.getValue().getActiveImage());
                                    imagesDownloadingQueue.add(eachService.getValue().getNormalImage());
                                    imagesDownloadingQueue.add(eachService.getValue().getDefaultImage());

                                    executePendingImagesDownload();
                                    return;
                                }
                            }
                        }
                    }
                });
    }


    public void requestImageDownload(final String imageUrl) {
        // A null or empty URL starts no request.
        if (!TextUtils.isEmpty(imageUrl)) {
            httpClient.get(context, imageUrl, null, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    Logger.logNetworkResponse(TAG, imageUrl, null,
                            "Response code "+statusCode);
                    // The file name comes from the URL. A later download of the same URL
                    // replaces the earlier file. The file is closed even when the write fails.
                    try (FileOutputStream fOut = context.openFileOutput(ImageUtils.getFilenameFromUrl(imageUrl),
                            Context.MODE_PRIVATE)) {
                        fOut.write(binaryData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    Logger.logNetworkResponse(TAG, imageUrl, null,
                            "Response code "+statusCode);
                }

                @Override
                public void onFinish() {
                    // Runs after onSuccess or onFailure, so a failed image, which keeps its
                    // default, holds back no event for the others. IconUpdatedEvent is posted
                    // once no URL is left.
                    imagesDownloadingQueue.remove(imageUrl);
                    if (imagesDownloadingQueue.size() == 0) {
                        eventBus.post(new IconUpdatedEvent());
                    }
                }
            });
        }
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void processFailure(String message, Class<? extends NetworkResponse> responseClass, int statusCode) {
        try {
            // Reflection needs an accessible no-argument constructor on responseClass. If creation
            // fails, the exception is swallowed and no failure event is posted at all.
            final NetworkResponse failEvent = responseClass.newInstance();
            failEvent.setStatus(NetworkResponse.ResponseStatus.FAIL);
            failEvent.setMessage(message);
            failEvent.setErrorCode(statusCode);
            eventBus.post(failEvent);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
        }
    }


    /**
     * Downloads the user's full package list and reconciles it with the local database.
     * setPackagesAsUnread is passed to PackageManager for packages whose data changed.
     */
    public void requestHistory(final boolean setPackagesAsUnread) {
        final int currentUserId = TrackerApplication.getInstance().getPreferenceManager().getCurrentUserId();
        // With no user, a FAIL HistoryResponse with no message or error code is posted at once and
        // no request is made. A negative id is still sent to the server.
        if (currentUserId == 0) {
            final HistoryResponse failEvent = new HistoryResponse();
            failEvent.setStatus(NetworkResponse.ResponseStatus.FAIL);
            eventBus.post(failEvent);
        } else {
            final String url = getServerUrl() + "number/history";
            final JsonObject requestObject = new JsonObject();
            requestObject.addProperty("user_id", currentUserId);
            // A limit this large asks the server for the complete history in one reply.
            requestObject.addProperty("limit", 100000);

            // The JSON object goes out as the raw POST body, with the application/json content
            // type.
            httpClient.post(context, url, new ByteArrayEntity(requestObject.toString().getBytes()), "application/json",
                    new EventBasedTextHttpResponseHandler(HistoryResponse.class, url, requestObject.toString()) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            Logger.logNetworkResponse(TAG, url, requestObject.toString(), responseString);
                            final HistoryResponse event = createEventFromJson(responseString, HistoryResponse.class);
                            if (event != null) {
                                boolean isUpdated = false;
                                boolean isHasPackagesForDeleting = false;
                                DatabaseManager databaseManager = TrackerApplication.getInstance().getDatabaseManager();
                                // The reconciliation below runs only for a non-empty list. An
                                // empty or missing list marks nothing as deleted, yet the event is
                                // still posted below with isUpdated false.
                                if (event.getPackages() != null && event.getPackages().size() > 0) {
                                    // Get stored packages
                                    List<Package> storedPackages = TrackerApplication.getInstance()
                                            .getDatabaseManager().getNotDeletedPackages();
                                    Package storedPackage;

                                    for (Package updatedPackage : event.getPackages()) {
                                        storedPackage = null;
                                        // Linear search by TTN; the first stored package with an
                                        // equal TTN is taken as the match.
                                        for (Package eachStoredPackage : storedPackages) {
                                            if (eachStoredPackage.getTTN().equals(updatedPackage.getTTN())) {
                                                storedPackage = eachStoredPackage;
                                                break;
                                            }
                                        }

                                        if (storedPackage == null) {
                                            // This is new package received from server
                                            updatedPackage.setUserId(TrackerApplication.getInstance()
                                                    .getPreferenceManager().getCurrentUserId());
                                            // Save new package (with new TTN)
                                            if (updatedPackage.getDate() == null) {
                                                // The current time is used when the server gives no
                                                // date for a new package.
                                                updatedPackage.setDate(new Date());
                                            }
                                            databaseManager.savePackage(updatedPackage, true);
                                            TrackerApplication.getInstance().getTrackerServicesManager()
                                                    .checkService(updatedPackage.getService());

                                            TrackerApplication.getInstance().getPartnersManager()
                                                    .checkPartner(updatedPackage.getPartnerID());
                                            isUpdated = true;
                                        } else {
                                            // We already have this package in database. Now check if it was updated.
                                            // Remove it from the stored list so it won't be finally marked as deleted
                                            storedPackages.remove(storedPackage);
                                            // An unchanged package is not written again. A changed
                                            // one has the server data merged into the stored
                                            // object by PackageManager, and that stored object is
                                            // then saved.
                                            if (!storedPackage.equals(updatedPackage)) {
                                                PackageManager.getInstance().updatePackageInfo(storedPackage, updatedPackage,
                                                        setPackagesAsUnread);
                                                databaseManager.updatePackage(storedPackage);
                                                isUpdated = true;
                                            }
                                        }
                                    }
                                    // Mark all packages that do not exist on server as deleted and pending
                                    if (storedPackages.size() > 0) {
                                        // Example: stored A, B and C against server A and C leaves
                                        // B here; B becomes deleted and pending, and is kept in
                                        // the database until the delete request succeeds.
                                        for (Package storedPackageForDeleting : storedPackages) {
                                            storedPackageForDeleting.setDeleted(true);
                                            storedPackageForDeleting.setPending(true);
                                            databaseManager.updatePackage(storedPackageForDeleting);
                                        }
                                        isHasPackagesForDeleting = true;
                                    }
                                }

                                if (isHasPackagesForDeleting) {
                                    // Execute remove after timeout
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            executePendingRequests();
                                        }
                                    }, 500);
                                }

                                // True when at least one package was new or changed, which lets
                                // listeners skip redrawing after a no-op sync.
                                event.setIsUpdated(isUpdated);
                                eventBus.post(event);
                            } else {
                                // A reply that Gson rejects is reported as a server error with a
                                // HistoryResponse FAIL event.
                                processFailure(NETWORK_ERROR_CODE_SERVER_EXCEPTION, HistoryResponse.class);
                            }
                        }
                    });
        }
    }


    /**
     * Retries on the main thread's looper after delay milliseconds, whatever thread the caller
     * runs on.
     */
    private void requestTTNInfo(final String ttn, final int nextAttemptsCount, long delay) {
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestTTNInfo(ttn, nextAttemptsCount);
            }
        }, delay);
    }


    /**
     * Asks the server about one TTN and updates the stored package. While the server reports
     * PROCESSING it polls again with one attempt fewer.
     */
    public void requestTTNInfo(final String ttn, final int attemptsCount) {
        // An empty TTN, no attempts left or no network connection ends the polling chain without a
        // request.
        if (!TextUtils.isEmpty(ttn) && attemptsCount > 0 && NetworkUtils.isNetworkConnected(context)) {
            final String url = getServerUrl() + "number/history";
            final ArrayList<String> list = new ArrayList<>();
            list.add(ttn);

            final JsonObject listObject = new JsonObject();
            // The server expects a list, so the single TTN is sent as a one-element JSON array.
            listObject.add("list", gson.toJsonTree(list).getAsJsonArray());
            listObject.addProperty("user_id", TrackerApplication.getInstance().getPreferenceManager().getCurrentUserId());

            httpClient.post(context, url, new ByteArrayEntity(listObject.toString().getBytes()), "application/json",
                    new EventBasedTextHttpResponseHandler(HistoryResponse.class, url, listObject.toString()) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            Logger.logNetworkResponse(TAG, url, listObject.toString(), responseString);
                            final HistoryResponse event = createEventFromJson(responseString, HistoryResponse.class);
                            // The onSuccess override posts no HistoryResponse, so listeners learn
                            // of changes only through the database update below.
                            if (event != null && event.isSuccess() &&
                                    event.getPackages() != null && event.getPackages().size() > 0) {
                                DatabaseManager dbManager = TrackerApplication.getInstance().getDatabaseManager();
                                // Only the first returned package is used, and only when a package
                                // with its TTN is already stored.
                                Package updatedPackage = event.getPackages().get(0);
                                // Get the stored package with the same TTN
                                Package storedPackage = dbManager.getPackage(updatedPackage.getTTN());
                                if (storedPackage != null && updatedPackage.getStatus() != null) {
                                    // The switch checks the status the server reports. A null
                                    // status or any status not listed does nothing.
                                    switch (updatedPackage.getStatus()) {
                                        case PROCESSING:
                                            // Example from requestAddPackage with 5 attempts:
                                            // calls run with 5, 4, 3, 2 and 1 attempts, 2 s apart.
                                            // The call with 1 computes next as 0, so at most five
                                            // requests are made.
                                            int next = attemptsCount - 1;
                                            if (next > 0) {
                                                requestTTNInfo(ttn, next, 2000);
                                            }
                                            break;
                                        case SENT:
                                        case RECEIVED:
                                        case DELIVERED:
                                            // Final states are merged in and marked unread, then
                                            // the stored object is saved.
                                            PackageManager.getInstance().updatePackageInfo(storedPackage, updatedPackage, true);
                                            dbManager.updatePackage(storedPackage);
                                            break;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Logger.logNetworkResponse(TAG, url, listObject.toString(), responseString);
                        }
                    });
        }
    }


    /**
     * Asks the server to delete all given TTNs in one POST. This request does not go through the
     * duplicate check.
     */
    public void requestRemovePackages(final List<String> ttnList) {
        final int currentUserId = TrackerApplication.getInstance().getPreferenceManager().getCurrentUserId();
        final String url = getServerUrl() + "number/delete";
        final JsonObject requestObject = new JsonObject();

        requestObject.addProperty("user_id", currentUserId);
        // Gson turns the TTN list into a JSON array, e.g. ["A1","B2"].
        requestObject.add("list", gson.toJsonTree(ttnList).getAsJsonArray());

        httpClient.post(context, url, new ByteArrayEntity(requestObject.toString().getBytes()), "application/json",
                new EventBasedTextHttpResponseHandler(PackagesDeletedResponse.class, url, requestObject.toString()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        Logger.logNetworkResponse(TAG, url, requestObject.toString(), responseString);
                        final PackagesDeletedResponse response = createEventFromJson(responseString,
                                PackagesDeletedResponse.class);
                        // Only a successful reply clears the pending flag, so a failed delete
                        // leaves the packages pending for the next executePendingRequests. No
                        // event is posted on success.
                        if (response != null && response.isSuccess()) {
                            DatabaseManager dbManager = TrackerApplication.getInstance().getDatabaseManager();
                            for (String ttn: ttnList) {
                                dbManager.setPackageNotPending(ttn);
                            }
                        }
                    }
                });

    }


    /**
     * Sends local changes that have not reached the server yet; with no network connection it does
     * nothing.
     */
    public void executePendingRequests() {
        if (NetworkUtils.isNetworkConnected(context)) {
            List<Package> pendingPackages = TrackerApplication.getInstance().getDatabaseManager().getPendingPackages();
            List<String> pendingTtnForDelete = new ArrayList<>();
            // Pending packages marked deleted are collected for one batch delete; every other
            // pending package gets its own add request.
            for (Package pendingPackage: pendingPackages) {
                if (pendingPackage.isDeleted()) {
                    pendingTtnForDelete.add(pendingPackage.getTTN());
                } else {
                    requestAddPackage(pendingPackage);
                }
            }
            // With no deletions pending, no delete request is made.
            if (pendingTtnForDelete.size() > 0) {
                requestRemovePackages(pendingTtnForDelete);
            }
        }
    }


    /**
     * Registers a package's TTN with the server and, on success, fills the local package with the
     * server's data.
     */
    public void requestAddPackage(final Package mPackage) {
        final int currentUserId = TrackerApplication.getInstance().getPreferenceManager().getCurrentUserId();
        // Without a stored user or a network connection nothing is sent, and the package stays
        // pending for a later executePendingRequests.
        if (currentUserId != 0 &&
                NetworkUtils.isNetworkConnected(context)) {
            final String url = getServerUrl() + "number/save";
            final RequestParams params = new RequestParams();
            params.put("user_id", currentUserId);
            params.put("ttn", mPackage.getTTN());
            // A second add for the same user and TTN is dropped while the first is in flight. A
            // failure goes to the base onFailure, which posts a FAIL AddTTNResponse and frees the
            // key.
            if (addToRequestsPool(url, params)) {
                httpClient.get(context, url, params,
                        new EventBasedTextHttpResponseHandler(AddTTNResponse.class, url, params.toString()) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                Logger.logNetworkResponse(TAG, url, params.toString(), responseString);
                                final AddTTNResponse event =
                                        createEventFromJson(responseString, AddTTNResponse.class);
                                // This override replaces the base onSuccess. An unparsable or
                                // unsuccessful reply posts no event and leaves the package
                                // pending; either way the dedup key is cleared, so the package
                                // can be sent again.
                                uniqueRequestsPool.remove(url + params);
                                if (event != null && event.isSuccess()) {
                                    mPackage.setPending(false);
                                    // A package saved before login keeps user id 0 until this call
                                    // assigns the current user.
                                    if (mPackage.getUserId() == 0) {
                                        mPackage.setUserId(currentUserId);
                                    }
                                    Package serverPackage = event.getPackage();
                                    mPackage.setSenderCity(serverPackage.getSenderCity());
                                    mPackage.setReceiverCity(serverPackage.getReceiverCity());
                                    mPackage.setStatus(serverPackage.getStatus());
                                    // Set package date to current time
                                    mPackage.setDate(new Date());
                                    mPackage.setHistory(serverPackage.getHistory());
                                    // A null service from the server keeps the local value, while
                                    // the partner id and link are taken as they come, null or not.
                                    if (serverPackage.getService() != null) {
                                        mPackage.setService(serverPackage.getService());
                                    }
                                    mPackage.setPartnerID(serverPackage.getPartnerID());
                                    mPackage.setLink(serverPackage.getLink());
                                    TrackerApplication.getInstance().getDatabaseManager().updatePackage(mPackage);
                                    // Reports the added package to analytics with its service and
                                    // how it was added.
                                    AnalyticsManager.getInstance().sendEvent("\u041f\u043e\u0441\u044b\u043b\u043a\u0438",
                                            mPackage.getService(), mPackage.getAddingMethod());
                                    // Listeners receive the merged local object in place of the
                                    // server's own copy of the package.
                                    event.setPackage(mPackage);
                                    eventBus.post(event);

                                    TrackerApplication.getInstance().getTrackerServicesManager()
                                            .checkService(mPackage.getService());

                                    TrackerApplication.getInstance().getPartnersManager()
                                            .checkPartner(mPackage.getPartnerID());
                                    // A check for this TTN is scheduled ten minutes after every
                                    // successful add.
                                    startAlarmForCheck(mPackage.getTTN());

                                    // A package that is still PROCESSING is polled up to five
                                    // times, starting after 2 s.
                                    if (mPackage.getStatus() != null &&
                                            mPackage.getStatus() == Package.Status.PROCESSING) {
                                        // Poll for status updates shortly
                                        requestTTNInfo(mPackage.getTTN(), 5, 2000);
                                    }
                                }
                            }
                        });
            }
        }
    }


    /**
     * Sets a one-shot wakeup alarm 10*60*1000 = 600000 ms from now that broadcasts to
     * AlarmReceiver with the TTN as an extra. With FLAG_UPDATE_CURRENT, if a matching
     * PendingIntent already exists under the same request code, its extras are replaced by this
     * one's.
     */
    private void startAlarmForCheck(String ttn) {
        // Get the alarm manager
        AlarmManager am =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Create an intent object with the class that should start on alarm time
        Intent intent = new Intent(context, AlarmReceiver.class);
        // AlarmReceiver reads the TTN back from this extra when the alarm fires.
        intent.putExtra(AlarmReceiver.EXTRA_TTN, ttn);
        // Assign it to a pending intent
        PendingIntent sender = PendingIntent.getBroadcast(context, NotificationID.getID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Get the current time in milliseconds
        long alarmStartTime = System.currentTimeMillis();
        // Add 10 minutes
        alarmStartTime += 10*60*1000;
        // Start the alarm using the alarm manager
        am.set(AlarmManager.RTC_WAKEUP, alarmStartTime, sender);
    }


    /**
     * Sends the phone number to start a profile; a repeat with the same number is dropped while
     * the first is pending.
     */
    public void requestCreateProfile(String phone) {
        String url = getServerUrl() + "profile/create";
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        if (addToRequestsPool(url, params)) {
            httpClient.get(context, url, params,
                    new EventBasedTextHttpResponseHandler(ProfileRegistrationResponse.class, url, params.toString()));
        }
    }


    /**
     * Returns true and records the key only when the same URL and parameter text is not already in
     * flight. Example: a second requestCreateProfile("123") sent before the first reply builds the
     * same key and returns false. The check and the add are two separate steps on an
     * unsynchronized list.
     */
    private boolean addToRequestsPool(String url, RequestParams params) {
        boolean added;
        if (uniqueRequestsPool.contains(url+params)) {
            added = false;
        } else {
            uniqueRequestsPool.add(url+params);
            added = true;
        }

        return added;
    }


    /**
     * Confirms the profile with the stored phone, the stored user id and the entered PIN. It skips
     * the duplicate check, so repeated taps send repeated requests.
     */
    public void requestConfirmProfile(String pin) {
        String url = getServerUrl() + "profile/confirm";
        RequestParams params = new RequestParams();
        PreferenceManager prefManager = TrackerApplication.getInstance().getPreferenceManager();
        params.put("phone", prefManager.getStoredPhone());
        params.put("user_id", prefManager.getCurrentUserId());
        params.put("pin_code", pin);

        httpClient.get(context, url, params,
                new EventBasedTextHttpResponseHandler(ProfileConfirmResponse.class, url, params.toString()));
    }


    /**
     * Turns a code into a localized message. Codes 0 and 1 get the no-connection and server-error
     * strings; any other code, such as an HTTP 404 from onFailure, gets an empty message but is
     * still stored as the error code.
     */
    private void processFailure(int statusCode, Class<? extends NetworkResponse> failEventClass) {
        String errorMessage = "";
        switch (statusCode) {
            case NETWORK_ERROR_CODE_CONNECTION:
                errorMessage = context.getString(R.string.no_internet_connection);
                break;
            case NETWORK_ERROR_CODE_SERVER_EXCEPTION:
                errorMessage = context.getString(R.string.server_error);
                break;
        }

        processFailure(errorMessage, failEventClass, statusCode);
    }


    @Nullable
    private <T extends NetworkResponse> T createEventFromJson(String json, Class<T> classOfT) {
        T event = null;
        try {
            event = gson.fromJson(json, classOfT);
        } catch (JsonSyntaxException ex) { }
        return event;
    }


    /**
     * Default reply handling: log, parse into eventClass and post, or post a FAIL event, and in
     * both cases free the duplicate-check key. Overrides of onSuccess skip this path unless they
     * call it themselves.
     */
    private class EventBasedTextHttpResponseHandler extends TextHttpResponseHandler {

        private Class<? extends NetworkResponse> eventClass;
        /**
         * The URL and parameter text serve both for logging and for rebuilding the duplicate-check
         * key, so they must match what addToRequestsPool got.
         */
        private String url;
        private String params;

        public EventBasedTextHttpResponseHandler(Class<? extends NetworkResponse> eventClass, String url, String params) {
            this.eventClass = eventClass;
            this.url = url;
            this.params = params;
        }

        public EventBasedTextHttpResponseHandler(Class<? extends NetworkResponse> eventClass) {
            this.eventClass = eventClass;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Logger.logNetworkResponse(TAG, url, params, responseString);
            processFailure(statusCode, this.eventClass);
            uniqueRequestsPool.remove(url+params);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            Logger.logNetworkResponse(TAG, url, params, responseString);
            final NetworkResponse event = createEventFromJson(responseString, this.eventClass);
            if (event != null) {
                eventBus.post(event);
            } else {
                processFailure(NETWORK_ERROR_CODE_SERVER_EXCEPTION, this.eventClass);
            }
            uniqueRequestsPool.remove(url+params);
        }

    }

}
