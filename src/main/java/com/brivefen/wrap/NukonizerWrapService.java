/*
 * Queues a Service's lifecycle callbacks until wrapping is confirmed, then replays them.
 * ServiceSSOWrap stores the Service as the shared context. If the app is enterprise or has an ACR
 * type, it also starts one device-info fetch, guarded by bWrapping. Until then, onCreate,
 * onStartCommand, onBind, onUnbind and onDestroy only append OperatorItems to mPendingQueue. When
 * updateWrapService reports a wrapped state, the queue is replayed in arrival order and emptied.
 * All state is static, so every Service in the process shares one set of flags and one queue.
 */
package com.brivefen.wrap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brivefen.wrap.auth.Authenticator;

import java.util.ArrayList;

public class NukonizerWrapService {
    private static final String TAG = "NukonizerWrapService";

    /**
     * Only isWrappedService and updateWrapService write this. It becomes false only through
     * updateWrapService with a false result while unauthenticated, or through a null ACR type on
     * the non-enterprise path.
     */
    private static boolean bWrapped = false;
    /**
     * Set when a fetch starts and cleared only by updateWrapService, so repeated ServiceSSOWrap
     * calls start one fetch at most.
     */
    private static boolean bWrapping = false;
    private static Context context = null;
    private static ArrayList<OperatorItem> mPendingQueue = new ArrayList<OperatorItem>();

    private static final int OP_SERVICE_CREATE = 1;
    private static final int OP_SERVICE_START = 2;
    private static final int OP_SERVICE_BIND = 3;
    private static final int OP_SERVICE_DESTROY = 4;
    private static final int OP_SERVICE_UNBIND = 5;


    /**
     * Returns the wrap state right after the check. A false return means the callbacks queued from
     * now on wait for updateWrapService.
     */
    public static boolean ServiceSSOWrap(Context mCtx)
    {
        Auth.setApplicationContext(mCtx);

        if (!isWrappedService()) {
            // Every queued OperatorItem takes this context and later casts it to Service, so it
            // must be the Service instance itself, also while another service's fetch is pending.
            context = mCtx;
            if (!bWrapping) {
                if (Auth.isEnterpriseApp() || (ACRTypeChecker.getAcrType() != null)) {
                    bWrapping = true;

                    Authenticator.doFetchDeviceInfo(mCtx);
                }
            }
        }

        return isWrappedService();
    }

    public static void updateWrapService(boolean result)
    {
        CCAPI.v(TAG, "WrapService -- updateWrapService result[" + result + "] authed[" + Auth.authenticated + "]");
        // An authenticated session overrides the fetch result, so a call with result=false still
        // leaves bWrapped true.
        if (Auth.authenticated) {
            bWrapped = true;
        } else {
            bWrapped = result;
        }
        // Cleared before the replay, so a later ServiceSSOWrap can start a new fetch after a
        // failed one.
        bWrapping = false;

        if (bWrapped) {
            doPengingService();
        }
    }

    /**
     * Walks the queue in insertion order and casts each stored context to Service, skipping items
     * whose context is null. Only create, start and bind entries call into the Service; the whole
     * queue is cleared after the loop.
     */
    private static void doPengingService()
    {
        if (!mPendingQueue.isEmpty())
        {
            for (int index = 0; index < mPendingQueue.size(); index++) {
                OperatorItem item = mPendingQueue.get(index);
                if (item.context != null) {
                    Service curService = (Service)item.context;
                    switch (item.optype)
                    {
                        case OP_SERVICE_CREATE:
                            curService.onCreate();
                            break;

                        case OP_SERVICE_START:
                            curService.onStartCommand(item.intent, item.flags, item.startId);
                            break;

                        case OP_SERVICE_BIND:
                            curService.onBind(item.intent);
                            break;

                        default:
                            break;
                    }
                }
            }

            mPendingQueue.clear();
        }
    }

    /**
     * Recomputes bWrapped, but leaves it unchanged when no rule matches. Non-enterprise examples:
     * ACR type null but authenticated is first set false, then true; ACR type "other",
     * unauthenticated, with a previous value of true, stays true.
     */
    public static boolean isWrappedService()
    {
        if (Auth.isEnterpriseApp()) {
            if (!Policy.AuthRequired() || Auth.authenticated) {
                bWrapped = true;
            }
        } else {
            if (ACRTypeChecker.getAcrType() == null) {
                bWrapped = false;
            }

            if ("saran".equals(ACRTypeChecker.getAcrType())) {
                bWrapped = true;
            }

            if (Auth.authenticated) {
                bWrapped = true;
            }
        }

        return bWrapped;
    }

    protected static class OperatorItem {
        int optype;
        Context context;
        Intent intent;

        int flags;
        int startId;
    }

    public static void onCreate()
    {
        OperatorItem item = new OperatorItem();

        item.optype = OP_SERVICE_CREATE;
        item.context = context;

        mPendingQueue.add(item);
    }

    public static int onStartCommand(Intent intent, int flags, int startId)
    {
        OperatorItem item = new OperatorItem();

        item.optype = OP_SERVICE_START;
        item.context = context;
        item.intent = intent;
        item.flags = flags;
        item.startId = startId;

        mPendingQueue.add(item);
        // START_STICKY is returned at once. The real onStartCommand runs only at replay, using the
        // intent, flags and startId saved here.
        return Service.START_STICKY;
    }

    public static IBinder onBind(Intent intent)
    {
        OperatorItem item = new OperatorItem();

        item.optype = OP_SERVICE_BIND;
        item.context = context;
        item.intent = intent;

        mPendingQueue.add(item);

        return null;
    }

    public static boolean onUnbind(Intent intent)
    {
        OperatorItem item = new OperatorItem();

        item.optype = OP_SERVICE_UNBIND;
        item.context = context;
        item.intent = intent;

        mPendingQueue.add(item);
        return false;
    }

    public static void onDestroy()
    {
        OperatorItem item = new OperatorItem();

        item.optype = OP_SERVICE_DESTROY;
        item.context = context;

        // Walks backwards so that removals don't shift indexes still to be visited. Every queued
        // item whose context is this same Service object is dropped before the destroy entry is
        // added.
        for (int i = mPendingQueue.size() - 1; i >= 0; i--) {
            if (mPendingQueue.get(i).context == context) {
                mPendingQueue.remove(i);
            }
        }

        mPendingQueue.add(item);
    }

}
