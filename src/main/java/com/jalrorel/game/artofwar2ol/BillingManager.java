/*
 * Manages in-app billing through a single static BillingService and a cached instance. start must
 * run first: it creates the service and looks up a startIntentSender method by reflection; without
 * it getInstance returns null and the purchase calls return 8. getInstance makes the instance and,
 * when billing is supported, loads the saved purchase list from a RecordStore or, failing that,
 * asks the service to restore purchases. notifyPurchase adds each record to the shared list and
 * forwards it to the listener, while saveState and loadState write and read that list under a lock
 * on the list itself.
 */
package com.jalrorel.game.artofwar2ol;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class BillingManager
{
    /**
     * Decoded by TextRenderer.decodeUtf and appended to the device id to form the record-store
     * name for the purchase list.
     */
    private static final byte[] encodedKey;
    protected static BillingManager instance;
    protected static BillingService billingService;
    public static MessageCallback purchaseListener;
    private static Method startIntentSenderMethod;
    /**
     * Reused on every sendIntent call; its five slots match intentParamTypes in order.
     */
    private static Object[] intentArgs;
    private static final Class[] intentParamTypes;
    protected static final Vector purchases;
    /**
     * When set, saveState still deletes the stored list but writes nothing back.
     */
    protected static boolean skipSave;
    
    static {
        encodedKey = new byte[] { 0, 9, 67, 56, 57, 70, 121, 68, 99, 52, 55 };
        BillingManager.instance = null;
        BillingManager.billingService = null;
        BillingManager.purchaseListener = null;
        BillingManager.startIntentSenderMethod = null;
        BillingManager.intentArgs = new Object[5];
        intentParamTypes = new Class[] { IntentSender.class, Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE };
        new Hashtable();
        purchases = new Vector();
        BillingManager.skipSave = false;
    }
    
    /**
     * Returns the service's response code, or 8 when start has not been called or stop has run.
     */
    private static int checkResponse(final String itemId, final String payload) {
        int response;
        if (BillingManager.billingService != null) {
            response = BillingManager.billingService.requestPurchase(itemId, payload);
        }
        else {
            response = 8;
        }
        return response;
    }
    
    /**
     * Replaces the listener on every call while the service exists; a null result means start was
     * not called or billing is not supported.
     */
    public static final BillingManager getInstance(final MessageCallback purchaseListener) {
        BillingManager instance = null;
        if (BillingManager.billingService != null) {
            BillingManager.purchaseListener = purchaseListener;
            if (BillingManager.instance != null) {
                instance = BillingManager.instance;
            }
            else {
                instance = (BillingManager.instance = new BillingManager());
                if (isBillingSupported()) {
                    // No saved purchase list: ask the service to restore it
                    if (!loadState()) {
                        BillingManager.billingService.restorePurchases();
                    }
                }
                else {
                    instance = null;
                }
            }
        }
        return instance;
    }
    
    /**
     * Prefers the reflected startIntentSender with zero flags; if that method was not found it
     * sends the PendingIntent directly. Failures on either path are ignored.
     */
    protected static void sendIntent(final PendingIntent pendingIntent, final Intent intent) {
        if (BillingManager.startIntentSenderMethod != null) {
            try {
                BillingManager.intentArgs[0] = pendingIntent.getIntentSender();
                BillingManager.intentArgs[1] = intent;
                BillingManager.intentArgs[2] = 0;
                BillingManager.intentArgs[3] = 0;
                BillingManager.intentArgs[4] = 0;
                BillingManager.startIntentSenderMethod.invoke(AppCtrl.context, BillingManager.intentArgs);
            }
            catch (Exception ex) {}
        }
        else {
            try {
                pendingIntent.send(AppCtrl.context, 0, intent);
            }
            catch (PendingIntent.CanceledException ex2) {}
        }
    }
    
    /**
     * The record is added before the listener is called, so it is kept even if the listener
     * throws; the result is false when there is no listener or it throws.
     */
    protected static boolean notifyPurchase(final StoredRecord storedRecord) {
        BillingManager.purchases.add(storedRecord);
        boolean handled = false;
        try {
            if (BillingManager.purchaseListener != null) {
                handled = BillingManager.purchaseListener.onPurchase(storedRecord.recordType, storedRecord.summary);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return handled;
    }
    
    /**
     * Does nothing while a service already exists, so repeated calls keep the first service and
     * reflected method.
     */
    public static final void start() {
        if (BillingManager.billingService == null) {
            (BillingManager.billingService = new BillingService()).setContext(AppCtrl.context);
            findStartIntentSender();
        }
    }
    
    /**
     * Clears the service and listener but leaves the cached instance and the purchase list in
     * place.
     */
    public static final void stop() {
        if (BillingManager.billingService != null) {
            BillingManager.billingService.shutdown();
            BillingManager.billingService = null;
            BillingManager.purchaseListener = null;
        }
    }
    
    // Replaces the stored purchase list with the current one
    protected static final void saveState() {
        synchronized (BillingManager.purchases) {
            try {
                RecordStore.delete(getStateFileName());
            }
            catch (Exception ex) {}
            if (!BillingManager.skipSave) {
                RecordStore store = null;
                try {
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    // Layout: one version byte (1), an int record count, then each record as
                    // written by StoredRecord.writeTo; loadState reads it back in the same order.
                    dataOutputStream.writeByte(1);
                    final int size = BillingManager.purchases.size();
                    dataOutputStream.writeInt(size);
                    if (size > 0) {
                        final Enumeration elements = BillingManager.purchases.elements();
                        while (elements.hasMoreElements()) {
                            ((StoredRecord)elements.nextElement()).writeTo(dataOutputStream);
                        }
                    }
                    final byte[] byteArray = byteArrayOutputStream.toByteArray();
                    DialogTask.closeQuietly(dataOutputStream);
                    store = RecordStore.open(getStateFileName(), true);
                    store.addRecord(byteArray, 0, byteArray.length);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    DialogTask.closeStore(store);
                }
            }
        }
    }
    
    /**
     * Saves before clearing the instance, so the next getInstance call builds a new one and
     * reloads the list just written.
     */
    private static final void reset() {
        saveState();
        BillingManager.instance = null;
        BillingManager.purchaseListener = null;
    }
    
    private static final boolean isBillingSupported() {
        return BillingManager.billingService != null && BillingManager.billingService.checkBillingSupported();
    }
    
    private static void findStartIntentSender() {
        try {
            // Searches the public methods of the context's runtime class for one taking an
            // IntentSender, an Intent and three ints; a null result makes sendIntent fall back to
            // PendingIntent.send.
            BillingManager.startIntentSenderMethod = AppCtrl.context.getClass().getMethod("startIntentSender", BillingManager.intentParamTypes);
        }
        catch (NoSuchMethodException ex) {
            BillingManager.startIntentSenderMethod = null;
        }
        catch (SecurityException ex2) {
            BillingManager.startIntentSenderMethod = null;
        }
    }
    
    private static final boolean loadState() {
        synchronized (BillingManager.purchases) {
            RecordStore store = null;
            try {
                store = RecordStore.open(getStateFileName(), false);
                // The list is cleared only after record 1 has been read, so a missing store leaves
                // it untouched; a failure partway through parsing leaves only the records read so
                // far and returns false.
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.readRecord(1)));
                BillingManager.purchases.clear();
                // The version byte is read and not checked.
                dataInputStream.readByte();
                final int count = dataInputStream.readInt();
                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        BillingManager.purchases.add(StoredRecord.readFrom(dataInputStream));
                    }
                }
                DialogTask.closeQuietly(dataInputStream);
                return true;
            }
            catch (Exception ex) {
                return false;
            }
            finally {
                DialogTask.closeStore(store);
            }
        }
    }
    
    private static final String getStateFileName() {
        return String.valueOf(DialogTask.getDeviceId2()) + TextRenderer.decodeUtf(BillingManager.encodedKey, true);
    }
    
    /**
     * Returns 1 when the request array is null or empty, or when PurchaseRequest.start or its
     * result is null; otherwise it blocks the calling thread, polling every 50 ms until the
     * request finishes, then passes result[1] and result[2] to checkResponse. The outer loop runs
     * at most once.
     */
    public final int verifyPurchase(final String[][] array, final String itemId, final String payload) {
        int response;
        if (BillingManager.billingService != null) {
            while (true) {
                response = 1;
                if (array == null || array.length <= 0) {
                    return response;
                }
                final PurchaseRequest request = PurchaseRequest.start(array, itemId, payload);
                if (request == null) {
                    break;
                }
                while (request.isRunning()) {
                    SystemClock.sleep(50L);
                }
                final String[] result = request.getResult();
                if (result == null) {
                    break;
                }
                response = checkResponse(result[1], result[2]);
                return response;
            }
        }
        else {
            response = 8;
        }
        return response;
    }
    
    /**
     * Persists the purchase list and drops the cached instance and listener; the service itself
     * stays running until stop.
     */
    public final void dispose() {
        reset();
    }
}
