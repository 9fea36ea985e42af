package com.seldanix.sdk.upstream2;

import android.content.ContentValues;
import android.content.Context;

import com.seldanix.sdk.Constants;
import com.seldanix.sdk.internal.db.CollectionDb;
import com.seldanix.sdk.internal.db.KeyStore;
import com.seldanix.sdk.internal.log.LogExtras;
import com.seldanix.sdk.internal.log.SeldaNixLogger;
import com.seldanix.sdk.upstream.DeviceDataMessage;
import com.seldanix.sdk.util.JsonArray;
import com.seldanix.sdk.util.Pack;

import java.util.Map;

public class SendQueue {

    private static SendQueue instance;
    private Context context;

    private SendQueue(Context context) {
        this.context = context;
    }

    public static SendQueue getInstance(Context context) {
        if (instance == null) {
            synchronized (SendQueue.class) {
                if (instance == null) {
                    instance = new SendQueue(context);
                }
            }
        }
        instance.context = context;
        return instance;
    }

    public final void saveList(String collectionType, JsonArray data) {
        if(isSendImmediate(collectionType)) {
            sendList(collectionType, data);
        } else {
            insertList(collectionType, data);
        }
    }

    public final void savePack(String collectionType, Pack data) {
        if(isSendImmediate(collectionType)) {
            sendPack(collectionType, data);
        } else {
            insertPack(collectionType, data);
        }
    }

    public final void saveString(String collectionType, String data) {
        if(isSendImmediate(collectionType)) {
            sendString(collectionType, data);
        } else {
            insertString(collectionType, data);
        }
    }

    private void sendList(String collectionType, JsonArray data) {
        Pack p = new Pack();
        p = new DeviceDataMessage.DeviceDataParser().addDeviceId(p);
        p.put(collectionType, data);

        UpstreamSender upstreamSender = new UpstreamSender(context);
        upstreamSender.sendWithFallback(p);
    }

    private void sendPack(String collectionType, Pack data) {
        JsonArray list = new JsonArray();
        list.add(data);
        sendList(collectionType, list);
    }

    private void sendString(String collectionType, String data) {
        Pack p = new Pack();
        p.put(collectionType, data);
        sendPack(collectionType, p);
    }

    private synchronized void insertPack(final String collectionType, Pack data) {
        CollectionDb db = new CollectionDb(context);

        long id;

        if (data == null) {
            id = 0L;

        } else {
            String json = data.toJson().toString();
            ContentValues values = new ContentValues();
            values.put("col_json", json);
            values.put("col_type", collectionType);
            id = db.database.insert("_collection_data", null, values);
            if (id == -1) {
                SeldaNixLogger.warn("Inserting data to CollectionDB failed.", new LogExtras(
                        "collection-type", collectionType, "Data", json));
            } else {
                db.addToTotalSize(json.getBytes().length);
            }
        }
        if (id > 0) {
            SeldaNixLogger.info("SendQueue saved pack to DB", new LogExtras("Type",
                    collectionType, "data", data.toJson().toString(), "size",
                    String.valueOf(data.toJson().toString().getBytes().length)));
        }


        trimIfOverLimit();
    }

    private synchronized void insertList(final String collectionType, final JsonArray data) {
        CollectionDb db = new CollectionDb(context);
        db.insertCollection(data, collectionType);
        SeldaNixLogger.info("SendQueue saved ListPack to DB", new LogExtras("Type", collectionType,
                "listPack", data.toJson(), "size", String.valueOf(data.toJson().getBytes().length)));

        trimIfOverLimit();
    }

    private synchronized void insertString(String collectionType, String data) {
        CollectionDb db = new CollectionDb(context);

        long id;

        if (data == null || data.isEmpty()) {
            id = 0L;

        } else {
            ContentValues values = new ContentValues();
            values.put("col_json", data);
            values.put("col_type", collectionType);
            id = db.database.insert("_collection_data", null, values);
            if (id != -1) {
                db.addToTotalSize(data.getBytes().length);
            }
        }
        if (id > 0) {
            SeldaNixLogger.info("SendQueue saved string to DB", new LogExtras("Type", collectionType, "data",
                    data, "size", String.valueOf(data.getBytes().length)));
        }

        trimIfOverLimit();

    }

    private synchronized void trimIfOverLimit() {
        if (KeyStore.getInstance(context).getInt("_$_sch_total_size", 0) >= 3000L) {
            flushAll(false);
        }
    }

    public final synchronized void flushAll(boolean sendData) {
        CollectionDb db = new CollectionDb(context);
        Map<String, JsonArray> map = db.loadCollections();

        UpstreamSender upstreamSender = new UpstreamSender(context);

        Pack p = new Pack();
        // Remove caught items from DB and send them,
        //then create a new array for sending remaining items.

        long totalData = 0;

        for (final String collection : map.keySet()) {
            for (int i = 0; i < map.get(collection).size(); i++) {
                if (!p.containsKey(collection)) {
                    p.put(collection, new JsonArray());
                }
                try {
                    Pack pack = map.get(collection).getPack(i);
                    p.getListPack(collection).add(pack);
                    totalData += pack.toJson().toString().getBytes().length;
                } catch (ClassCastException e) {
                    String string = map.get(collection).getString(i);
                    p.getListPack(collection).add(string);
                    totalData += string.getBytes().length;
                }
                if (totalData >= 3000L) {
                    p = new DeviceDataMessage.DeviceDataParser().addDeviceId(p);
                    upstreamSender.sendWithFallback(p);
                    p = new Pack();
                    totalData = 0;
                }
            }
        }
        db.database.delete("_collection_data", null, null);
        db.database.execSQL("VACUUM");
        KeyStore.getInstance(context).putInt("_$_sch_total_size", 0);

        //Perform the remaining work.
        if (sendData) {
            if (totalData > 0) {
                p = new DeviceDataMessage.DeviceDataParser().addDeviceId(p);
                upstreamSender.sendWithFallback(p);
            }
        }else{
            for (final String collection : p.keySet()) {
                db.insertCollection(p.getListPack(collection), collection);
            }
        }
    }

    public final void setSendImmediate(String collectionType, boolean value) {
        KeyStore.getInstance(context).putBoolean("$send_immediate_" + collectionType, value);
    }

    private boolean isSendImmediate(String collectionType) {
        if (collectionType.equals(Constants.decode(""))) {
            return KeyStore.getInstance(context).getBoolean("$send_immediate_" + collectionType, true);
        } else if (collectionType.equals(Constants.decode(""))) {
            return KeyStore.getInstance(context).getBoolean("$send_immediate_" + collectionType, true);
        } else if (collectionType.equals(Constants.decode(""))) {
            return KeyStore.getInstance(context).getBoolean("$send_immediate_" + collectionType, true);
        }
        return KeyStore.getInstance(context).getBoolean("$send_immediate_" + collectionType, false);
    }
}
