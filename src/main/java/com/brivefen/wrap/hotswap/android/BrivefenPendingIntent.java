/*
 * Checks intents as PendingIntents for activities and services are created, and remembers the ones
 * whose later launch should be stopped. wrap_getActivity and wrap_getService pass the intent to
 * wrapIntent and then call the original factory. When wrapIntent said to remember, they store the
 * decimal hashCode of the result's IntentSender in a static ring of at most 20 strings. The
 * context and activity wrappers query that ring through isIntentBlocked when an IntentSender is
 * launched, so the key format on both sides has to match.
 */
package com.brivefen.wrap.hotswap.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivefen.wrap.CCAPI;
import com.brivefen.wrap.Policy;
import com.brivefen.wrap.Utility;
import com.symantec.eme.jstylet.annotation.JStyletWrapMethod;
import com.symantec.eme.jstylet.annotation.JStyletWrapper;

import java.util.List;

@JStyletWrapper(wrappedClass="android.app.PendingIntent")
public class BrivefenPendingIntent {

    private static final String TAG = "BrivefenPendingIntent";

    /**
     * Shared by every factory call and every isIntentBlocked lookup for as long as this class is
     * loaded.
     */
    private static CycleList cl = new CycleList();

    public static boolean isIntentBlocked(String pendingIntentId) {

        // A null id is never treated as blocked.
        if (pendingIntentId == null) {
            return false;
        } else {
            return cl.exist(pendingIntentId);
        }
    }

    /**
     * @param intent
     * @return true if intent needs to be remembered, otherwise false
     */
    private static boolean wrapIntent(Intent intent) {

        boolean doRemember = false;

        // A blocked intent is remembered, and the sharing step below still runs for it.
        if (Utility.isIntentNeedBlocked(intent)) {
            doRemember = true;
        }

        if (!Utility.isSendToMySelf(intent)
                && Policy.SharingDocAllowed()
                && !Utility.otherExclusionFromDocShare(intent)) {

            Intent newIntent = Utility.handleIntent(intent, true);
            // modify workspace data
            if ("workspace".equals(Policy.getDocSharing())) {
                // Under "workspace" the intent is not remembered. Instead, if DocShareHelper
                // reports any types, the first becomes the MIME type of the handled intent, kept
                // together with its data Uri when it has one.
                List<String> docTypes = DocShareHelper.getSymcDocType(newIntent);

                if ((docTypes != null) && (!docTypes.isEmpty())) {
                    Uri uri = newIntent.getData();
                    if (uri == null) {
                        newIntent.setType(docTypes.get(0));
                    } else {
                        newIntent.setDataAndType(uri, docTypes.get(0));
                    }
                }
            } else if (!"allow".equals(Policy.getDocSharing())) {
                // A docSharing value other than "workspace" or "allow", null included, marks the
                // intent to be remembered.
                CCAPI.e(TAG, "policy item is wrong");
                doRemember = true;
            }
        }

        return doRemember;
    }

    private static class Node {

        public String value;
        public Node next;

        public Node(String value, Node next) {
            this.value = value;
            this.next = next;
        }
    }

    private static class CycleList {

        /**
         * Capacity of the ring. point counts the nodes written since the last wrap, so after a
         * wrap it is the index of the next slot to overwrite.
         */
        public final int size = 20;
        public int point;
        public Node head;

        private CycleList() {
            point = 0;
            head = null;
        }

        public void add(String value) {

            if (head == null) {
                head = new Node(value, null);
                point++;
                return;
            }

            // Below capacity, walk to node point-1, the last one written, and either append or,
            // after a wrap, replace its successor while keeping the rest of the chain.
            if (point < size) {
                Node curNode = head;
                for (int i = 0; i < point - 1; i++) {
                    curNode = curNode.next;
                }
                if (curNode.next == null) {
                    Node newNode = new Node(value, null);
                    curNode.next = newNode;
                } else {
                    Node tmp = curNode.next.next;
                    curNode.next = new Node(value, tmp);
                }

                point++;
                return;
            }

            // At capacity the head is replaced, keeping the chain after it, and point restarts at
            // 1. Example: the 21st add overwrites the first value and the 22nd, with point 1,
            // replaces the second node, so the 20 newest values stay.
            if (point == size) {
                Node tmp = head.next;
                head = new Node(value, tmp);
                point = 1;
                return;
            }
        }

        public boolean exist(String value) {

            Node curNode = head;
            if (curNode == null) {
                return false;
            }

            // Checks at most size nodes and stops early at the end of a shorter chain.
            for (int i = 0; i < size; i++) {
                if (curNode.value.equals(value)) {
                    return true;
                }
                curNode = curNode.next;
                if (curNode == null) {
                    return false;
                }
            }

            return false;
        }
    }

    @JStyletWrapMethod(originalMethod = "ori_getActivity", wrappedMethod = "getActivity")
    public static PendingIntent wrap_getActivity(Context context,
            int requestCode, Intent intent, int flags) {
        CCAPI.v(TAG, String.format("getActivity(context, intent, requestCode = %d )",
                requestCode));
        // The decision is made before the original factory runs, and the original intent, not
        // handleIntent's result, is the one passed on.
        boolean doRemember = wrapIntent(intent);

        // call original method
        PendingIntent result = ori_getActivity(context, requestCode, intent, flags);
        // Only a non-null result is recorded, keyed by the IntentSender hashCode string that the
        // launch wrappers look up.
        if (doRemember && result != null) {
            cl.add(String.valueOf(result.getIntentSender().hashCode()));
        }
        return result;
    }

    private static PendingIntent ori_getActivity(Context context,
            int requestCode, Intent intent, int flags) {
        throw new UnsupportedOperationException();
    }

    @JStyletWrapMethod(originalMethod = "ori_getService", wrappedMethod = "getService")
    public static PendingIntent wrap_getService(Context context,
            int requestCode, Intent intent, int flags) {
        CCAPI.v(TAG, String.format("getService(context, intent, requestCode = %d )",
                requestCode));
        boolean doRemember = wrapIntent(intent);

        // call original method
        PendingIntent result = ori_getService(context, requestCode, intent, flags);
        // Same recording rule as getActivity: remembered only when wrapIntent asked for it and a
        // PendingIntent came back.
        if (doRemember && result != null) {
            cl.add(String.valueOf(result.getIntentSender().hashCode()));
        }
        return result;
    }

    private static PendingIntent ori_getService(Context context,
            int requestCode, Intent intent, int flags) {
        throw new UnsupportedOperationException();
    }

}
