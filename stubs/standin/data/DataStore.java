/*
 * Stand-in data server (not part of the app; see DataServer): what it serves, read from the files
 * in its data directory (stubs/standin/data): standin.properties (users, versions), menu.xml,
 * tasks.xml, the frame definitions in frames/ and the rows of orders.csv. The interaction data of a
 * task (table rows, counts, sums, MDD tuples) is computed here from those rows and the inputs the
 * client posted. Orders placed through the "New Order" form are added to the rows (in memory only).
 */
package standin.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

final class DataStore {

    /** Key of the inputs under which a callback's device location ("LNG:LAT", or "") is kept. */
    static final Integer LOCATION = -1;

    /** What the client's enum shows, and posts back, for an empty first item. */
    private static final String ENUM_NO_SELECTION = "(No Selection)";

    private final Properties settings = new Properties();
    private final Xml.El menu;
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    /** The reports every user gets at login (tasks.xml "report"); no callback starts them. */
    private final List<Task> reports = new ArrayList<>();
    private final List<String> columnNames = new ArrayList<>();
    private final List<String> columnTypes = new ArrayList<>();
    /** The orders: those of the rows file, then those placed since the server started. */
    private final List<String[]> rows = new CopyOnWriteArrayList<>();
    /** Default chart settings published by admins, for every user, by interaction key. */
    private final Map<String, Xml.El> publishedSettings = new LinkedHashMap<>();
    /** Where the server serves the files of its images/ directory (see DataServer). */
    private String imageBaseUrl = "";

    DataStore(File dir) throws Exception {
        try (InputStream in = new FileInputStream(new File(dir, "standin.properties"))) {
            settings.load(in);
        }
        File menuFile = new File(dir, "menu.xml");
        menu = Xml.copy(Xml.parse(menuFile)).attr("timestamp", menuFile.lastModified());

        Element tasksEl = Xml.parse(new File(dir, "tasks.xml"));
        readRows(new File(dir, tasksEl.getAttribute("rows")));
        for (Element t : Xml.children(tasksEl, "task")) {
            Task task = new Task(t, new File(dir, t.getAttribute("frames")));
            tasks.put(task.id, task);
        }
        for (Element r : Xml.children(tasksEl, "report")) {
            reports.add(new Task(r, new File(dir, r.getAttribute("frames"))));
        }
    }

    void setImageBaseUrl(String url) {
        imageBaseUrl = url;
    }

    String getSetting(String key) {
        return settings.getProperty(key);
    }

    /** The user's password, or null for a user the settings do not name. */
    String getPasswordIfAny(String user) {
        return settings.getProperty("user." + user);
    }

    /** The user's admin privilege level (0 for none). */
    int getAdminLevel(String user) {
        return Integer.parseInt(settings.getProperty("admin." + user, "0"));
    }

    synchronized void publishSettings(Xml.El defaultSettings) {
        publishedSettings.put(defaultSettings.attr("ixnId") + '\n' + defaultSettings.attr("ixnClassId") + '\n'
                + defaultSettings.attr("isForReport"), defaultSettings);
    }

    synchronized List<Xml.El> getPublishedSettings() {
        return new ArrayList<>(publishedSettings.values());
    }

    Xml.El getMenu() {
        return menu;
    }

    Task getTaskIfAny(String taskId) {
        return (taskId == null) ? null : tasks.get(taskId);
    }

    List<Task> getReports() {
        return reports;
    }

