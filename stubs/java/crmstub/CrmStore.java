// Stand-in for the CRM REST API used by tests and tries; not the real service.
// The in-memory store: org, users, modules with their fields, custom views and records, settings lists (tags among
// them, made as they are named) and the lists kept under records, seeded from a JSON file.
// Field entries in the data file may be short ({"api_name":"Email","data_type":"email","unique":true}); the store
// fills the remaining metadata keys the driver's loaders read.
package crmstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class CrmStore {

    static final ObjectMapper JSON = new ObjectMapper();
    static final JsonNodeFactory NF = JsonNodeFactory.instance;
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /** One module (table) of the CRM. */
    public static final class Module {
        public final ObjectNode meta;
        /** Field metadata, complete (keys of both API versions filled). */
        public final List<ObjectNode> fields = new ArrayList<>();
        public final ArrayNode customViews;
        /** Records by id, in insertion order. */
        public final LinkedHashMap<String, ObjectNode> records = new LinkedHashMap<>();
        /** Deleted records: {deleted_by, id, display_name, type, created_by, deleted_time}. */
        public final List<ObjectNode> deleted = new ArrayList<>();
        /** The records of the recycle bin (deleted, not yet purged) by id, kept whole so they can be restored. */
        public final LinkedHashMap<String, ObjectNode> recycleBin = new LinkedHashMap<>();
        /** When set, record requests answer with this error ({"http":400,"code":..,"message":..}). */
        public ObjectNode recordsError;
        /** Related records by "recordId/RelatedModule" (lower-case module), each {id, Member_Status?}, by related id. */
        public final Map<String, LinkedHashMap<String, ObjectNode>> related = new LinkedHashMap<>();
        /** Attachments by record id: {id, File_Name, Size, link_url?, Created_Time, ...}. */
        public final Map<String, List<ObjectNode>> attachments = new LinkedHashMap<>();
        /** The bytes of each attachment (by attachment id) and of each record's photo (by record id). */
        public final Map<String, byte[]> attachmentData = new LinkedHashMap<>();
        public final Map<String, byte[]> photos = new LinkedHashMap<>();

        /** The records related to a record under a related module (empty when none). */
        public List<ObjectNode> related(String recordId, String relatedModule) {
            LinkedHashMap<String, ObjectNode> r = related.get(recordId + "/" + relatedModule.toLowerCase(Locale.ROOT));
            return r == null ? List.of() : new ArrayList<>(r.values());
        }

        /** The attachments of a record (empty when none). */
        public List<ObjectNode> attachments(String recordId) {
            return attachments.getOrDefault(recordId, List.of());
        }

        Module(ObjectNode meta, ArrayNode customViews) {
            this.meta = meta;
            this.customViews = customViews;
        }

        public String apiName() {
            return meta.path("api_name").asText();
        }

        public ObjectNode field(String apiName) {
            for (ObjectNode f : fields) if (f.path("api_name").asText().equalsIgnoreCase(apiName)) return f;
            return null;
        }
    }

    private ObjectNode org;
    private final List<ObjectNode> users = new ArrayList<>();
    /** The fields of the users (settings/fields?module=users); not a listed module. */
    private Module usersModule;
    private final LinkedHashMap<String, Module> modules = new LinkedHashMap<>();
    /** Pipelines of the Deals layout: {id, display_value, actual_value, default, maps:[{id, display_value, actual_value}]}. */
    private final List<ObjectNode> pipelines = new ArrayList<>();
    /** Profiles made through settings/profiles (the others are those the users have). */
    private final List<ObjectNode> profiles = new ArrayList<>();
    /** Settings lists kept as the data file gives them, by their key in it. */
    private final Map<String, List<ObjectNode>> lists = new LinkedHashMap<>();
    private static final String[] LISTS = {"from_addresses", "contact_roles", "currencies", "email_templates", "inventory_templates", "roles", "territories", "user_groups"};
    /** Lists kept under records (email drafts, stage and field histories), by list name, then record id. */
    private final Map<String, Map<String, List<ObjectNode>>> recordLists = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(5725767000002000001L);
    private ObjectNode rawSeed;

    private CrmStore() {
    }

    public static CrmStore load(Path dataFile) throws IOException {
        CrmStore s = new CrmStore();
        s.rawSeed = (ObjectNode) JSON.readTree(Files.readAllBytes(dataFile));
        s.seed(s.rawSeed.deepCopy());
        return s;
    }

    /** Puts the data back as it was read from the file. */
    public synchronized void reset() {
        org = null;
        users.clear();
        modules.clear();
        pipelines.clear();
        profiles.clear();
        lists.clear();
        recordLists.clear();
        seed(rawSeed.deepCopy());
    }

    private void seed(ObjectNode root) {
        org = root.has("org") ? (ObjectNode) root.get("org") : NF.objectNode();
        for (JsonNode u : root.path("users")) users.add((ObjectNode) u);
        for (JsonNode p : root.path("pipelines")) pipelines.add((ObjectNode) p);
        for (String key : LISTS) lists.put(key, objects(root.path(key)));
        for (Map.Entry<String, JsonNode> list : root.path("record_lists").properties()) {
            Map<String, List<ObjectNode>> byRecord = new LinkedHashMap<>();
            for (Map.Entry<String, JsonNode> e : list.getValue().properties()) byRecord.put(e.getKey(), objects(e.getValue()));
            recordLists.put(list.getKey(), byRecord);
        }
        JsonNode fieldsByModule = root.path("fields");
        JsonNode recordsByModule = root.path("records");
        JsonNode viewsByModule = root.path("custom_views");
        for (JsonNode m : root.path("modules")) {
            ObjectNode meta = (ObjectNode) m;
            String api = meta.path("api_name").asText();
            fillModuleMeta(meta);
            ObjectNode err = null;
            if (meta.has("stub_records_error")) err = (ObjectNode) meta.remove("stub_records_error");
            ArrayNode views = viewsByModule.has(api) ? (ArrayNode) viewsByModule.get(api) : NF.arrayNode();
            Module mod = new Module(meta, views);
            mod.recordsError = err;
            modules.put(api.toLowerCase(Locale.ROOT), mod);
        }
        ObjectNode usersMeta = NF.objectNode().put("api_name", "users").put("id", "5725767000000002999");
        usersModule = new Module(usersMeta, NF.arrayNode());
        int u = 0;
        for (JsonNode f : fieldsByModule.path("users")) usersModule.fields.add(fillField(usersModule, (ObjectNode) f, u++));
        for (Module mod : modules.values()) { // after every module is known, so lookups find their targets
            int i = 0;
            for (JsonNode f : fieldsByModule.path(mod.apiName())) mod.fields.add(fillField(mod, (ObjectNode) f, i++));
            if (mod.customViews.isEmpty() && !mod.fields.isEmpty()) mod.customViews.add(defaultView(mod));
            for (JsonNode v : mod.customViews) fillView(mod, (ObjectNode) v);
        }
        for (JsonNode m : root.path("modules")) {
            String api = m.path("api_name").asText();
            Module mod = modules.get(api.toLowerCase(Locale.ROOT));
            for (JsonNode r : recordsByModule.path(api)) {
                ObjectNode rec = (ObjectNode) r;
                if (!rec.hasNonNull("id")) rec.put("id", nextId());
                completeLookups(mod, rec);
                mod.records.put(rec.get("id").asText(), rec);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------ access

    public synchronized ObjectNode org() {
        return org;
    }

    public synchronized List<ObjectNode> users() {
        return users;
    }

    public synchronized ObjectNode user(String id) {
        for (ObjectNode u : users) if (u.path("id").asText().equals(id)) return u;
        return null;
    }

    /** The pipelines of the Deals layout (live list). */
    public synchronized List<ObjectNode> pipelines() {
        return pipelines;
    }

    /** A settings list by its key in the data file, e.g. currencies (live list). */
    public synchronized List<ObjectNode> list(String key) {
        return lists.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** The list of that name under a record (live, empty when it has none); null when no record has such a list. */
    public synchronized List<ObjectNode> recordList(String name, String recordId) {
        Map<String, List<ObjectNode>> byRecord = recordLists.get(name);
        return byRecord == null ? null : byRecord.computeIfAbsent(recordId, k -> new ArrayList<>());
    }

    /** The profiles made through settings/profiles (live list). */
    public synchronized List<ObjectNode> createdProfiles() {
        return profiles;
    }

    /** The user the access token stands for (the first one). */
    public synchronized ObjectNode currentUser() {
        return users.isEmpty() ? NF.objectNode().put("id", "1").put("full_name", "Stand-in User") : users.get(0);
    }

    public synchronized List<Module> modules() {
        return new ArrayList<>(modules.values());
    }

    /** Module by API name, any case; null when unknown. */
    public synchronized Module module(String apiName) {
        if ("users".equalsIgnoreCase(apiName)) return usersModule;
        return apiName == null ? null : modules.get(apiName.toLowerCase(Locale.ROOT));
    }

    /** A snapshot of the records of a module. */
    public synchronized List<ObjectNode> records(String module) {
        Module m = module(module);
        return m == null ? List.of() : new ArrayList<>(m.records.values());
    }

    public synchronized ObjectNode record(String module, String id) {
        Module m = module(module);
        return m == null ? null : m.records.get(id);
    }

    /** Adds a record (JSON text or ObjectNode) as it is, giving it an id and times when missing. Returns it. */
    public synchronized ObjectNode insert(String module, String json) throws IOException {
        return insert(module, (ObjectNode) JSON.readTree(json));
    }

    public synchronized ObjectNode insert(String module, ObjectNode rec) {
        Module m = module(module);
        if (m == null) throw new IllegalArgumentException("unknown module " + module);
        if (!rec.hasNonNull("id")) rec.put("id", nextId());
        String now = now();
        if (!rec.has("Created_Time")) rec.put("Created_Time", now);
        if (!rec.has("Modified_Time")) rec.put("Modified_Time", now);
        if (!rec.has("Owner") && m.field("Owner") != null) rec.set("Owner", userRef(currentUser(), true));
        if (!rec.has("Full_Name") && m.field("Full_Name") != null && rec.has("Last_Name")) {
            String first = rec.path("First_Name").asText("");
            rec.put("Full_Name", ((first.isEmpty() ? "" : first + " ") + rec.path("Last_Name").asText("")).trim());
        }
        completeLookups(m, rec);
        m.records.put(rec.get("id").asText(), rec);
        return rec;
    }

    /** Removes every record of a module. */
    public synchronized void clear(String module) {
        Module m = module(module);
        if (m != null) m.records.clear();
    }

    /** Adds a module with the given metadata and short or full field entries (JSON array text). */
    public synchronized Module addModule(String metaJson, String fieldsJson) throws IOException {
        ObjectNode meta = (ObjectNode) JSON.readTree(metaJson);
        fillModuleMeta(meta);
        Module mod = new Module(meta, NF.arrayNode());
        int i = 0;
        for (JsonNode f : JSON.readTree(fieldsJson)) mod.fields.add(fillField(mod, (ObjectNode) f, i++));
        if (!mod.fields.isEmpty()) mod.customViews.add(defaultView(mod));
        for (JsonNode v : mod.customViews) fillView(mod, (ObjectNode) v);
        modules.put(mod.apiName().toLowerCase(Locale.ROOT), mod);
        return mod;
    }

    /** Completes a field made through settings/fields: a custom field, its api name from its label. */
    public synchronized ObjectNode newField(Module m, ObjectNode f) {
        putIfAbsent(f, "api_name", f.path("field_label").asText().trim().replaceAll("[^A-Za-z0-9]+", "_"));
        f.put("custom_field", true);
        return fillField(m, f, m.fields.size());
    }

    // ------------------------------------------------------------------------------------------------ helpers

    public String nextId() {
        return Long.toString(ids.getAndIncrement());
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).format(DATETIME);
    }

    static ObjectNode userRef(ObjectNode user, boolean withEmail) {
        ObjectNode r = NF.objectNode();
        r.put("name", user.path("full_name").asText());
        r.put("id", user.path("id").asText());
        if (withEmail) r.put("email", user.path("email").asText());
        return r;
    }

    /** Fills the names of lookups given by id only ({"id":"x"} or "x"). */
    synchronized void completeLookups(Module m, ObjectNode rec) {
        for (ObjectNode f : m.fields) {
            String api = f.path("api_name").asText();
            JsonNode v = rec.get(api);
            if (v == null || v.isNull()) continue;
            String type = f.path("data_type").asText();
            if (!type.equals("lookup") && !type.equals("ownerlookup") && !type.equals("userlookup")) continue;
            String id = v.isObject() ? v.path("id").asText(null) : v.asText();
            if (id == null) continue;
            if (type.equals("lookup")) {
                Module target = module(f.path("lookup").path("module").path("api_name").asText());
                ObjectNode ref = NF.objectNode();
                ObjectNode t = target == null ? null : target.records.get(id);
                ref.put("name", t == null ? (v.isObject() ? v.path("name").asText(null) : null) : displayName(target, t));
                ref.put("id", id);
                rec.set(api, ref);
            } else {
                ObjectNode u = user(id);
                if (u != null) rec.set(api, userRef(u, true));
                else if (!v.isObject()) rec.set(api, NF.objectNode().put("id", id));
            }
        }
    }

    /** The record's name: the module's display field, or first/last name. */
    static String displayName(Module m, ObjectNode rec) {
        String field = m.meta.path("display_field").asText("");
        if (!field.isEmpty() && rec.hasNonNull(field)) return rec.get(field).asText();
        if (rec.hasNonNull("Full_Name")) return rec.get("Full_Name").asText();
        String first = rec.path("First_Name").asText("");
        String last = rec.path("Last_Name").asText("");
        String n = (first + " " + last).trim();
        return n.isEmpty() ? rec.path("id").asText() : n;
    }

    private void fillModuleMeta(ObjectNode meta) {
        String api = meta.path("api_name").asText();
        putIfAbsent(meta, "module_name", api);
        putIfAbsent(meta, "plural_label", api.replace('_', ' '));
        putIfAbsent(meta, "singular_label", api.replace('_', ' '));
        putIfAbsent(meta, "generated_type", "default");
        for (String k : new String[]{"api_supported", "creatable", "editable", "deletable", "viewable",
                "global_search_supported", "show_as_tab", "quick_create", "isBlueprintSupported"}) {
            if (!meta.has(k)) meta.put(k, true);
        }
        if (!meta.has("visibility")) meta.put("visibility", 1);
        putIfAbsent(meta, "status", "visible");
        if (!meta.has("sequence_number")) meta.put("sequence_number", modules.size() + 1);
        if (!meta.has("id")) meta.put("id", nextId());
        putIfAbsent(meta, "modified_time", "2024-01-01T00:00:00+00:00");
    }

    private static List<ObjectNode> objects(JsonNode array) {
        List<ObjectNode> out = new ArrayList<>();
        for (JsonNode n : array) out.add((ObjectNode) n);
        return out;
    }

    private static void putIfAbsent(ObjectNode n, String key, String value) {
        if (!n.has(key)) n.put(key, value);
    }

    private static String label(String api) {
        String s = api.endsWith("__c") ? api.substring(0, api.length() - 3) : api;
        return s.replace('_', ' ');
    }

    static String jsonType(String dataType) {
        switch (dataType) {
            case "lookup": case "ownerlookup": case "userlookup": return "jsonobject";
            case "multiselectpicklist": case "subform": case "multiselectlookup": return "jsonarray";
            case "integer": case "bigint": return "integer";
            case "double": case "currency": case "decimal": case "percent": return "double";
            case "boolean": return "boolean";
            default: return "string";
        }
    }

    private static int defaultLength(String t) {
        switch (t) {
            case "email": return 100;
            case "phone": return 30;
            case "textarea": return 32000;
            case "picklist": return 120;
            case "multiselectpicklist": return 2000;
            case "integer": return 9;
            case "bigint": return 18;
            case "double": case "currency": case "decimal": case "percent": return 16;
            case "boolean": return 5;
            case "date": return 20;
            case "datetime": case "lookup": case "ownerlookup": case "userlookup": return 120;
            default: return 255;
        }
    }

    /** Completes one field entry with every key the loaders read. */
    private ObjectNode fillField(Module m, ObjectNode f, int index) {
        String api = f.path("api_name").asText();
        String type = f.path("data_type").asText("text");
        f.put("data_type", type);
        putIfAbsent(f, "field_label", label(api));
        putIfAbsent(f, "display_label", f.path("field_label").asText());
        putIfAbsent(f, "json_type", jsonType(type));
        if (!f.has("length")) f.put("length", defaultLength(type));
        if (!f.has("decimal_place")) {
            if (jsonType(type).equals("double")) f.put("decimal_place", 2);
            else f.putNull("decimal_place");
        }
        boolean ro = f.path("read_only").asBoolean(false);
        f.put("read_only", ro);
        if (!f.has("field_read_only")) f.put("field_read_only", ro);
        if (!f.has("custom_field")) f.put("custom_field", api.endsWith("__c"));
        boolean mandatory = f.path("system_mandatory").asBoolean(false) || f.path("mandatory").asBoolean(false);
        f.remove("mandatory");
        f.put("system_mandatory", mandatory);
        if (!f.has("virtual_field")) f.put("virtual_field", false);
        if (!f.has("visible")) f.put("visible", true);
        if (!f.has("id")) f.put("id", m.meta.path("id").asText() + String.format("%03d", index + 1));
        // picklists: "values": ["A","B"] short form
        ArrayNode picks = NF.arrayNode();
        if (f.has("values")) {
            int seq = 1;
            for (JsonNode v : f.remove("values")) {
                ObjectNode p = picks.addObject();
                p.put("display_value", v.asText());
                p.put("actual_value", v.asText());
                p.put("sequence_number", seq);
                p.put("id", f.path("id").asText() + String.format("%02d", seq++));
                p.put("type", "used");
            }
            f.set("pick_list_values", picks);
        } else if (!f.has("pick_list_values")) {
            f.set("pick_list_values", picks);
        }
        // lookups: "lookup_module": "Accounts" short form
        if (f.has("lookup_module")) {
            String target = f.remove("lookup_module").asText();
            ObjectNode lk = NF.objectNode();
            lk.put("display_label", label(api));
            lk.put("api_name", api);
            ObjectNode mod = lk.putObject("module");
            mod.put("api_name", target);
            Module t = module(target);
            mod.put("id", t == null ? "" : t.meta.path("id").asText());
            lk.put("id", f.path("id").asText());
            f.set("lookup", lk);
        } else if (!f.has("lookup")) {
            f.putObject("lookup");
        }
        boolean editable = !ro && !f.path("field_read_only").asBoolean();
        if (!f.has("operation_type")) {
            ObjectNode op = f.putObject("operation_type");
            op.put("web_update", editable);
            op.put("api_create", editable);
            op.put("web_create", editable);
            op.put("api_update", editable);
            op.put("web_read", true);
            op.put("api_read", true);
        }
        if (!f.has("view_type")) {
            ObjectNode vt = f.putObject("view_type");
            vt.put("view", true);
            vt.put("edit", editable);
            vt.put("create", editable);
            vt.put("quick_create", editable);
        }
        JsonNode u = f.get("unique");
        if (u == null || u.isNull() || (u.isBoolean() && !u.asBoolean())) {
            f.putObject("unique");
        } else if (u.isBoolean()) {
            f.putObject("unique").put("case_sensitive", false);
        }
        JsonNode ext = f.get("external");
        if (ext != null && ext.isBoolean()) {
            if (ext.asBoolean()) {
                ObjectNode e = f.putObject("external");
                e.put("show", true);
                e.put("type", "user");
                e.put("allow_multiple_config", false);
            } else {
                f.putNull("external");
            }
        } else if (ext == null) {
            f.putNull("external");
        }
        if (!f.has("history_tracking")) f.put("history_tracking", false);
        if (!f.has("sequence_number")) f.put("sequence_number", index + 1);
        return f;
    }

    private static ObjectNode defaultView(Module m) {
        ObjectNode v = NF.objectNode();
        String plural = m.meta.path("plural_label").asText();
        v.put("id", m.meta.path("id").asText() + "9001");
        v.put("name", "All " + plural);
        v.put("display_value", "All " + plural);
        v.put("system_name", "ALLVIEWS");
        return v;
    }

    private static void fillView(Module m, ObjectNode v) {
        putIfAbsent(v, "display_value", v.path("name").asText());
        putIfAbsent(v, "system_name", v.path("name").asText().toUpperCase(Locale.ROOT).replace(' ', '_'));
        if (!v.has("system_defined")) v.put("system_defined", true);
        if (!v.has("default")) v.put("default", true);
        if (!v.has("category")) v.put("category", "public_views");
        if (!v.has("favorite")) v.putNull("favorite");
        if (!v.has("criteria")) v.putNull("criteria");
        ObjectNode mod = NF.objectNode();
        mod.put("api_name", m.apiName());
        mod.put("id", m.meta.path("id").asText());
        v.set("module", mod);
        if (!v.has("fields")) {
            ArrayNode fs = v.putArray("fields");
            for (ObjectNode f : m.fields) {
                fs.addObject().put("api_name", f.path("api_name").asText()).put("id", f.path("id").asText());
            }
        } else {
            ArrayNode fs = NF.arrayNode();
            for (JsonNode f : v.get("fields")) {
                if (f.isTextual()) {
                    ObjectNode fm = m.field(f.asText());
                    fs.addObject().put("api_name", f.asText()).put("id", fm == null ? "" : fm.path("id").asText());
                } else {
                    fs.add(f);
                }
            }
            v.set("fields", fs);
        }
    }

    /** Field api names, any case, to their canonical spelling (plus id). */
    static Map<String, String> canonicalNames(Module m) {
        Map<String, String> names = new LinkedHashMap<>();
        names.put("id", "id");
        for (ObjectNode f : m.fields) {
            String api = f.path("api_name").asText();
            names.put(api.toLowerCase(Locale.ROOT), api);
        }
        return names;
    }
}
