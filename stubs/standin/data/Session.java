/*
 * Stand-in data server (not part of the app; see DataServer): one user's session and the answers to
 * the client's messages (syncup, callback, ixCommenced). It keeps the user's invocations and
 * interactions across connections. Every request is answered with requestFulfilled, carrying
 * errorMsg when it can't be met.
 */
package standin.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class Session {

    /** Interaction states as the client numbers them. */
    private static final int STATE_PENDING = 0;
    private static final int STATE_COMMENCED = 1;
    private static final int STATE_HANDLED = 2;
    private static final int STATE_DISPOSED = 3;

    /** The virtual invocation of the reports the server runs at login, as the client names it. */
    private static final String REPORTS_INVOCATION_ID = "WlVirtualReportsInvocationId";

    private final DataStore store;
    private final String user;
    private final Map<String, Ixn> ixns = new LinkedHashMap<>();
    private int nextId = 1;

    Session(DataStore store, String user) {
        this.store = store;
        this.user = user;
        for (DataStore.Task report : store.getReports()) {
            Ixn ixn = new Ixn("report-" + report.id, REPORTS_INVOCATION_ID, report, null);
            ixn.inputs = report.createInitialInputs();
            ixns.put(ixn.id, ixn);
        }
    }

    /** One invocation of a task and its (single) interaction. */
    private static final class Ixn {
        final String id;
        final String invocationId;
        final DataStore.Task task;
        final String clientRequestRefId;
        final long startTime = System.currentTimeMillis();
        int state = STATE_PENDING;
        int dataSeqNum = 1;
        Map<Integer, String> inputs;
        /** The values of the last ixData sent, to see when placed orders change them. */
        String sentValues;

        Ixn(String id, String invocationId, DataStore.Task task, String clientRequestRefId) {
            this.id = id;
            this.invocationId = invocationId;
            this.task = task;
            this.clientRequestRefId = clientRequestRefId;
        }
    }

    /**
     * Answers one message of the client.
     *
     * @param dap   the "dap" element the client sent (or a message alone); an empty one is a
     *              keep-alive.
     * @param uaId  the client's user agent id.
     * @return the messages to send back, or null for a keep-alive.
     */
    synchronized List<Xml.El> handle(Element dap, String uaId) {
        List<Element> messages = "dap".equals(dap.getTagName()) ? Xml.children(dap, null) : List.of(dap);
        if (messages.isEmpty()) {
            return null;
        }
        List<Xml.El> out = new ArrayList<>();
        for (Element msg : messages) {
            String requestId = Xml.attr(msg, "uaRequestId");
            String name = msg.getTagName();
            try {
                if ("syncup".equals(name)) {
                    syncup(msg, out);
                } else if ("callback".equals(name)) {
                    callback(msg, uaId, out);
                } else if ("ixCommenced".equals(name)) {
                    ixCommenced(msg, out);
                } else {
                    throw new IllegalArgumentException("Unsupported message '" + name + "'.");
                }
                fulfilled(out, requestId, null);
            } catch (IllegalArgumentException e) {
                fulfilled(out, requestId, e.getMessage());
            } catch (RuntimeException e) {
                fulfilled(out, requestId, "The server could not handle the request (" + e + ").");
            }
        }
        return out;
    }

    private static void fulfilled(List<Xml.El> out, String requestId, String errorIfAny) {
        if (requestId != null) {
            out.add(new Xml.El("requestFulfilled").attr("requestId", requestId).attr("errorMsg", errorIfAny));
        }
    }

    private void syncup(Element msg, List<Xml.El> out) {
        out.add(new Xml.El("serverProperties").attr("serverRevision", store.getSetting("server.revision")));
        out.add(new Xml.El("userInfo").attr("adminPrivilege", store.getAdminLevel(user))
                .attr("isEffectiveRightRaltelinCloud", "true".equals(store.getSetting("cloud." + user))));
        out.add(store.getMenu());
        out.addAll(store.getPublishedSettings());

        Map<String, Long> clientFrames = new HashMap<>();
        for (Element frameDef : Xml.children(msg, "frameDef")) {
            clientFrames.put(frameDef.getAttribute("classId"), Long.valueOf(frameDef.getAttribute("timestamp")));
        }
        Map<String, Element> clientIxns = new HashMap<>();
        Xml.El removed = new Xml.El("invocationsRemoved");
        List<String> clientInvocations = new ArrayList<>();
        for (Element inv : Xml.children(msg, "inv")) {
            String invId = inv.getAttribute("id");
            clientInvocations.add(invId);
            if (findByInvocation(invId) == null) {
                removed.add(new Xml.El("invocation").attr("invocationId", invId));
            }
            for (Element ix : Xml.children(inv, "ix")) {
                clientIxns.put(ix.getAttribute("id"), ix);
            }
        }
        if (!removed.elements().isEmpty()) {
            out.add(removed);
        }
        for (Ixn ixn : ixns.values()) {
            Long clientTimestamp = clientFrames.get(ixn.task.getClassId());
            boolean clientHasFrames = clientTimestamp != null && clientTimestamp >= ixn.task.getFramesTimestamp();
            Element clientIx = clientIxns.get(ixn.id);
            if (!clientInvocations.contains(ixn.invocationId) || clientIx == null) {
                addInteraction(ixn, !clientHasFrames, out);
            } else {
                if (!clientHasFrames) {
                    out.add(ixn.task.getFrameDefinitions());
                }
                if (ixn.sentValues != null && !values(ixn.task.computeData(ixn.inputs)).equals(ixn.sentValues)) {
                    // Placed orders changed its data: new data, waiting to be viewed again.
                    ixn.dataSeqNum++;
                    ixn.state = STATE_PENDING;
                }
                // Data before state: the client marks an interaction viewed when its data changes.
                if (Integer.parseInt(clientIx.getAttribute("dataSeqNum")) != ixn.dataSeqNum) {
                    addIxDataIfAny(ixn, out);
                }
                if (Integer.parseInt(clientIx.getAttribute("state")) != ixn.state) {
                    out.add(stateChanged(ixn));
                }
            }
        }
        out.add(new Xml.El("syncupComplete"));
    }

    private void callback(Element msg, String uaId, List<Xml.El> out) {
        String taskId = Xml.attr(msg, "task");
        String originId = Xml.attr(msg, "originInteractionId");
        if (taskId != null) {
            DataStore.Task task = store.getTaskIfAny(taskId);
            if (task == null) {
                throw new IllegalArgumentException("Unknown task '" + taskId + "'.");
            }
            slowDown(store.getSetting("slow." + task.id));
            int n = nextId++;
            Ixn ixn = new Ixn("ix-" + n, "inv-" + n, task, uaId + "+" + msg.getAttribute("uaRequestId"));
            ixn.inputs = task.createInitialInputs();
            Xml.El data = ixData(ixn);
            ixns.put(ixn.id, ixn);
            out.add(new Xml.El("invocationsAdded").add(new Xml.El("invocation")
                    .attr("invocationId", ixn.invocationId).attr("taskId", task.id).attr("name", task.name)));
            out.add(task.getFrameDefinitions());
            out.add(interactionAdded(ixn));
            out.add(data);
        } else if (originId != null) {
            Ixn ixn = knownIxn(originId, out);
            String type = callbackType(Xml.attr(msg, "payload"));
            if ("dismiss".equals(type) || "cancel".equals(type)) {
                ixn.state = STATE_DISPOSED;
                ixns.remove(ixn.id);
                out.add(stateChanged(ixn));
                out.add(new Xml.El("invocationsRemoved").add(new Xml.El("invocation").attr("invocationId", ixn.invocationId)));
            } else if ("updatesettingsao".equals(type)) {
                if (store.getAdminLevel(user) < 1) {
                    throw new IllegalArgumentException("Only administrators may publish default settings.");
                }
                out.add(publishSettings(msg.getAttribute("payload")));
                // The interaction stays as it was; the client had marked it as being handled.
                out.add(stateChanged(ixn));
            } else {
                Map<Integer, String> inputs = new HashMap<>(ixn.inputs);
                inputs.putAll(postedValues(msg));
                // Throws with the user's message when an input can't be used; the state stays as it was.
                ixn.task.computeData(inputs);
                ixn.inputs = inputs;
                ixn.dataSeqNum++;
                out.add(ixData(ixn));
                // An order it places joins the rows once answered; the next syncup brings what it changes.
                ixn.task.placeOrderIfAny(type, inputs);
                if ("true".equals(Xml.attr(msg, "handlesInteraction"))) {
                    ixn.state = STATE_HANDLED;
                    out.add(stateChanged(ixn));
                }
            }
        } else if ("clearproperties".equals(callbackType(Xml.attr(msg, "payload")))) {
            // Clear Profile Properties (options screen): this server keeps no profile properties of
            // its users, so there is nothing to clear.
        } else {
            throw new IllegalArgumentException("The callback names no task and no interaction.");
        }
    }

    /** A task that standin.properties names as slow (slow.TASK=MILLIS) takes that long to start. */
    private static void slowDown(String millisIfAny) {
        if (millisIfAny != null) {
            try {
                Thread.sleep(Long.parseLong(millisIfAny));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void ixCommenced(Element msg, List<Xml.El> out) {
        Ixn ixn = knownIxn(Xml.attr(msg, "ixId"), out);
        if (ixn.state == STATE_PENDING) {
            ixn.state = STATE_COMMENCED;
        }
        out.add(stateChanged(ixn));
    }

    /**
     * Publishes the chart settings of a payload "type=UpdateSettingsAo <uaSettings ixnId=..
     * isForReport=.. ixnClassId=.. chartSet=.. />" for every user; returns the defaultSettings
     * message.
     */
    private Xml.El publishSettings(String payload) {
        Element settings;
        try {
            settings = Xml.parse(payload.substring(payload.indexOf('<')));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable chart settings.");
        }
        if (!settings.hasAttribute("chartSet") || !settings.hasAttribute("ixnId")) {
            throw new IllegalArgumentException("Unreadable chart settings.");
        }
        Xml.El published = new Xml.El("defaultSettings")
                .attr("chartSet", settings.getAttribute("chartSet"))
                .attr("ixnClassId", Xml.attr(settings, "ixnClassId"))
                .attr("ixnId", settings.getAttribute("ixnId"))
                .attr("isForReport", Xml.attr(settings, "isForReport"));
        store.publishSettings(published);
        return published;
    }

    /**
     * The interaction; for one the session does not hold (e.g. after a restart of the server) the
     * client is told that it lost sync, so that it syncs up again.
     */
    private Ixn knownIxn(String ixId, List<Xml.El> out) {
        Ixn ixn = (ixId == null) ? null : ixns.get(ixId);
        if (ixn == null) {
            out.add(new Xml.El("syncLost"));
            throw new IllegalArgumentException("Unknown interaction '" + ixId + "'.");
        }
        return ixn;
    }

    /** The device's location, the values of the callback's data set, then its postback fields (which win). */
    private static Map<Integer, String> postedValues(Element msg) {
        Map<Integer, String> values = new LinkedHashMap<>();
        values.put(DataStore.LOCATION, msg.hasAttribute("deviceLngLat") ? msg.getAttribute("deviceLngLat") : "");
        for (Element dataSet : Xml.children(msg, "dataSet")) {
            for (Element e : Xml.children(dataSet, "e")) {
                String params = Xml.attr(e, "p");
                if (params == null || params.length() == 0) {
                    values.put(Integer.valueOf(e.getAttribute("f")), e.hasAttribute("v") ? e.getAttribute("v") : "");
                }
            }
        }
        for (Element fields : Xml.children(msg, "postbackFields")) {
            for (Element field : Xml.children(fields, "postbackField")) {
                values.put(Integer.valueOf(field.getAttribute("valueFieldPath")), field.getAttribute("value"));
            }
        }
        return values;
    }

    /** "submit" for a payload "type=Submit ...", as the client's CallbackRequest.getType reads it. */
    private static String callbackType(String payloadIfAny) {
        if (payloadIfAny == null || !payloadIfAny.startsWith("type=")) {
            return "other";
        }
        int space = payloadIfAny.indexOf(' ', 5);
        return (space < 0 ? payloadIfAny.substring(5) : payloadIfAny.substring(5, space)).toLowerCase();
    }

    private Ixn findByInvocation(String invocationId) {
        for (Ixn ixn : ixns.values()) {
            if (ixn.invocationId.equals(invocationId)) {
                return ixn;
            }
        }
        return null;
    }

    private void addInteraction(Ixn ixn, boolean withFrames, List<Xml.El> out) {
        out.add(new Xml.El("invocationsAdded").add(new Xml.El("invocation").attr("invocationId", ixn.invocationId)
                .attr("taskId", ixn.task.isReport ? "reports" : ixn.task.id)
                .attr("name", ixn.task.isReport ? "My Reports" : ixn.task.name)));
        if (withFrames) {
            out.add(ixn.task.getFrameDefinitions());
        }
        out.add(interactionAdded(ixn));
        addIxDataIfAny(ixn, out);
    }

    /** The interaction's data; none for a report that has no data. */
    private static void addIxDataIfAny(Ixn ixn, List<Xml.El> out) {
        Xml.El data = ixData(ixn);
        if (!data.elements().isEmpty()) {
            out.add(data);
        }
    }

    private static Xml.El interactionAdded(Ixn ixn) {
        return new Xml.El("interactionAdded")
                .attr("interactionId", ixn.id)
                .attr("invocationId", ixn.invocationId)
                .attr("clientRequestRefId", ixn.clientRequestRefId)
                .attr("classId", ixn.task.getClassId())
                .attr("state", ixn.state)
                .attr("name", ixn.task.name)
                .attr("startTime", ixn.startTime)
                .attr("ixOwnsFrames", "false");
    }

    private static Xml.El stateChanged(Ixn ixn) {
        return new Xml.El("ixStateChanged").attr("ixId", ixn.id).attr("state", ixn.state);
    }

    private static Xml.El ixData(Ixn ixn) {
        Xml.El data = new Xml.El("ixData")
                .attr("ixId", ixn.id)
                .attr("updateSequenceNumber", ixn.dataSeqNum)
                .attr("timestamp", System.currentTimeMillis());
        List<Xml.El> values = ixn.task.computeData(ixn.inputs);
        for (Xml.El e : values) {
            data.add(e);
        }
        ixn.sentValues = values(values);
        return data;
    }

    private static String values(List<Xml.El> values) {
        StringBuilder b = new StringBuilder();
        for (Xml.El e : values) {
            e.write(b);
        }
        return b.toString();
    }
}