    private void readRows(File csv) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        for (String header : lines.get(0).split(",")) {
            int colon = header.indexOf(':');
            columnNames.add(colon < 0 ? header.trim() : header.substring(0, colon).trim());
            columnTypes.add(colon < 0 ? "string" : header.substring(colon + 1).trim());
        }
        for (String line : lines.subList(1, lines.size())) {
            String[] cells = line.split(",", -1);
            for (int i = 0; i < cells.length; i++) {
                cells[i] = cells[i].trim();
            }
            rows.add(cells);
        }
    }

    /**
     * Adds an order placed through a form: the next order id, today's date and quarter, the
     * customer and region given, and the quantity (one item when none is given) at the unit price
     * of the setting order.unitPrice.
     */
    synchronized void placeOrder(String customer, String regionIfAny, String quantityIfAny) {
        if (customer == null || customer.trim().isEmpty()) {
            throw new IllegalArgumentException("An order needs a customer.");
        }
        LocalDate today = LocalDate.now();
        long id = 0;
        for (String[] row : rows) {
            id = Math.max(id, Long.parseLong(row[column("id")]));
        }
        String region = (regionIfAny == null || ENUM_NO_SELECTION.equals(regionIfAny)) ? "" : regionIfAny;
        long quantity = (quantityIfAny == null || quantityIfAny.trim().isEmpty()) ? 1 : Long.parseLong(quantityIfAny.trim());
        String[] order = new String[columnNames.size()];
        order[column("id")] = Long.toString(id + 1);
        order[column("customer")] = customer;
        order[column("region")] = region;
        order[column("quarter")] = "Q" + ((today.getMonthValue() + 2) / 3);
        order[column("date")] = today.toString();
        order[column("amount")] = Long.toString(quantity * Long.parseLong(getSetting("order.unitPrice")));
        order[column("priority")] = "false";
        rows.add(order);
    }

    private int column(String name) {
        int index = columnNames.indexOf(name);
        if (index < 0) {
            throw new IllegalStateException("No column '" + name + "' in the rows.");
        }
        return index;
    }

    /** A cell as the client reads it: dates as milliseconds at the start of the day. */
    private String cellForClient(String[] row, int col) {
        return "date".equals(columnTypes.get(col)) ? Long.toString(toMillis(LocalDate.parse(row[col]))) : row[col];
    }

    private static long toMillis(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A task: its frame definitions and the bindings of tasks.xml that compute its data. */
    final class Task {
        final String id;
        final String name;
        final boolean isReport;
        private final long framesTimestamp;
        /** Built once; like everything read here it is not changed afterwards, so sessions share it. */
        private final Xml.El frameDefinitions;
        private final List<Xml.El> bindings;

        Task(Element def, File framesFile) throws Exception {
            this.id = def.getAttribute("id");
            this.name = def.getAttribute("name");
            this.isReport = "report".equals(def.getTagName());
            this.framesTimestamp = framesFile.lastModified();
            this.frameDefinitions = Xml.copy(Xml.parse(framesFile))
                    .attr("timestamp", framesTimestamp)
                    .attr("framesOwner", getClassId())
                    .attr("framesOwnerType", "class");
            this.bindings = Xml.copy(def).elements();
        }

        /** The class of this task's interactions; their frames belong to it. */
        String getClassId() {
            return id;
        }

        long getFramesTimestamp() {
            return framesTimestamp;
        }

        Xml.El getFrameDefinitions() {
            return frameDefinitions;
        }

        /** Input values a new interaction starts with: a filter's value, the earliest date for a date filter. */
        Map<Integer, String> createInitialInputs() {
            Map<Integer, String> inputs = new HashMap<>();
            for (Xml.El b : bindings) {
                if ("filter".equals(b.name) && b.attr("value") != null) {
                    inputs.put(Integer.valueOf(b.attr("field")), b.attr("value"));
                } else if ("filter".equals(b.name) && "onOrAfter".equals(b.attr("test"))) {
                    int col = column(b.attr("column"));
                    LocalDate earliest = null;
                    for (String[] row : rows) {
                        LocalDate d = LocalDate.parse(row[col]);
                        earliest = (earliest == null || d.isBefore(earliest)) ? d : earliest;
                    }
                    if (earliest != null) {
                        inputs.put(Integer.valueOf(b.attr("field")), Long.toString(toMillis(earliest)));
                    }
                }
            }
            return inputs;
        }

        /**
         * The interaction data for the given inputs: the "e" elements, then the "mds" elements;
         * none for a report whose filters select no rows.
         *
         * @throws IllegalArgumentException with a message for the user when an input can't be used.
         */
        List<Xml.El> computeData(Map<Integer, String> inputs) {
            List<String[]> selected = new ArrayList<>(rows);
            List<Xml.El> values = new ArrayList<>();
            List<Xml.El> mdsList = new ArrayList<>();
            for (Xml.El b : bindings) {
                if ("filter".equals(b.name)) {
                    Integer field = Integer.valueOf(b.attr("field"));
                    values.add(e(Integer.parseInt(b.attr("idField")), null, b.attr("column")));
                    String value = inputs.get(field);
                    if (value != null) {
                        values.add(e(field, null, value));
                        selected = filter(selected, b, value.trim());
                    }
                } else if ("input".equals(b.name)) {
                    String field = b.attr("field");
                    values.add(e(Integer.parseInt(b.attr("idField")), null, "input" + field));
                    String value = inputs.get(Integer.valueOf(field));
                    if (value != null) {
                        values.add(e(Integer.parseInt(field), null, value));
                    }
                }
            }
            if (isReport && selected.isEmpty()) {
                return new ArrayList<>();
            }
            for (Xml.El b : bindings) {
                String tag = b.name;
                if ("count".equals(tag)) {
                    values.add(e(Integer.parseInt(b.attr("field")), null, Integer.toString(selected.size())));
                } else if ("total".equals(tag)) {
                    int col = column(b.attr("column"));
                    long sum = 0;
                    for (String[] row : selected) {
                        sum += Long.parseLong(row[col]);
                    }
                    values.add(e(Integer.parseInt(b.attr("field")), null, Long.toString(sum)));
                } else if ("table".equals(tag)) {
                    values.add(e(Integer.parseInt(b.attr("field")), null, Integer.toString(selected.size())));
                    for (String spec : b.attr("columns").split(",")) {
                        String[] parts = spec.split(":");
                        int col = column(parts[1]);
                        for (int r = 0; r < selected.size(); r++) {
                            values.add(e(Integer.parseInt(parts[0]), Integer.toString(r), cellForClient(selected.get(r), col)));
                        }
                    }
                } else if ("image".equals(tag)) {
                    values.add(e(Integer.parseInt(b.attr("field")), null, imageBaseUrl + b.attr("file")));
                } else if ("mdd".equals(tag)) {
                    mdsList.add(computeMdd(b, selected, values));
                } else if ("setting".equals(tag)) {
                    values.add(e(Integer.parseInt(b.attr("field")), null, getSetting(b.attr("key"))));
                } else if ("location".equals(tag)) {
                    values.add(e(Integer.parseInt(b.attr("field")), null, describeLocation(inputs.get(LOCATION))));
                }
            }
            values.addAll(mdsList);
            return values;
        }

        /** Places the order of a callback of the type that this task's order binding names (see placeOrder). */
        void placeOrderIfAny(String callbackType, Map<Integer, String> inputs) {
            for (Xml.El b : bindings) {
                if ("order".equals(b.name) && b.attr("callback").equals(callbackType)) {
                    placeOrder(inputs.get(Integer.valueOf(b.attr("customer"))), inputs.get(Integer.valueOf(b.attr("region"))),
                            inputs.get(Integer.valueOf(b.attr("quantity"))));
                }
            }
        }

        /**
         * "lat LAT, lng LNG" of a posted "LNG:LAT", "" before any callback.
         *
         * @throws IllegalArgumentException for a callback that came without the device's location.
         */
        private String describeLocation(String lngLatIfAny) {
            if (lngLatIfAny == null) {
                return "";
            }
            int colon = lngLatIfAny.indexOf(':');
            if (colon < 0) {
                throw new IllegalArgumentException("Checking in needs the device's location. Enable location tracking in the settings.");
            }
            return String.format(Locale.ROOT, "lat %.4f, lng %.4f",
                    Double.parseDouble(lngLatIfAny.substring(colon + 1)), Double.parseDouble(lngLatIfAny.substring(0, colon)));
        }

        private List<String[]> filter(List<String[]> in, Xml.El b, String value) {
            String test = b.attr("test");
            int col = column(b.attr("column"));
            String label = b.attr("label");
            if (value.length() == 0) {
                return in;
            }
            List<String[]> out = new ArrayList<>();
            if ("atLeast".equals(test)) {
                long min;
                try {
                    min = Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(label + " must be a whole number.");
                }
                for (String[] row : in) {
                    if (Long.parseLong(row[col]) >= min) {
                        out.add(row);
                    }
                }
            } else if ("onOrAfter".equals(test)) {
                LocalDate from;
                try {
                    from = Instant.ofEpochMilli(Long.parseLong(value)).atZone(ZoneId.systemDefault()).toLocalDate();
                } catch (NumberFormatException nfe) {
                    throw new IllegalArgumentException(label + " is not a date.");
                }
                for (String[] row : in) {
                    if (!LocalDate.parse(row[col]).isBefore(from)) {
                        out.add(row);
                    }
                }
            } else if ("equals".equals(test)) {
                if (ENUM_NO_SELECTION.equals(value)) {
                    return in;
                }
                for (String[] row : in) {
                    if (row[col].equalsIgnoreCase(value)) {
                        out.add(row);
                    }
                }
            } else if ("contains".equals(test)) {
                for (String[] row : in) {
                    if (row[col].toLowerCase().contains(value.toLowerCase())) {
                        out.add(row);
                    }
                }
            } else if ("checked".equals(test)) {
                if (!"true".equals(value)) {
                    return in;
                }
                for (String[] row : in) {
                    if ("true".equals(row[col])) {
                        out.add(row);
                    }
                }
            } else {
                throw new IllegalStateException("Unknown filter test '" + test + "'.");
            }
            return out;
        }

        /**
         * Adds the dimensions' value labels and counts to values and returns the mds element: for
         * every relation of the frame's mdd, the sum of the measure per combination of the
         * relation's dimension values (the join dimensions outside the relation stay unset, -1).
         */
        private Xml.El computeMdd(Xml.El b, List<String[]> selected, List<Xml.El> values) {
            int field = Integer.parseInt(b.attr("field"));
            int measureCol = column(b.attr("measure"));
            Map<String, Integer> dimColumns = new HashMap<>();
            for (String spec : b.attr("dims").split(",")) {
                String[] parts = spec.split(":");
                dimColumns.put(parts[0], column(parts[1]));
            }
            Xml.El mdd = findMdd(frameDefinitions, field);
            if (mdd == null) {
                throw new IllegalStateException("Task " + id + " has no mdd with fieldPath " + field + ".");
            }
            List<Xml.El> mddChildren = mdd.elements();
            String[] joinDims = mddChildren.get(0).attr("dimIds").split(",");

            // The values of each join dimension, in the order they first occur in the rows.
            List<List<String>> dimValues = new ArrayList<>();
            for (String dimId : joinDims) {
                Xml.El dimDef = findDimension(dimId);
                int col = dimColumns.get(dimId);
                List<String> labels = new ArrayList<>();
                for (String[] row : rows) {
                    if (!labels.contains(row[col])) {
                        labels.add(row[col]);
                    }
                }
                dimValues.add(labels);
                values.add(e(Integer.parseInt(dimDef.attr("numValuesFieldPath")), null, Integer.toString(labels.size())));
                int labelsField = Integer.parseInt(dimDef.attr("fieldPath"));
                for (int i = 0; i < labels.size(); i++) {
                    values.add(e(labelsField, Integer.toString(i), labels.get(i)));
                }
            }

            TupleTree tree = new TupleTree();
            for (Xml.El relation : mddChildren.get(1).elements()) {
                List<String> relDims = Arrays.asList(relation.elements().get(0).attr("dimIds").split(","));
                Map<List<Integer>, Long> sums = new LinkedHashMap<>();
                for (String[] row : selected) {
                    List<Integer> tuple = new ArrayList<>();
                    for (int d = 0; d < joinDims.length; d++) {
                        tuple.add(relDims.contains(joinDims[d])
                                ? dimValues.get(d).indexOf(row[dimColumns.get(joinDims[d])]) : -1);
                    }
                    sums.merge(tuple, Long.parseLong(row[measureCol]), Long::sum);
                }
                for (Map.Entry<List<Integer>, Long> s : sums.entrySet()) {
                    tree.put(s.getKey(), Long.toString(s.getValue()));
                }
            }
            return new Xml.El("mds").attr("f", field).add(tree.toXml());
        }

        private Xml.El findDimension(String dimId) {
            for (Xml.El list : frameDefinitions.elements()) {
                for (Xml.El dim : list.elements()) {
                    if ("dimension".equals(dim.name) && dimId.equals(dim.attr("id"))) {
                        return dim;
                    }
                }
            }
            throw new IllegalStateException("Task " + id + " has no dimension " + dimId + ".");
        }
    }

    private static Xml.El findMdd(Xml.El e, int field) {
        if ("mdd".equals(e.name) && Integer.toString(field).equals(e.attr("fieldPath"))) {
            return e;
        }
        for (Xml.El c : e.elements()) {
            Xml.El found = findMdd(c, field);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** One field value: f = field path, p = path params (the row), v = value. */
    static Xml.El e(int field, String params, String value) {
        return new Xml.El("e").attr("f", field).attr("p", params).attr("v", value);
    }

    /**
     * Tuples indexed as the client's tuple tree reads them: one level per join dimension; a node
     * is its child count, its keys (dimension value + 1, sorted) and then one reference per key (the
     * offset of the child node, or -(k*4+1) for the k-th value). Each value has four ints: start and
     * length in the concatenated values, -1 (no format), 0.
     */
    static final class TupleTree {
        private final TreeMap<Integer, Object> root = new TreeMap<>();

        @SuppressWarnings("unchecked")
        void put(List<Integer> tuple, String value) {
            TreeMap<Integer, Object> node = root;
            for (int i = 0; i < tuple.size() - 1; i++) {
                node = (TreeMap<Integer, Object>) node.computeIfAbsent(tuple.get(i) + 1, k -> new TreeMap<Integer, Object>());
            }
            node.put(tuple.get(tuple.size() - 1) + 1, value);
        }

        Xml.El toXml() {
            List<TreeMap<Integer, Object>> nodes = new ArrayList<>();
            collect(root, nodes);
            Map<TreeMap<Integer, Object>, Integer> offsets = new IdentityHashMap<>();
            int size = 0;
            for (TreeMap<Integer, Object> node : nodes) {
                offsets.put(node, size);
                size += 1 + 2 * node.size();
            }
            int[] ints = new int[root.isEmpty() ? 0 : size];
            StringBuilder concatenated = new StringBuilder();
            Map<String, Integer> starts = new HashMap<>();
            List<Integer> refs = new ArrayList<>();
            for (TreeMap<Integer, Object> node : nodes) {
                if (node.isEmpty()) {
                    continue;
                }
                int at = offsets.get(node);
                ints[at] = node.size();
                int k = 0;
                for (Map.Entry<Integer, Object> child : node.entrySet()) {
                    ints[at + 1 + k] = child.getKey();
                    int ref;
                    if (child.getValue() instanceof TreeMap) {
                        ref = offsets.get(child.getValue());
                    } else {
                        String v = (String) child.getValue();
                        Integer start = starts.get(v);
                        if (start == null) {
                            start = concatenated.length();
                            concatenated.append(v);
                            starts.put(v, start);
                        }
                        ref = -((refs.size() / 4) * 4 + 1);
                        refs.add(start);
                        refs.add(v.length());
                        refs.add(-1);
                        refs.add(0);
                    }
                    ints[at + 1 + node.size() + k] = ref;
                    k++;
                }
            }
            int[] refInts = new int[refs.size()];
            for (int i = 0; i < refInts.length; i++) {
                refInts[i] = refs.get(i);
            }
            Xml.El indices = new Xml.El("tupleTreeIndices").attr("length", ints.length);
            if (ints.length > 0) {
                indices.text(encode(ints));
            }
            return new Xml.El("tupleTree")
                    .add(indices)
                    .add(new Xml.El("tupleValueRefs").attr("length", refInts.length).text(encode(refInts)))
                    .add(new Xml.El("tupleValuesString").text(
                            Base64.getEncoder().encodeToString(concatenated.toString().getBytes(StandardCharsets.UTF_8))));
        }

        @SuppressWarnings("unchecked")
        private static void collect(TreeMap<Integer, Object> node, List<TreeMap<Integer, Object>> out) {
            out.add(node);
            for (Object child : node.values()) {
                if (child instanceof TreeMap) {
                    collect((TreeMap<Integer, Object>) child, out);
                }
            }
        }

        /** Each int as four bytes, most significant first, then Base64. */
        private static String encode(int[] ints) {
            byte[] bytes = new byte[ints.length * 4];
            for (int i = 0; i < ints.length; i++) {
                bytes[i * 4] = (byte) (ints[i] >> 24);
                bytes[i * 4 + 1] = (byte) (ints[i] >> 16);
                bytes[i * 4 + 2] = (byte) (ints[i] >> 8);
                bytes[i * 4 + 3] = (byte) ints[i];
            }
            return Base64.getEncoder().encodeToString(bytes);
        }
    }
}
