/*
 * Asks the server for its icon list, compares it by name and version with the icons stored
 * locally, and hands the icons that need downloading to the launcher listener. Each server entry
 * that matches a local name is removed from the server list as it is found. Whatever is left over
 * is unknown locally and is added to the download list as well. The listener gets that list when
 * it is non-empty and null otherwise; null data, server error text and parse exceptions also end
 * in onSuccess(null). Only a transport error calls onFail, and this task writes nothing to the
 * database itself.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcClient;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcException;
import com.sellarel.jlimomapprototype.utils.jsonrpc.JsonRpcJavaClient;
import com.sellarel.ws.obj.Ws_Icon;
import com.sellarel.ws.obj.Ws_IconList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateIconInfo extends LauncherTask {

    // private field
    private static final String TAG = UpdateIconInfo.class.getCanonicalName();

    // constructor

    public UpdateIconInfo(Context context) {
        super(context);
    }


    @Override
    public void execute() {
        JsonRpcJavaClient client = new JsonRpcJavaClient(Config.getAuthToken(), Config.getServletUrl());

        JSONObject args = new JSONObject();
        try {
            args.put("params", "");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        JsonRpcClient.Callback callback = new JsonRpcClient.Callback() {

            @Override
            public void onSuccess(Object data) {
                if (data != null) {
                    try {
                        Ws_IconList obj = GsonUtils.fromJson(data.toString(), Ws_IconList.class);
                        if (obj.getError() == null || obj.getError().equals("")) {

                            List<Ws_Icon> toLoadList = new ArrayList<>();
                            DbProvider db = new DbProvider(getContext());
                            List<Ws_Icon> dbList = db.getIcons();
                            // This list is changed in place by the iterator removals below.
                            List<Ws_Icon> serverList = obj.getIconList();

                            // If either list is null, nothing is compared and the result is null;
                            // an empty but non-null local list instead makes every server icon
                            // count as new.
                            if (serverList == null || dbList == null) {
                                // do nothing
                            } else {
                                for (Ws_Icon dbIcon : dbList) {
                                    // A fresh iterator is taken for each local icon because
                                    // matched entries are removed from the list as it goes.
                                    Iterator<Ws_Icon> sIt = serverList.iterator();
                                    while (sIt.hasNext()) {
                                        final Ws_Icon serverIcon = sIt.next();

                                        if (dbIcon.getName().equals(serverIcon.getName())) {
                                            // Only a strictly newer server version triggers a
                                            // download. Example: local "car" version 2 against
                                            // server version 3 is queued; server version 2 is not.
                                            if (dbIcon.getVersion() < serverIcon.getVersion()) {
                                                toLoadList.add(serverIcon);
                                            }
                                            // Matched entries are removed whether or not they are
                                            // newer, so the trailing loop does not queue current
                                            // icons. Because of the break, a second server entry
                                            // with the same name stays in the list and is queued
                                            // there.
                                            sIt.remove();
                                            break;
                                        }

                                    }
                                }

                                // all remained items have to be downloaded
                                for(Ws_Icon icon : serverList){
                                    toLoadList.add(icon);
                                }
                            }

                            // An empty result is passed as null, not as an empty list.
                            if(toLoadList.size() > 0) {
                                getLauncherTaskListener().onSuccess(toLoadList);
                            } else {
                                getLauncherTaskListener().onSuccess(null);
                            }

                        } else {
                            // Server error text is only logged and treated as nothing to download.
                            Logger.print(TAG, obj.getError());
                            getLauncherTaskListener().onSuccess(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        getLauncherTaskListener().onSuccess(null);
                    }
                } else {
                    getLauncherTaskListener().onSuccess(null);
                }
            }

            @Override
            public void onError(JsonRpcException caught) {
                Logger.print(TAG, "error " + caught.getMessage());
                getLauncherTaskListener().onFail("Server unavailable");
            }

        };
        client.call("IconList", args, callback);

    }

}
