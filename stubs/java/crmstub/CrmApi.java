// Stand-in for the CRM REST API used by tests and tries; not the real service.
// Routing and endpoint handlers: metadata (settings/modules, fields, custom_views, layouts, users, org), the settings
// lists the store keeps (from addresses, contact roles, currencies, email and inventory templates, roles, tags,
// territories, user groups and their sources), the lists under records (email drafts, stage and field histories),
// writes of the writable lists (see writeList), record
// reads (REST list, by id, count, deleted, COQL), writes (create, update, upsert, delete), record actions (convert
// a lead, add/remove tags, related records, attachments and photo), settings actions (create a module or a
// profile, transfer and delete a pipeline, recycle bin purge and restore), bulk read/write jobs and
// the sign-in token endpoint. Every /crm/ request needs "Authorization: Zoho-oauthtoken <token>".
package crmstub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Answers HTTP requests for the CRM REST API out of a CrmStore. handle passes sign-in calls to
 * oauthToken, checks the token, returns any queued failure, drops the optional "bulk" segment and
 * the version, and then, while holding the store's lock, dispatches to the metadata, record, COQL,
 * action or bulk handlers. Handlers reject bad input by throwing BadRequest, which handle turns
 * back into its response. Uploads, bulk jobs and issued tokens are kept in maps on this object;
 * records, lists and users are kept in the store. Unlike the real service, each call is handled at
 * once against that one store: bulk jobs finish before their create call returns, and no scope or
 * rate limit is checked.
 */
final class CrmApi {

    /**
     * The real service pages bulk read results at a fixed 200,000 records. Here the
     * crmstub.bulkReadPage system property can lower that size, so a small page such as 2 on a
     * module of three records gives more_records true and a second page.
     */
    static final int BULK_READ_PAGE = Integer.getInteger("crmstub.bulkReadPage", 200_000);

    // ------------------------------------------------------------------------------------------------ exchange types

    static final class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, List<String>> query;
        final Map<String, String> headers;
        final byte[] body;

        Request(String method, String host, String path, Map<String, List<String>> query,
                Map<String, String> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String param(String name) {
            for (Map.Entry<String, List<String>> e : query.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    static Response json(int status, JsonNode body) {
        try {
            return new Response(status, "application/json;charset=UTF-8", CrmStore.JSON.writeValueAsBytes(body));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Response noContent() {
        return new Response(204, "application/json;charset=UTF-8", new byte[0]);
    }

    static Response error(int status, String code, String message, ObjectNode details) {
        ObjectNode e = CrmStore.NF.objectNode();
        e.put("code", code);
        e.set("details", details == null ? CrmStore.NF.objectNode() : details);
        e.put("message", message);
        e.put("status", "error");
        return json(status, e);
    }

    static ObjectNode details(String... kv) {
        ObjectNode d = CrmStore.NF.objectNode();
        for (int i = 0; i + 1 < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
        return d;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static Map<String, List<String>> parseQuery(String q) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }

    // ------------------------------------------------------------------------------------------------ state

    private final CrmStore store;
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> readJobs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> readResults = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> writeJobs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> writeResults = new ConcurrentHashMap<>();

    private final java.util.Queue<Response> failures = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** When set, the next bulk read job ends FAILED. */
    volatile boolean failNextJob;

    CrmApi(CrmStore store) {
        this.store = store;
    }

    /** One page (page, per_page of at most 200) of a list under key, with its info; 204 when empty. */
    private Response page(Request r, String key, List<? extends JsonNode> all) {
        int perPage = Math.max(1, Math.min(intParam(r, "per_page", 200), 200));
        int page = Math.max(1, intParam(r, "page", 1));
        int from = (page - 1) * perPage;
        ArrayNode out = CrmStore.NF.arrayNode();
        for (int i = from; i < Math.min(all.size(), from + perPage); i++) out.add(all.get(i));
        if (out.isEmpty()) return noContent();
        ObjectNode body = wrap(key, out);
        ObjectNode info = body.putObject("info");
        info.put("per_page", perPage);
        info.put("count", out.size());
        info.put("page", page);
        info.put("more_records", from + perPage < all.size());
        return json(200, body);
    }

    /** Queues an error answer for the next /crm/ request (tests of 429, 500 and the like). */
    void failNext(int status, String code, String message, Map<String, String> headers) {
        Response r = error(status, code, message, null);
        if (headers != null) r.headers.putAll(headers);
        failures.add(r);
    }

    // ------------------------------------------------------------------------------------------------ routing

    Response handle(Request r) {
        String path = r.path;
        if (path.startsWith("/oauth/v2/token")) return oauthToken(r);
        if (r.host.startsWith("accounts.")) return notFound();
        if (!path.startsWith("/crm/")) {
            return notFound();
        }
        Response auth = checkAuth(r);
        if (auth != null) return auth;
        Response failure = failures.poll();
        if (failure != null) return failure;
        List<String> seg = new ArrayList<>(Arrays.asList(path.substring(1).split("/")));
        seg.removeIf(String::isEmpty);
        // seg[0] = "crm"
        boolean bulk = seg.size() > 1 && seg.get(1).equals("bulk");
        if (bulk) seg.remove(1);
        if (seg.size() < 2 || !seg.get(1).matches("v\\d+")) {
            return notFound();
        }
        String ver = seg.get(1);
        List<String> rest = seg.subList(2, seg.size());
        try {
            synchronized (store) {
                if (bulk) return bulk(r, ver, rest);
                return api(r, ver, rest);
            }
        } catch (BadRequest e) {
            return e.response;
        }
    }

    /** Thrown to answer at once with an error. */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Response response;

        BadRequest(Response response) {
            super(null, null, false, false);
            this.response = response;
        }
    }

    private Response checkAuth(Request r) {
        String h = r.header("authorization");
        if (h == null || h.isBlank()) {
            return error(401, "AUTHENTICATION_FAILURE", "Authentication failed", null);
        }
        String token = h.trim();
        if (token.regionMatches(true, 0, "Zoho-oauthtoken", 0, 15)) token = token.substring(15).trim();
        else if (token.regionMatches(true, 0, "Bearer", 0, 6)) token = token.substring(6).trim();
        else return error(401, "AUTHENTICATION_FAILURE", "Authentication failed", null);
        if (token.isEmpty()) return error(401, "AUTHENTICATION_FAILURE", "Authentication failed", null);
        // The literal token "expired" is treated as a token that has run out, which the real
        // service does not do. The real service answers INVALID_TOKEN for any token it did not
        // issue or whose time is up. This stub accepts any other non-empty token.
        if (token.equals("expired")) return error(401, "INVALID_TOKEN", "invalid oauth token", null);
        // Tokens in the form this stand-in issues must have been issued here and not have run out; any other
        // non-empty token (the fixed test token "x" and the like) is accepted.
        if (token.startsWith(ISSUED_PREFIX)) {
            Long until = issuedTokens.get(token);
            if (until == null || System.currentTimeMillis() >= until) return error(401, "INVALID_TOKEN", "invalid oauth token", null);
        }
        // Reaching here lets the call through without looking at scopes. The real API also refuses
        // a valid token that lacks the scope a call needs, with OAUTH_SCOPE_MISMATCH.
        return null;
    }

    /** Access tokens issued by the token endpoint, with the time (epoch ms) they run out. */
    static final String ISSUED_PREFIX = "1000.standin.";
    private final Map<String, Long> issuedTokens = new ConcurrentHashMap<>();
    /** Refresh tokens issued for a code: a refresh token in that form must be one of them. */
    private final java.util.Set<String> issuedRefreshTokens = ConcurrentHashMap.newKeySet();
    /** Lifetime of issued access tokens in seconds. */
    static final int TOKEN_LIFETIME = 3600;

    private Response api(Request r, String ver, List<String> p) {
        if (p.isEmpty()) return notFound();
        String first = p.get(0);
        if (first.equals("settings")) return settings(r, ver, p.subList(1, p.size()));
        if (first.equals("users")) return users(r, p);
        if (first.equals("org") && p.size() == 1) return json(200, wrap("org", arrayOf(store.org())));
        if (first.equals("org") && p.get(1).equals("currencies")) return storedList(r, "currencies", idAt(p, 2), null);
        if (first.equals("coql")) {
            if (!r.method.equals("POST")) return methodNotAllowed();
            return coql(r, ver);
        }
        if (first.equals("upload")) return upload(r);
        CrmStore.Module m = store.module(first);
        if (m == null) {
            return error(400, "INVALID_MODULE", "the module name given seems to be invalid", details());
        }
        if (!m.meta.path("api_supported").asBoolean(true)) {
            return error(400, "NOT_SUPPORTED", "the module is not supported by the API", null);
        }
        if (m.recordsError != null) {
            return error(m.recordsError.path("http").asInt(400), m.recordsError.path("code").asText("NO_PERMISSION"),
                    m.recordsError.path("message").asText("permission denied"), null);
        }
        if (p.size() == 1) {
            switch (r.method) {
                case "GET": return listRecords(r, m);
                case "POST": return write(r, m, "insert", null);
                case "PUT": case "PATCH": return write(r, m, "update", null);
                case "DELETE": return delete(r, m, null);
                default: return methodNotAllowed();
            }
        }
        String second = p.get(1);
        if (second.equals("roles") && m.apiName().equals("Contacts")) return storedList(r, "contact_roles", idAt(p, 2), null);
        if (p.size() == 2 && second.equals("upsert")) {
            return r.method.equals("POST") ? write(r, m, "upsert", null) : methodNotAllowed();
        }
        if (p.size() == 2 && second.equals("deleted")) return deletedRecords(r, m);
        if (p.size() == 3 && second.equals("actions") && p.get(2).equals("count")) {
            ObjectNode c = CrmStore.NF.objectNode();
            c.put("count", m.records.size());
            return json(200, c);
        }
        if (p.size() == 3 && second.equals("actions") && (p.get(2).equals("add_tags") || p.get(2).equals("remove_tags"))) {
            return r.method.equals("POST") ? tagRecords(r, m, p.get(2).equals("add_tags")) : methodNotAllowed();
        }
        if (p.size() == 4 && p.get(2).equals("actions") && p.get(3).equals("convert") && m.apiName().equals("Leads")) {
            return r.method.equals("POST") ? convertLead(r, ver, m, second) : methodNotAllowed();
        }
        if (p.size() == 3 && p.get(2).equals("Attachments")) return attachments(r, m, second);
        if (p.size() == 4 && p.get(2).equals("Attachments")) return attachment(r, m, second, p.get(3));
        if (p.size() == 3 && p.get(2).equals("photo")) return photo(r, m, second);
        if ((p.size() == 3 || p.size() == 4) && store.recordList(p.get(2), second) != null) {
            return recordList(r, m, second, p.get(2), idAt(p, 3));
        }
        if (p.size() == 3) return relatedRecords(r, m, second, p.get(2));
        if (p.size() == 2) {
            switch (r.method) {
                case "GET": return getRecord(r, m, second);
                case "PUT": case "PATCH": return write(r, m, "update", second);
                case "DELETE": return delete(r, m, second);
                default: return methodNotAllowed();
            }
        }
        return notFound();
    }

    static Response notFound() {
        return error(404, "INVALID_URL_PATTERN", "Please check if the URL trying to access is a correct one", null);
    }

    static Response methodNotAllowed() {
        return error(405, "INVALID_REQUEST_METHOD", "The http request method type is not a valid one", null);
    }

    static ObjectNode wrap(String key, JsonNode value) {
        ObjectNode o = CrmStore.NF.objectNode();
        o.set(key, value);
        return o;
    }

    static ArrayNode arrayOf(JsonNode... items) {
        ArrayNode a = CrmStore.NF.arrayNode();
        for (JsonNode i : items) a.add(i);
        return a;
    }

    // ------------------------------------------------------------------------------------------------ metadata

    private CrmStore.Module moduleParam(Request r) {
        String name = r.param("module");
        if (name == null || name.isEmpty()) {
            throw new BadRequest(error(400, "REQUIRED_PARAM_MISSING", "One of the expected parameter is missing",
                    details("param_name", "module")));
        }
        CrmStore.Module m = store.module(name);
        if (m == null) {
            throw new BadRequest(error(400, "INVALID_MODULE", "the module name given seems to be invalid",
                    details("param_name", "module")));
        }
        return m;
    }

    private Response settings(Request r, String ver, List<String> p) {
        if (p.isEmpty()) return notFound();
        if (p.get(0).equals("recycle_bin")) return recycleBin(r, p);
        if (p.equals(List.of("pipeline", "actions", "transfer"))) {
            return r.method.equals("POST") ? transferPipeline(r) : methodNotAllowed();
        }
        if (p.size() == 1 && r.method.equals("POST") && p.get(0).equals("modules")) return createModule(r);
        if (p.size() == 1 && r.method.equals("POST") && p.get(0).equals("profiles")) return createProfile(r);
        if (!r.method.equals("GET") && !MANDATORY.containsKey(p.get(0))) return methodNotAllowed();
        switch (p.get(0)) {
            case "modules": {
                ArrayNode mods = CrmStore.NF.arrayNode();
                for (CrmStore.Module m : store.modules()) {
                    if (p.size() > 1 && !m.apiName().equalsIgnoreCase(p.get(1))) continue;
                    mods.add(m.meta.deepCopy());
                }
                if (p.size() > 1 && mods.isEmpty()) {
                    return error(400, "INVALID_MODULE", "the module name given seems to be invalid", null);
                }
                return json(200, wrap("modules", mods));
            }
            case "fields": {
                CrmStore.Module m = moduleParam(r);
                if (!r.method.equals("GET")) return writeList(r, "fields", m.fields, idAt(p, 1), f -> store.newField(m, f));
                ArrayNode out = CrmStore.NF.arrayNode();
                for (ObjectNode f : m.fields) {
                    if (p.size() > 1 && !f.path("id").asText().equals(p.get(1))) continue;
                    out.add(fieldForVersion(f, ver));
                }
                if (p.size() > 1 && out.isEmpty()) {
                    return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", p.get(1)));
                }
                return json(200, wrap("fields", out));
            }
            case "custom_views": {
                CrmStore.Module m = moduleParam(r);
                ArrayNode out = CrmStore.NF.arrayNode();
                for (JsonNode v : m.customViews) {
                    if (p.size() > 1 && !v.path("id").asText().equals(p.get(1))) continue;
                    ObjectNode copy = v.deepCopy();
                    if (p.size() == 1) copy.remove("fields");
                    out.add(copy);
                }
                if (p.size() > 1 && out.isEmpty()) {
                    return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", p.get(1)));
                }
                ObjectNode body = wrap("custom_views", out);
                if (p.size() == 1) {
                    ObjectNode info = body.putObject("info");
                    info.put("per_page", 200);
                    info.put("count", out.size());
                    info.put("page", 1);
                    info.put("more_records", false);
                    info.put("default", out.isEmpty() ? null : out.get(0).path("id").asText());
                }
                return json(200, body);
            }
            case "layouts": {
                CrmStore.Module m = moduleParam(r);
                return json(200, wrap("layouts", arrayOf(layout(m, ver))));
            }
            case "tags":
                return storedList(r, "tags", idAt(p, 1), p.size() > 1 ? null : moduleParam(r), "module");
            case "pipeline":
                return pipelines(r, p);
            case "emails":
                return p.equals(List.of("emails", "actions", "from_addresses")) ? storedList(r, "from_addresses", null, null) : notFound();
            case "email_templates":
                return storedList(r, "email_templates", idAt(p, 1), p.size() > 1 ? null : moduleParam(r));
            case "inventory_templates":
            case "roles":
            case "territories":
                return storedList(r, p.get(0), idAt(p, 1), null);
            case "user_groups":
                return p.size() == 3 && p.get(2).equals("sources") ? userGroupSources(p.get(1)) : storedList(r, "user_groups", idAt(p, 1), null, "sources");
            case "profiles": {
                ArrayNode out = CrmStore.NF.arrayNode();
                for (ObjectNode x : profiles()) {
                    if (p.size() == 1 || x.path("id").asText().equals(p.get(1))) out.add(x);
                }
                return json(200, wrap("profiles", out));
            }
            default:
                return notFound();
        }
    }

    /** The path segment at index, or null when the path is shorter. */
    private static String idAt(List<String> p, int index) {
        return p.size() > index ? p.get(index) : null;
    }

    /**
     * GET of a settings list the store keeps, answered under its key: every item (of the module, when one is
     * given), or the item of the id; the keys named in without are left out. Other methods write the list (an item
     * made with a module given belongs to it).
     */
    private Response storedList(Request r, String key, String id, CrmStore.Module module, String... without) {
        if (!r.method.equals("GET")) {
            return writeList(r, key, store.list(key), id, x -> {
                if (module != null) x.putObject("module").put("api_name", module.apiName()).put("id", module.meta.path("id").asText());
            });
        }
        ArrayNode out = CrmStore.NF.arrayNode();
        for (ObjectNode x : store.list(key)) {
            if (id != null && !x.path("id").asText().equals(id)) continue;
            if (module != null && !x.path("module").path("api_name").asText().equals(module.apiName())) continue;
            out.add(x.deepCopy().without(Arrays.asList(without)));
        }
        if (id != null && out.isEmpty()) return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", id));
        return out.isEmpty() ? noContent() : json(200, wrap(key, out));
    }

    /** The lists that take writes (by their key in the bodies and answers), each with the keys a new item must have. */
    private static final Map<String, List<String>> MANDATORY = Map.of("currencies", List.of("name", "iso_code", "exchange_rate"),
            "contact_roles", List.of("name"), "territories", List.of("name"), "user_groups", List.of("name"), "tags", List.of("name"),
            "roles", List.of("name"), "fields", List.of("field_label", "data_type"), "pipeline", List.of("display_value", "maps"),
            "users", List.of("last_name", "email", "role", "profile"), "__email_drafts", List.of("subject"));

    /**
     * POST, PUT/PATCH or DELETE on a list the store keeps, with bodies {"key":[{..}]}: a new item gets an id (then made
     * completes it) and must have the list's mandatory keys; an update changes the item of the id in the path, else of
     * the body item's "id"; a delete removes the item of the id in the path. Answers as the CRM does,
     * {"key":[{"code":"SUCCESS","details":{"id":..},"message":..,"status":"success"}]}, an error item for each one refused.
     */
    private Response writeList(Request r, String key, List<ObjectNode> items, String id, java.util.function.Consumer<ObjectNode> made) {
        List<String> mandatory = MANDATORY.get(key);
        if (mandatory == null) return methodNotAllowed();
        boolean create = r.method.equals("POST");
        ArrayNode out = CrmStore.NF.arrayNode();
        if (r.method.equals("DELETE")) {
            ObjectNode gone = listItem(items, id);
            items.remove(gone);
            out.add(gone == null ? invalidId(id) : resultItem("success", "SUCCESS", "record deleted", details("id", id)));
            return itemsResponse(key, out, 200);
        }
        JsonNode in = (r.bodyText().isBlank() ? CrmStore.NF.objectNode() : bodyObject(r)).path(key);
        if (!in.isArray() || in.isEmpty()) in = CrmStore.NF.arrayNode().add(CrmStore.NF.objectNode());
        for (int i = 0; i < in.size(); i++) {
            ObjectNode item = in.get(i).deepCopy();
            JsonNode itemId = item.remove("id");
            ObjectNode target = create ? item : listItem(items, id != null ? id : textOrNull(itemId));
            String missing = create ? mandatory.stream().filter(k -> Coql.isNull(item.get(k))).findFirst().orElse(null) : null;
            if (missing != null || target == null) {
                out.add(missing != null ? itemError("MANDATORY_NOT_FOUND", "required field not found", missing, i) : invalidId(id != null ? id : textOrNull(itemId)));
                continue;
            }
            if (create) {
                item.put("id", store.nextId());
                made.accept(item);
                items.add(item);
            } else {
                target.setAll(item);
            }
            out.add(resultItem("success", "SUCCESS", create ? "record added" : "record updated", details("id", target.path("id").asText())));
        }
        return itemsResponse(key, out, create ? 201 : 200);
    }

    private static ObjectNode listItem(List<ObjectNode> items, String id) {
        for (ObjectNode x : items) if (x.path("id").asText().equals(id)) return x;
        return null;
    }

    private static ObjectNode invalidId(String id) {
        return resultItem("error", "INVALID_DATA", "the id given seems to be invalid", details("id", String.valueOf(id)));
    }

    /** GET settings/user_groups/{id}/sources: the users, roles, territories and groups the group is made of. */
    private Response userGroupSources(String groupId) {
        ObjectNode g = listItem(store.list("user_groups"), groupId);
        if (g == null) return error(400, "INVALID_DATA", "Invalid Group id", details("id", groupId));
        return g.path("sources").isEmpty() ? noContent() : json(200, wrap("sources", g.get("sources").deepCopy()));
    }

    /**
     * GET {Module}/{id}/{list}[/{itemId}]: a list the store keeps under the record (email drafts under "__email_drafts",
     * the stage history or a field's history under "data"), or its item of that id; 204 when there is none. Other
     * methods write it, POST and PUT {Module}/{id}/{list}, DELETE {Module}/{id}/{list}/{itemId}.
     */
    private Response recordList(Request r, CrmStore.Module m, String id, String name, String itemId) {
        if (!m.records.containsKey(id)) return error(400, "INVALID_DATA", "the related id given seems to be invalid", details("id", id));
        if (!r.method.equals("GET")) return writeList(r, name, store.recordList(name, id), itemId, x -> { });
        ArrayNode out = CrmStore.NF.arrayNode();
        for (ObjectNode x : store.recordList(name, id)) if (itemId == null || x.path("id").asText().equals(itemId)) out.add(x.deepCopy());
        return out.isEmpty() ? noContent() : json(200, wrap(name.equals("__email_drafts") ? name : "data", out));
    }

    /** A copy of a field with the version's spellings: v4 "unique.casesensitive", later "unique.case_sensitive". */
    static ObjectNode fieldForVersion(ObjectNode f, String ver) {
        ObjectNode c = f.deepCopy();
        boolean v4 = ver.equals("v2") || ver.equals("v3") || ver.equals("v4");
        JsonNode u = c.get("unique");
        if (u != null && u.isObject() && u.size() > 0) {
            boolean cs = u.has("case_sensitive") ? u.get("case_sensitive").asBoolean()
                    : u.path("casesensitive").asBoolean();
            ObjectNode nu = c.putObject("unique");
            if (v4) nu.put("casesensitive", String.valueOf(cs));
            else nu.put("case_sensitive", cs);
        }
        if (v4) c.remove("operation_type");
        return c;
    }

    /**
     * Each module gets exactly one built layout, named "Standard", with a single section holding
     * every field. The real API returns the module's own layouts, which can be several, each with
     * many sections and profile settings.
     */
    private ObjectNode layout(CrmStore.Module m, String ver) {
        ObjectNode l = CrmStore.NF.objectNode();
        l.put("id", layoutId(m));
        l.put("name", "Standard");
        l.put("display_label", "Standard");
        l.put("status", "active");
        l.put("visible", true);
        ArrayNode profiles = l.putArray("profiles");
        ObjectNode prof = profiles.addObject();
        prof.put("name", "Administrator");
        // The profile id is fixed here. A real layout lists the organisation's own profiles.
        prof.put("id", "5725767000000026011");
        prof.put("default", true);
        prof.putObject("_default_view").put("name", "Standard").put("id", l.path("id").asText()).put("type", "layout");
        ArrayNode sections = l.putArray("sections");
        ObjectNode sec = sections.addObject();
        sec.put("display_label", m.meta.path("singular_label").asText() + " Information");
        sec.put("api_name", m.apiName() + "_Information");
        sec.put("sequence_number", 1);
        sec.put("column_count", 2);
        ArrayNode fs = sec.putArray("fields");
        for (ObjectNode f : m.fields) fs.add(fieldForVersion(f, ver));
        return l;
    }

    private Response users(Request r, List<String> p) {
        if (!r.method.equals("GET")) return writeList(r, "users", store.users(), idAt(p, 1), x -> { });
        List<ObjectNode> out = new ArrayList<>();
        String type = r.param("type");
        for (ObjectNode u : store.users()) {
            if (p.size() > 1 && !u.path("id").asText().equals(p.get(1))) continue;
            if ("ActiveUsers".equalsIgnoreCase(type) && !u.path("status").asText("active").equals("active")) continue;
            if ("DeactiveUsers".equalsIgnoreCase(type) && u.path("status").asText("active").equals("active")) continue;
            if ("CurrentUser".equalsIgnoreCase(type) && u != store.currentUser()) continue;
            if ("AdminUsers".equalsIgnoreCase(type) && !u.path("profile").path("name").asText().equals("Administrator")) continue;
            out.add(u);
        }
        return page(r, "users", out);
    }

    static int intParam(Request r, String name, int dflt) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest(error(400, "INVALID_DATA", "invalid data", details("param_name", name)));
        }
    }

    // ------------------------------------------------------------------------------------------------ reads

    /** Field value by name; "A.b" reads the lookup A's key b, or b of the record (or user) A points at. */
    Coql.Resolver resolver(CrmStore.Module m) {
        return (rec, field) -> {
            JsonNode v = get(rec, field);
            if (v != null) return v;
            int dot = field.indexOf('.');
            if (dot < 0) return null;
            JsonNode ref = get(rec, field.substring(0, dot));
            String sub = field.substring(dot + 1);
            if (ref == null || !ref.isObject()) return null;
            JsonNode direct = get((ObjectNode) ref, sub);
            if (direct != null) return direct;
            String id = ref.path("id").asText(null);
            if (id == null) return null;
            ObjectNode fm = m.field(field.substring(0, dot));
            if (fm == null) return null;
            String type = fm.path("data_type").asText();
            if (type.equals("lookup")) {
                CrmStore.Module target = store.module(fm.path("lookup").path("module").path("api_name").asText());
                ObjectNode t = target == null ? null : target.records.get(id);
                return t == null ? null : get(t, sub);
            }
            ObjectNode u = store.user(id);
            return u == null ? null : get(u, sub);
        };
    }

    /** Case-insensitive key lookup. */
    static JsonNode get(ObjectNode rec, String key) {
        JsonNode v = rec.get(key);
        if (v != null) return v;
        for (Iterator<String> it = rec.fieldNames(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(key)) return rec.get(k);
        }
        return null;
    }

    private Response listRecords(Request r, CrmStore.Module m) {
        List<ObjectNode> recs = new ArrayList<>(m.records.values());
        String cvid = r.param("cvid");
        if (cvid != null && !cvid.isEmpty()) {
            boolean known = false;
            for (JsonNode v : m.customViews) known |= v.path("id").asText().equals(cvid);
            if (!known) return error(400, "INVALID_DATA", "the given cvid seems to be invalid", details("param_name", "cvid"));
        }
        String ids = r.param("ids");
        if (ids != null && !ids.isEmpty()) {
            List<String> want = Arrays.asList(ids.split(","));
            recs.removeIf(x -> !want.contains(x.path("id").asText()));
        }
        String sortBy = r.param("sort_by");
        boolean desc = "desc".equalsIgnoreCase(r.param("sort_order"));
        if (sortBy != null && !sortBy.isEmpty()) {
            Coql.Resolver res = resolver(m);
            Comparator<ObjectNode> cmp = (a, b) -> compareForSort(res.value(a, sortBy), res.value(b, sortBy));
            recs.sort(desc ? cmp.reversed() : cmp);
        } else if (desc) {
            java.util.Collections.reverse(recs);
        }
        int perPage = intParam(r, "per_page", 200);
        if (perPage < 1) perPage = 1;
        if (perPage > 200) perPage = 200;
        int page = intParam(r, "page", 1);
        if (page < 1) page = 1;
        int offset = (page - 1) * perPage;
        String token = r.param("page_token");
        if (token != null && !token.isEmpty()) {
            offset = decodeToken(token);
            page = offset / perPage + 1;
        }
        List<String> fields = fieldsParam(r, m);
        ArrayNode data = CrmStore.NF.arrayNode();
        for (int i = offset; i < Math.min(recs.size(), offset + perPage); i++) data.add(project(recs.get(i), fields));
        if (data.isEmpty()) return noContent();
        boolean more = offset + perPage < recs.size();
        ObjectNode body = wrap("data", data);
        ObjectNode info = body.putObject("info");
        info.put("per_page", perPage);
        if (more) info.put("next_page_token", encodeToken(offset + perPage));
        else info.putNull("next_page_token");
        info.put("count", data.size());
        info.put("sort_by", sortBy == null ? "id" : sortBy);
        info.put("page", page);
        if (offset > 0) info.put("previous_page_token", encodeToken(Math.max(0, offset - perPage)));
        else info.putNull("previous_page_token");
        info.putNull("page_token_expiry");
        info.put("sort_order", desc ? "desc" : "asc");
        info.put("more_records", more);
        return json(200, body);
    }

    /**
     * The real API gives opaque page tokens that expire, and reports the expiry in
     * page_token_expiry. This token is simply the offset in plain text, for example
     * "standin-page-400" for the third page of 200, and it never expires, which is why
     * page_token_expiry is always null.
     */
    static String encodeToken(int offset) {
        return "standin-page-" + offset;
    }

    static int decodeToken(String token) {
        if (!token.startsWith("standin-page-")) {
            throw new BadRequest(error(400, "INVALID_DATA", "invalid page token", details("param_name", "page_token")));
        }
        return Integer.parseInt(token.substring("standin-page-".length()));
    }

    static int compareForSort(JsonNode a, JsonNode b) {
        Object x = a == null ? null : Coql.toJava(a);
        Object y = b == null ? null : Coql.toJava(b);
        if (a != null && a.isObject()) x = a.has("name") ? a.path("name").asText() : a.path("id").asText();
        if (b != null && b.isObject()) y = b.has("name") ? b.path("name").asText() : b.path("id").asText();
        return Coql.compareObjects(x, y);
    }

    /** The "fields" parameter as canonical api names; null when absent (all fields). */
    private List<String> fieldsParam(Request r, CrmStore.Module m) {
        String f = r.param("fields");
        if (f == null || f.isBlank()) return null;
        Map<String, String> names = CrmStore.canonicalNames(m);
        List<String> out = new ArrayList<>();
        for (String n : f.split(",")) {
            n = n.trim();
            if (n.isEmpty()) continue;
            String c = names.getOrDefault(n.toLowerCase(Locale.ROOT), n);
            if (!out.contains(c)) out.add(c);
        }
        return out;
    }

    private static ObjectNode project(ObjectNode rec, List<String> fields) {
        if (fields == null) return rec.deepCopy();
        ObjectNode o = CrmStore.NF.objectNode();
        for (String f : fields) {
            JsonNode v = get(rec, f);
            if (v == null) o.putNull(f);
            else o.set(f, v.deepCopy());
        }
        o.set("id", rec.get("id"));
        return o;
    }

    private Response getRecord(Request r, CrmStore.Module m, String id) {
        ObjectNode rec = m.records.get(id);
        if (rec == null) return noContent();
        ObjectNode body = wrap("data", arrayOf(project(rec, fieldsParam(r, m))));
        return json(200, body);
    }

    private Response deletedRecords(Request r, CrmStore.Module m) {
        if (!r.method.equals("GET")) return methodNotAllowed();
        String type = r.param("type");
        List<ObjectNode> all = new ArrayList<>();
        for (ObjectNode d : m.deleted) {
            if (type == null || type.equalsIgnoreCase("all") || d.path("type").asText().equalsIgnoreCase(type)) all.add(d);
        }
        return page(r, "data", all);
    }

    // ------------------------------------------------------------------------------------------------ COQL

    private Response coql(Request r, String ver) {
        JsonNode body;
        try {
            body = CrmStore.JSON.readTree(r.body);
        } catch (IOException e) {
            body = null;
        }
        if (body == null || !body.path("select_query").isTextual()) {
            return error(400, "INVALID_DATA", "invalid data", details("api_name", "select_query"));
        }
        Coql.Query q;
        try {
            q = Coql.parse(body.get("select_query").asText());
        } catch (Coql.QueryError e) {
            return error(400, e.code, e.getMessage(), e.details);
        }
        CrmStore.Module m = store.module(q.module);
        if (m == null || m.fields.isEmpty()) {
            return error(400, "INVALID_QUERY", "invalid module given", details("module", q.module));
        }
        if (m.recordsError != null) {
            return error(m.recordsError.path("http").asInt(400), m.recordsError.path("code").asText("NO_PERMISSION"),
                    m.recordsError.path("message").asText("permission denied"), null);
        }
        if (q.fields.size() > 50) {
            return error(400, "LIMIT_EXCEEDED", "select columns limit exceeded", details("limit", "50"));
        }
        Map<String, String> names = CrmStore.canonicalNames(m);
        List<String> used = new ArrayList<>(q.fields);
        if (q.where != null) q.where.fields(used);
        for (Coql.Order o : q.orderBy) used.add(o.field);
        for (String f : used) checkColumn(m, names, f);
        int limit = q.limit == null ? 200 : q.limit;
        int offset = q.offset == null ? 0 : q.offset;
        if (limit < 1 || limit > 2000) {
            ObjectNode d = details("by", "limit");
            d.put("limit", 2000);
            return error(400, "LIMIT_EXCEEDED", "limit exceeded", d);
        }
        int maxOffset = ver.compareTo("v7") >= 0 || ver.length() > 2 ? 100_000 : 10_000;
        if (offset + limit > maxOffset) {
            ObjectNode d = details("by", "offset");
            d.put("limit", maxOffset);
            return error(400, "LIMIT_EXCEEDED", "limit exceeded", d);
        }
        Coql.Resolver res = resolver(m);
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode rec : m.records.values()) if (q.where == null || q.where.test(rec, res)) hits.add(rec);
        if (!q.orderBy.isEmpty()) {
            Comparator<ObjectNode> cmp = null;
            for (Coql.Order o : q.orderBy) {
                Comparator<ObjectNode> c = (a, b) -> compareForSort(res.value(a, o.field), res.value(b, o.field));
                if (o.desc) c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            hits.sort(cmp);
        }
        ArrayNode data = CrmStore.NF.arrayNode();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) {
            ObjectNode rec = hits.get(i);
            ObjectNode o = CrmStore.NF.objectNode();
            for (String f : q.fields) {
                String key = f.contains(".") ? f : names.getOrDefault(f.toLowerCase(Locale.ROOT), f);
                JsonNode v = res.value(rec, f);
                if (v == null || v.isNull()) o.putNull(key);
                else if (v.isObject() && !f.contains(".")) o.set(key, CrmStore.NF.objectNode().put("id", v.path("id").asText()));
                else o.set(key, v.deepCopy());
            }
            o.set("id", rec.get("id"));
            data.add(o);
        }
        if (data.isEmpty()) return noContent();
        ObjectNode out = wrap("data", data);
        ObjectNode info = out.putObject("info");
        info.put("count", data.size());
        info.put("more_records", offset + data.size() < hits.size());
        return json(200, out);
    }

    private void checkColumn(CrmStore.Module m, Map<String, String> names, String f) {
        String base = f.contains(".") ? f.substring(0, f.indexOf('.')) : f;
        boolean ok = names.containsKey(base.toLowerCase(Locale.ROOT));
        if (ok && f.contains(".")) {
            ObjectNode fm = m.field(base);
            ok = fm != null && fm.path("json_type").asText().equals("jsonobject");
        }
        if (!ok) {
            ObjectNode d = details("column_name", f);
            throw new BadRequest(error(400, "INVALID_QUERY", "invalid column given", d));
        }
    }

    // ------------------------------------------------------------------------------------------------ writes

    /** One record outcome: the stored record or an error item. */
    private static final class Outcome {
        ObjectNode record;
        ObjectNode error;
        String action;
        String duplicateField;
    }

    private ArrayNode dataArray(Request r, int max) {
        JsonNode body;
        try {
            body = CrmStore.JSON.readTree(r.body);
        } catch (IOException e) {
            body = null;
        }
        if (body == null || !body.path("data").isArray() || body.get("data").isEmpty()) {
            ObjectNode d = details("expected_data_type", "jsonarray", "api_name", "data", "json_path", "$.data");
            throw new BadRequest(error(400, "INVALID_DATA", "invalid data", d));
        }
        if (body.get("data").size() > max) {
            ObjectNode d = details("api_name", "data");
            d.put("limit", max);
            throw new BadRequest(error(400, "LIMIT_EXCEEDED", "Limit exceeded", d));
        }
        for (JsonNode item : body.get("data")) {
            if (!item.isObject()) {
                ObjectNode d = details("expected_data_type", "jsonobject", "api_name", "data", "json_path", "$.data");
                throw new BadRequest(error(400, "INVALID_DATA", "invalid data", d));
            }
        }
        return (ArrayNode) body.get("data");
    }

    private List<String> duplicateCheckFields(Request r, CrmStore.Module m) {
        List<String> out = new ArrayList<>();
        try {
            JsonNode body = CrmStore.JSON.readTree(r.body);
            for (JsonNode f : body.path("duplicate_check_fields")) out.add(f.asText());
        } catch (IOException ignored) {
        }
        if (out.isEmpty()) out.addAll(defaultDuplicateFields(m));
        return out;
    }

    static List<String> defaultDuplicateFields(CrmStore.Module m) {
        List<String> out = new ArrayList<>();
        for (JsonNode f : m.meta.path("duplicate_check_fields")) out.add(f.asText());
        if (!out.isEmpty()) return out;
        for (ObjectNode f : m.fields) {
            if (f.path("unique").size() > 0) out.add(f.path("api_name").asText());
        }
        if (out.isEmpty()) {
            String display = m.meta.path("display_field").asText("");
            if (!display.isEmpty()) out.add(display);
        }
        return out;
    }

    /**
     * No "trigger" list in the body is read here. The real API runs workflow, approval or
     * blueprint rules when they are asked for; this stub only stores the record.
     */
    private Response write(Request r, CrmStore.Module m, String op, String pathId) {
        ArrayNode data = dataArray(r, 100);
        String external = r.header("x-external");
        List<String> dupFields = op.equals("upsert") ? duplicateCheckFields(r, m) : List.of();
        ArrayNode results = CrmStore.NF.arrayNode();
        int ok = 0;
        for (int i = 0; i < data.size(); i++) {
            ObjectNode in = (ObjectNode) data.get(i);
            Outcome o = writeOne(m, op, in, i, pathId, external, dupFields);
            if (o.error != null) {
                results.add(o.error);
                continue;
            }
            ok++;
            results.add(successItem(o));
        }
        int status;
        if (ok == data.size()) status = op.equals("insert") ? 201 : 200;
        else if (ok == 0) status = 400;
        else status = 202;
        return json(status, wrap("data", results));
    }

    private ObjectNode successItem(Outcome o) {
        ObjectNode item = CrmStore.NF.objectNode();
        item.put("code", "SUCCESS");
        ObjectNode d = item.putObject("details");
        d.put("Modified_Time", o.record.path("Modified_Time").asText());
        d.set("Modified_By", refOf(o.record.get("Modified_By")));
        d.put("Created_Time", o.record.path("Created_Time").asText());
        d.put("id", o.record.path("id").asText());
        d.set("Created_By", refOf(o.record.get("Created_By")));
        boolean added = o.action.endsWith("insert");
        if (o.action.startsWith("upsert")) {
            item.put("action", added ? "insert" : "update");
            d.put("duplicate_field", o.duplicateField);
        }
        item.put("message", added ? "record added" : "record updated");
        item.put("status", "success");
        return item;
    }

    private JsonNode refOf(JsonNode user) {
        if (user == null || !user.isObject()) return CrmStore.userRef(store.currentUser(), false);
        return CrmStore.NF.objectNode().put("name", user.path("name").asText()).put("id", user.path("id").asText());
    }

    /** Runs one create/update/upsert; the record is changed only when every value is valid. */
    private Outcome writeOne(CrmStore.Module m, String op, ObjectNode in, int index, String pathId,
                             String external, List<String> dupFields) {
        Outcome o = new Outcome();
        ObjectNode target = null;
        if (op.equals("update")) {
            String id = pathId != null ? pathId : textOrNull(in.get("id"));
            if (id == null && external != null && external.contains(".")) {
                String ef = external.substring(external.indexOf('.') + 1);
                String val = textOrNull(get(in, ef));
                if (val == null) {
                    o.error = itemError("MANDATORY_NOT_FOUND", "required field not found", ef, index);
                    return o;
                }
                target = findBy(m, ef, val);
                if (target == null) {
                    o.error = itemError("INVALID_DATA", "the id given seems to be invalid", ef, index);
                    return o;
                }
            } else if (id == null) {
                o.error = itemError("MANDATORY_NOT_FOUND", "required field not found", "id", index);
                return o;
            } else {
                target = m.records.get(id);
                if (target == null) {
                    o.error = itemError("INVALID_DATA", "the id given seems to be invalid", "id", index);
                    ((ObjectNode) o.error.get("details")).put("id", id);
                    return o;
                }
            }
            o.action = "update";
        } else if (op.equals("upsert")) {
            String id = textOrNull(in.get("id"));
            if (id != null) target = m.records.get(id);
            if (target == null) {
                for (String f : dupFields) {
                    String val = textOrNull(get(in, f));
                    if (val == null) continue;
                    target = findBy(m, f, val);
                    if (target != null) {
                        o.duplicateField = m.field(f) != null ? m.field(f).path("api_name").asText() : f;
                        break;
                    }
                }
            }
            o.action = target == null ? "upsert-insert" : "upsert-update";
        } else {
            o.action = "insert";
        }
        boolean create = target == null;
        ObjectNode work = create ? CrmStore.NF.objectNode() : target.deepCopy();
        ObjectNode err = apply(m, work, in, create, index, create ? null : target.path("id").asText());
        if (err != null) {
            o.error = err;
            return o;
        }
        String now = CrmStore.now();
        ObjectNode me = CrmStore.userRef(store.currentUser(), true);
        if (create) {
            work.put("id", store.nextId());
            work.put("Created_Time", now);
            work.set("Created_By", me.deepCopy());
            if (m.field("Owner") != null && !work.hasNonNull("Owner")) work.set("Owner", me.deepCopy());
        }
        work.put("Modified_Time", now);
        work.set("Modified_By", me);
        ObjectNode fullName = m.field("Full_Name");
        if (fullName != null && fullName.path("read_only").asBoolean() && m.field("Last_Name") != null) {
            String first = work.path("First_Name").asText("");
            work.put("Full_Name", ((first.isEmpty() ? "" : first + " ") + work.path("Last_Name").asText("")).trim());
        }
        if (create) {
            m.records.put(work.get("id").asText(), work);
        } else {
            target.removeAll();
            target.setAll(work);
            work = target;
        }
        o.record = work;
        return o;
    }

    private ObjectNode findBy(CrmStore.Module m, String field, String value) {
        Coql.Resolver res = resolver(m);
        for (ObjectNode rec : m.records.values()) {
            JsonNode v = res.value(rec, field);
            if (v != null && !Coql.isNull(v) && Coql.compareValues(v, value) == 0) return rec;
        }
        return null;
    }

    static String textOrNull(JsonNode n) {
        if (n == null || n.isNull()) return null;
        if (n.isObject()) return n.path("id").asText(null);
        String s = n.asText();
        return s.isEmpty() ? null : s;
    }

    static ObjectNode itemError(String code, String message, String apiName, int index) {
        ObjectNode e = CrmStore.NF.objectNode();
        e.put("code", code);
        ObjectNode d = e.putObject("details");
        d.put("api_name", apiName);
        d.put("json_path", "$.data[" + index + "]." + apiName);
        e.put("message", message);
        e.put("status", "error");
        return e;
    }

    /** Checks and copies the input values onto work; returns an error item or null. */
    private ObjectNode apply(CrmStore.Module m, ObjectNode work, ObjectNode in, boolean create, int index, String selfId) {
        for (Map.Entry<String, JsonNode> e : in.properties()) {
            String key = e.getKey();
            if (key.equals("id") || key.startsWith("$")) continue;
            ObjectNode f = m.field(key);
            if (f == null) continue; // the CRM ignores names it does not know
            String api = f.path("api_name").asText();
            if (f.path("read_only").asBoolean() || f.path("field_read_only").asBoolean()) continue;
            JsonNode v = e.getValue();
            if (v == null || v.isNull() || (v.isTextual() && v.asText().isEmpty() && !f.path("json_type").asText().equals("string"))) {
                work.putNull(api);
                continue;
            }
            ObjectNode err = null;
            String type = f.path("data_type").asText();
            try {
                switch (type) {
                    case "integer":
                    case "bigint": {
                        BigDecimal d = v.isNumber() ? v.decimalValue() : new BigDecimal(v.asText().trim());
                        if (d.stripTrailingZeros().scale() > 0) throw new NumberFormatException();
                        work.put(api, d.longValueExact());
                        break;
                    }
                    case "double":
                    case "currency":
                    case "decimal":
                    case "percent": {
                        BigDecimal d = v.isNumber() ? v.decimalValue() : new BigDecimal(v.asText().trim());
                        work.put(api, d.doubleValue());
                        break;
                    }
                    case "boolean": {
                        if (v.isBoolean()) work.put(api, v.booleanValue());
                        else if (v.asText().equalsIgnoreCase("true") || v.asText().equals("1")) work.put(api, true);
                        else if (v.asText().equalsIgnoreCase("false") || v.asText().equals("0")) work.put(api, false);
                        else throw new NumberFormatException();
                        break;
                    }
                    case "date":
                        work.put(api, LocalDate.parse(v.asText().trim().substring(0, Math.min(10, v.asText().trim().length()))).toString());
                        break;
                    case "datetime":
                        work.put(api, normalizeDateTime(v.asText().trim()));
                        break;
                    case "email":
                        if (!v.asText().contains("@")) throw new NumberFormatException();
                        work.put(api, v.asText());
                        break;
                    case "multiselectpicklist": {
                        ArrayNode a = CrmStore.NF.arrayNode();
                        if (v.isArray()) v.forEach(x -> a.add(x.asText()));
                        else for (String s : v.asText().split(";")) if (!s.isEmpty()) a.add(s);
                        work.set(api, a);
                        break;
                    }
                    case "lookup": {
                        String id = textOrNull(v);
                        CrmStore.Module t = store.module(f.path("lookup").path("module").path("api_name").asText());
                        ObjectNode rec = t == null || id == null ? null : t.records.get(id);
                        if (rec == null) {
                            err = itemError("INVALID_DATA", "the id given seems to be invalid", api, index);
                            break;
                        }
                        work.set(api, CrmStore.NF.objectNode().put("name", CrmStore.displayName(t, rec)).put("id", id));
                        break;
                    }
                    case "ownerlookup":
                    case "userlookup": {
                        String id = textOrNull(v);
                        ObjectNode u = id == null ? null : store.user(id);
                        if (u == null) {
                            err = itemError("INVALID_DATA", "the id given seems to be invalid", api, index);
                            break;
                        }
                        work.set(api, CrmStore.userRef(u, true));
                        break;
                    }
                    default: {
                        if (v.isContainerNode()) {
                            work.set(api, v.deepCopy());
                            break;
                        }
                        String s = v.asText();
                        int max = f.path("length").asInt(Integer.MAX_VALUE);
                        if (max > 0 && s.length() > max) {
                            err = itemError("INVALID_DATA", "invalid data", api, index);
                            ((ObjectNode) err.get("details")).put("maximum_length", max);
                            break;
                        }
                        work.put(api, s);
                    }
                }
            } catch (RuntimeException ex) {
                err = itemError("INVALID_DATA", "invalid data", api, index);
                ((ObjectNode) err.get("details")).put("expected_data_type", type);
            }
            if (err != null) return err;
        }
        for (ObjectNode f : m.fields) {
            String api = f.path("api_name").asText();
            if (f.path("system_mandatory").asBoolean() && (create || work.has(api)) && Coql.isNull(work.get(api))) {
                return itemError("MANDATORY_NOT_FOUND", "required field not found", api, index);
            }
            if (f.path("unique").size() > 0 && !Coql.isNull(work.get(api))) {
                for (ObjectNode other : m.records.values()) {
                    if (other.path("id").asText().equals(selfId)) continue;
                    JsonNode ov = other.get(api);
                    if (ov != null && !Coql.isNull(ov) && Coql.compareValues(ov, Coql.text(work.get(api))) == 0) {
                        ObjectNode e = itemError("DUPLICATE_DATA", "duplicate data", api, index);
                        ObjectNode dup = ((ObjectNode) e.get("details")).putObject("duplicate_record");
                        dup.put("id", other.path("id").asText());
                        dup.putObject("module").put("api_name", m.apiName()).put("id", m.meta.path("id").asText());
                        return e;
                    }
                }
            }
        }
        return null;
    }

    static String normalizeDateTime(String s) {
        try {
            return OffsetDateTime.parse(s).format(CrmStore.DATETIME);
        } catch (RuntimeException e) {
            String t = s.replace(' ', 'T');
            if (t.length() == 10) t = t + "T00:00:00";
            return LocalDateTime.parse(t).atOffset(ZoneOffset.UTC).format(CrmStore.DATETIME);
        }
    }

    private Response delete(Request r, CrmStore.Module m, String pathId) {
        List<String> ids = new ArrayList<>();
        if (pathId != null) ids.add(pathId);
        else {
            String p = r.param("ids");
            if (p == null || p.isBlank()) {
                return error(400, "REQUIRED_PARAM_MISSING", "One of the expected parameter is missing",
                        details("param_name", "ids"));
            }
            for (String s : p.split(",")) if (!s.isBlank()) ids.add(s.trim());
            if (ids.size() > 100) {
                ObjectNode d = details("param_name", "ids");
                d.put("limit", 100);
                return error(400, "LIMIT_EXCEEDED", "Limit exceeded", d);
            }
        }
        ArrayNode out = CrmStore.NF.arrayNode();
        int ok = 0;
        ObjectNode me = CrmStore.userRef(store.currentUser(), false);
        for (String id : ids) {
            ObjectNode rec = m.records.remove(id);
            ObjectNode item = out.addObject();
            if (rec != null) m.recycleBin.put(id, rec);
            if (rec == null) {
                item.put("code", "INVALID_DATA");
                item.putObject("details").put("id", id);
                item.put("message", "the id given seems to be invalid");
                item.put("status", "error");
                continue;
            }
            ok++;
            item.put("code", "SUCCESS");
            item.putObject("details").put("id", id);
            item.put("message", "record deleted");
            item.put("status", "success");
            ObjectNode del = CrmStore.NF.objectNode();
            del.set("deleted_by", me.deepCopy());
            del.put("id", id);
            del.put("display_name", CrmStore.displayName(m, rec));
            del.put("type", "recycle");
            del.set("created_by", refOf(rec.get("Created_By")));
            del.put("deleted_time", CrmStore.now());
            m.deleted.add(del);
        }
        int status = ok == ids.size() ? 200 : ok == 0 ? 400 : 202;
        return json(status, wrap("data", out));
    }

    // ------------------------------------------------------------------------------------------------ bulk

    private Response bulk(Request r, String ver, List<String> p) {
        if (p.isEmpty()) return notFound();
        if (p.get(0).equals("read")) {
            if (p.size() == 1 && r.method.equals("POST")) return bulkReadCreate(r, ver);
            if (p.size() >= 2 && r.method.equals("GET")) {
                ObjectNode job = readJobs.get(p.get(1));
                if (job == null) return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", p.get(1)));
                if (p.size() == 2) return json(200, wrap("data", arrayOf(job)));
                if (p.size() == 3 && p.get(2).equals("result")) return zipResponse(readResults.get(p.get(1)));
            }
            return notFound();
        }
        if (p.get(0).equals("write")) {
            if (p.size() == 1 && r.method.equals("POST")) return bulkWriteCreate(r, ver);
            if (p.size() >= 2 && r.method.equals("GET")) {
                ObjectNode job = writeJobs.get(p.get(1));
                if (job == null) return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", p.get(1)));
                if (p.size() == 2) return json(200, job);
                if (p.size() == 3 && p.get(2).equals("result")) return zipResponse(writeResults.get(p.get(1)));
            }
            return notFound();
        }
        return notFound();
    }

    private static Response zipResponse(byte[] zip) {
        if (zip == null) return notFound();
        Response resp = new Response(200, "application/zip", zip);
        resp.headers.put("Content-Disposition", "attachment; filename=result.zip");
        return resp;
    }

    /**
     * The real service queues a bulk read job, moves it through IN PROGRESS and can notify a
     * callback URL when it ends. Here the CSV is built during this call, the job is stored as
     * already COMPLETED (or FAILED when failNextJob is set), and any callback is ignored.
     */
    private Response bulkReadCreate(Request r, String ver) {
        JsonNode body;
        try {
            body = CrmStore.JSON.readTree(r.body);
        } catch (IOException e) {
            body = null;
        }
        if (body == null || !body.path("query").isObject()) {
            return error(400, "INVALID_DATA", "invalid data", details("api_name", "query"));
        }
        JsonNode q = body.get("query");
        JsonNode mod = q.path("module");
        String modName = mod.isObject() ? mod.path("api_name").asText() : mod.asText();
        CrmStore.Module m = store.module(modName);
        if (m == null || m.fields.isEmpty()) {
            return error(400, "INVALID_MODULE", "the module name given seems to be invalid", details("api_name", "module"));
        }
        Map<String, String> names = CrmStore.canonicalNames(m);
        List<String> fields = new ArrayList<>();
        for (JsonNode f : q.path("fields")) {
            String n = f.isObject() ? f.path("api_name").asText() : f.asText();
            String c = names.get(n.toLowerCase(Locale.ROOT));
            if (c == null && !n.contains(".")) {
                return error(400, "INVALID_DATA", "invalid data", details("api_name", n));
            }
            String key = c == null ? n : c;
            if (!fields.contains(key)) fields.add(key);
        }
        if (fields.isEmpty()) for (ObjectNode f : m.fields) fields.add(f.path("api_name").asText());
        fields.removeIf(f -> f.equalsIgnoreCase("id"));
        fields.add(0, "Id");
        Coql.Cond cond = null;
        if (q.has("criteria") && !q.get("criteria").isNull()) {
            try {
                cond = criteria(q.get("criteria"));
            } catch (IllegalArgumentException e) {
                return error(400, "INVALID_DATA", "invalid criteria: " + e.getMessage(), details("api_name", "criteria"));
            }
        }
        int page = Math.max(1, q.path("page").asInt(1));
        Coql.Resolver res = resolver(m);
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode rec : m.records.values()) if (cond == null || cond.test(rec, res)) hits.add(rec);
        int from = (page - 1) * BULK_READ_PAGE;
        int to = Math.min(hits.size(), from + BULK_READ_PAGE);
        StringBuilder csv = new StringBuilder();
        csvLine(csv, fields);
        for (int i = from; i < to; i++) {
            List<String> row = new ArrayList<>();
            for (String f : fields) {
                JsonNode v = f.equals("Id") ? hits.get(i).get("id") : res.value(hits.get(i), f);
                row.add(v == null || v.isNull() ? "" : Coql.text(v));
            }
            csvLine(csv, row);
        }
        String id = store.nextId();
        readResults.put(id, zip(id + ".csv", csv.toString().getBytes(StandardCharsets.UTF_8)));
        String now = CrmStore.now();
        ObjectNode job = CrmStore.NF.objectNode();
        job.put("id", id);
        job.put("operation", "read");
        job.put("state", failNextJob ? "FAILED" : "COMPLETED");
        failNextJob = false;
        job.set("query", q.deepCopy());
        job.set("created_by", CrmStore.userRef(store.currentUser(), false));
        job.put("created_time", now);
        ObjectNode result = job.putObject("result");
        result.put("page", page);
        result.put("count", Math.max(0, to - from));
        result.put("download_url", "/crm/bulk/" + ver + "/read/" + id + "/result");
        result.put("per_page", BULK_READ_PAGE);
        result.put("more_records", to < hits.size());
        // file_type is echoed back, but the result is always a CSV. The real service gives an ICS
        // file when file_type is ics.
        job.put("file_type", body.path("file_type").asText("csv"));
        readJobs.put(id, job);
        ObjectNode item = CrmStore.NF.objectNode();
        item.put("status", "success");
        item.put("code", "ADDED_SUCCESSFULLY");
        item.put("message", "Added successfully.");
        ObjectNode d = item.putObject("details");
        d.put("id", id);
        d.put("operation", "read");
        d.put("state", "FAILED".equals(job.path("state").asText()) ? "FAILED" : "ADDED");
        d.set("created_by", CrmStore.userRef(store.currentUser(), false));
        d.put("created_time", now);
        ObjectNode out = wrap("data", arrayOf(item));
        out.putObject("info");
        return json(201, out);
    }

    /** Bulk criteria JSON to a condition. */
    static Coql.Cond criteria(JsonNode c) {
        if (c.has("group")) {
            boolean or = c.path("group_operator").asText("and").equalsIgnoreCase("or");
            Coql.Cond acc = null;
            for (JsonNode g : c.get("group")) {
                Coql.Cond x = criteria(g);
                acc = acc == null ? x : or ? Coql.or(acc, x) : Coql.and(acc, x);
            }
            if (acc == null) throw new IllegalArgumentException("empty group");
            return acc;
        }
        JsonNode fn = c.path("field");
        String field = fn.isObject() ? fn.path("api_name").asText() : c.path("api_name").asText(fn.asText());
        if (field.isEmpty()) throw new IllegalArgumentException("no field");
        String cmp = c.path("comparator").asText("equal").toLowerCase(Locale.ROOT);
        JsonNode v = c.get("value");
        switch (cmp) {
            case "equal": return Coql.compare(field, "=", literal(v));
            case "not_equal": return Coql.compare(field, "!=", literal(v));
            case "less_than": return Coql.compare(field, "<", literal(v));
            case "less_equal": return Coql.compare(field, "<=", literal(v));
            case "greater_than": return Coql.compare(field, ">", literal(v));
            case "greater_equal": return Coql.compare(field, ">=", literal(v));
            case "contains": return Coql.like(field, "%" + text(v) + "%", false);
            case "not_contains": return Coql.like(field, "%" + text(v) + "%", true);
            case "starts_with": return Coql.like(field, text(v) + "%", false);
            case "ends_with": return Coql.like(field, "%" + text(v), false);
            case "in":
            case "not_in": {
                List<Object> values = new ArrayList<>();
                if (v != null && v.isArray()) v.forEach(x -> values.add(literal(x)));
                else values.add(literal(v));
                return Coql.in(field, values, cmp.equals("not_in"));
            }
            case "between":
            case "not_between": {
                if (v == null || !v.isArray() || v.size() != 2) throw new IllegalArgumentException("between needs two values");
                Coql.Cond b = Coql.and(Coql.compare(field, ">=", literal(v.get(0))), Coql.compare(field, "<=", literal(v.get(1))));
                return cmp.equals("between") ? b : Coql.negate(b);
            }
            default:
                throw new IllegalArgumentException("unknown comparator " + cmp);
        }
    }

    private static Object literal(JsonNode v) {
        if (v == null || v.isNull()) return null;
        if (v.isNumber()) return v.decimalValue();
        if (v.isBoolean()) return v.booleanValue();
        if (v.isObject()) return v.path("id").asText();
        return v.asText();
    }

    private static String text(JsonNode v) {
        return v == null || v.isNull() ? "" : v.asText();
    }

    static void csvLine(StringBuilder sb, List<String> cells) {
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) sb.append(',');
            String c = cells.get(i);
            if (c.contains(",") || c.contains("\"") || c.contains("\n") || c.contains("\r")) {
                sb.append('"').append(c.replace("\"", "\"\"")).append('"');
            } else {
                sb.append(c);
            }
        }
        sb.append("\r\n");
    }

    static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        cell.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                any = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
                any = true;
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                if (any || cell.length() > 0) {
                    row.add(cell.toString());
                    rows.add(row);
                }
                row = new ArrayList<>();
                cell.setLength(0);
                any = false;
            } else {
                cell.append(c);
                any = true;
            }
        }
        if (any || cell.length() > 0) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    static byte[] zip(String name, byte[] content) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bos)) {
                z.putNextEntry(new ZipEntry(name));
                z.write(content);
                z.closeEntry();
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> out = new LinkedHashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (!e.isDirectory()) out.put(e.getName(), z.readAllBytes());
            }
        }
        return out;
    }

    /** POST content host /crm/{v}/upload, multipart with a "file" part holding a zip. */
    private Response upload(Request r) {
        if (!r.method.equals("POST")) return methodNotAllowed();
        String ct = r.header("content-type");
        byte[] file = null;
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            int b = ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
            if (b >= 0) {
                String boundary = ct.substring(b + 9).split(";")[0].trim();
                if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
                file = multipartPart(r.body, boundary, "file");
            }
        } else if (r.body.length > 0) {
            file = r.body;
        }
        if (file == null) {
            return error(400, "INVALID_DATA", "the file is missing", details("param_name", "file"));
        }
        String id = store.nextId();
        uploads.put(id, file);
        ObjectNode out = CrmStore.NF.objectNode();
        out.put("status", "success");
        out.put("code", "FILE_UPLOAD_SUCCESS");
        out.put("message", "file uploaded.");
        ObjectNode d = out.putObject("details");
        d.put("file_id", id);
        d.put("created_time", CrmStore.now());
        return json(200, out);
    }

    // ------------------------------------------------------------------------------------------------ record actions

    /** The body as a JSON object, or a 400 INVALID_DATA answer. */
    private static ObjectNode bodyObject(Request r) {
        try {
            JsonNode body = CrmStore.JSON.readTree(r.body);
            if (body != null && body.isObject()) return (ObjectNode) body;
        } catch (IOException e) {
            // answered below
        }
        throw new BadRequest(error(400, "INVALID_DATA", "invalid data", details("expected_data_type", "jsonobject")));
    }

    private static ObjectNode resultItem(String status, String code, String message, ObjectNode details) {
        ObjectNode item = CrmStore.NF.objectNode();
        item.put("code", code);
        item.set("details", details);
        item.put("message", message);
        item.put("status", status);
        return item;
    }

    /** 200 when every item succeeded, 202 when some did, 400 when none did. */
    private static Response itemsResponse(ArrayNode items) {
        return itemsResponse("data", items, 200);
    }

    /** The items under key: allOk when every item succeeded, 202 when some did, 400 when none did. */
    private static Response itemsResponse(String key, ArrayNode items, int allOk) {
        int ok = 0;
        for (JsonNode i : items) if (i.path("status").asText().equals("success")) ok++;
        return json(ok == items.size() ? allOk : ok == 0 ? 400 : 202, wrap(key, items));
    }

    /**
     * POST {Module}/actions/add_tags | remove_tags: {"tags":[{"name":..,"id":..}],"ids":[..],"over_write":bool}.
     * Tags are kept on the records under "Tag" ([{name, id}]); a tag named anew gets an id.
     */
    private Response tagRecords(Request r, CrmStore.Module m, boolean add) {
        ObjectNode body = bodyObject(r);
        if (!body.path("tags").isArray() || body.get("tags").isEmpty() || !body.path("ids").isArray() || body.get("ids").isEmpty()) {
            return error(400, "REQUIRED_PARAM_MISSING", "One of the expected parameter is missing",
                    details("param_name", body.path("tags").isArray() ? "ids" : "tags"));
        }
        ArrayNode items = CrmStore.NF.arrayNode();
        for (JsonNode idNode : body.get("ids")) {
            String id = idNode.asText();
            ObjectNode rec = m.records.get(id);
            if (rec == null) {
                items.add(resultItem("error", "INVALID_DATA", "the id given seems to be invalid", details("id", id)));
                continue;
            }
            ArrayNode tags = rec.path("Tag").isArray() ? (ArrayNode) rec.get("Tag") : CrmStore.NF.arrayNode();
            if (add && body.path("over_write").asBoolean(false)) tags.removeAll();
            for (JsonNode t : body.get("tags")) {
                String name = t.path("name").asText(null);
                String tagId = t.path("id").asText(null);
                if (name == null && tagId == null) continue;
                int found = -1;
                for (int i = 0; i < tags.size(); i++) {
                    if (name != null && tags.get(i).path("name").asText().equalsIgnoreCase(name)
                            || tagId != null && tags.get(i).path("id").asText().equals(tagId)) found = i;
                }
                if (add && found < 0) {
                    ObjectNode tag = CrmStore.NF.objectNode();
                    tag.put("name", name != null ? name : "Tag " + tagId);
                    tag.put("id", tagId != null ? tagId : moduleTag(m, name).path("id").asText());
                    tags.add(tag);
                } else if (!add && found >= 0) {
                    tags.remove(found);
                }
            }
            rec.set("Tag", tags);
            ObjectNode d = details("id", id);
            d.set("tags", tags.deepCopy());
            items.add(resultItem("success", "SUCCESS", "tags updated successfully", d));
        }
        return itemsResponse(items);
    }

    /** The module's tag of that name (settings/tags), made when it has none. */
    private ObjectNode moduleTag(CrmStore.Module m, String name) {
        for (ObjectNode t : store.list("tags")) {
            if (t.path("module").path("api_name").asText().equals(m.apiName()) && t.path("name").asText().equalsIgnoreCase(name)) return t;
        }
        ObjectNode t = CrmStore.NF.objectNode().put("name", name).put("id", store.nextId());
        t.putObject("module").put("api_name", m.apiName()).put("id", m.meta.path("id").asText());
        store.list("tags").add(t);
        return t;
    }

    /**
     * POST Leads/{id}/actions/convert: makes a contact (or uses data[0].Contacts), an account (or uses
     * data[0].Accounts; else one named after the Company) and, when data[0].Deals is given, a deal; the lead
     * is removed; an empty body converts as an empty data[0] does. v2/v3 answer
     * {"data":[{"Contacts":id,"Accounts":id,"Deals":id}]}; v4 and later
     * {"data":[{"code":"SUCCESS","details":{"Contacts":{name,id},...},"status":"success",...}]}.
     */
    private Response convertLead(Request r, String ver, CrmStore.Module leads, String leadId) {
        ObjectNode lead = leads.records.get(leadId);
        if (lead == null) {
            return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", leadId));
        }
        ObjectNode in = r.bodyText().isBlank() ? CrmStore.NF.objectNode() : (ObjectNode) dataArray(r, 1).get(0);
        CrmStore.Module contacts = store.module("Contacts"), accounts = store.module("Accounts"), deals = store.module("Deals");
        ObjectNode account = accounts.records.get(textOrNull(in.get("Accounts")) == null ? "" : textOrNull(in.get("Accounts")));
        if (in.hasNonNull("Accounts") && account == null) {
            return error(400, "INVALID_DATA", "the id given seems to be invalid", details("api_name", "Accounts"));
        }
        if (account == null && !lead.path("Company").asText("").isEmpty()) {
            account = store.insert("Accounts", CrmStore.NF.objectNode().put("Account_Name", lead.path("Company").asText())
                    .put("Phone", lead.path("Phone").asText(null)).put("Website", lead.path("Website").asText(null)));
        }
        ObjectNode contact = contacts.records.get(textOrNull(in.get("Contacts")) == null ? "" : textOrNull(in.get("Contacts")));
        if (in.hasNonNull("Contacts") && contact == null) {
            return error(400, "INVALID_DATA", "the id given seems to be invalid", details("api_name", "Contacts"));
        }
        if (contact == null) {
            ObjectNode c = CrmStore.NF.objectNode();
            // The real conversion carries over the lead fields mapped in the conversion settings.
            // This stub copies only these five to a new contact, plus an account reference.
            for (String f : new String[] {"First_Name", "Last_Name", "Email", "Phone", "Lead_Source"}) {
                if (lead.hasNonNull(f)) c.set(f, lead.get(f).deepCopy());
            }
            if (account != null) c.set("Account_Name", ref(account, "Account_Name"));
            contact = store.insert("Contacts", c);
        }
        ObjectNode deal = null;
        if (in.path("Deals").isObject()) {
            ObjectNode d = in.get("Deals").deepCopy();
            if (account != null) d.set("Account_Name", ref(account, "Account_Name"));
            d.set("Contact_Name", ref(contact, "Full_Name"));
            deal = store.insert("Deals", d);
        }
        leads.records.remove(leadId);
        String[] names = {"Contacts", "Accounts", "Deals"};
        ObjectNode[] made = {contact, account, deal};
        ObjectNode item = CrmStore.NF.objectNode();
        if (Integer.parseInt(ver.substring(1)) < 4) {
            for (int i = 0; i < 3; i++) {
                if (made[i] == null) item.putNull(names[i]);
                else item.put(names[i], made[i].path("id").asText());
            }
            return json(200, wrap("data", arrayOf(item)));
        }
        ObjectNode d = CrmStore.NF.objectNode();
        for (int i = 0; i < 3; i++) {
            if (made[i] == null) d.putNull(names[i]);
            else d.set(names[i], ref(made[i], i == 1 ? "Account_Name" : i == 2 ? "Deal_Name" : "Full_Name"));
        }
        return json(200, wrap("data", arrayOf(resultItem("success", "SUCCESS", "Successfully converted", d))));
    }

    private static ObjectNode ref(ObjectNode rec, String nameField) {
        String name = rec.path(nameField).asText("");
        if (name.isEmpty()) name = (rec.path("First_Name").asText("") + " " + rec.path("Last_Name").asText("")).trim();
        return CrmStore.NF.objectNode().put("name", name).put("id", rec.path("id").asText());
    }

    /**
     * PUT {Module}/{id}/{RelatedModule} with {"data":[{"id":..,...}]} relates records (kept with their other
     * values, e.g. Member_Status); GET lists the related records.
     */
    private Response relatedRecords(Request r, CrmStore.Module m, String id, String relatedName) {
        if (!m.records.containsKey(id)) return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", id));
        CrmStore.Module rel = store.module(relatedName);
        if (rel == null) return error(400, "INVALID_URL_PATTERN", "the related module name given seems to be invalid", null);
        String key = id + "/" + rel.apiName().toLowerCase(Locale.ROOT);
        if (r.method.equals("GET")) {
            ArrayNode out = CrmStore.NF.arrayNode();
            for (ObjectNode link : m.related(id, rel.apiName())) {
                ObjectNode rec = rel.records.get(link.path("id").asText());
                if (rec == null) continue;
                ObjectNode copy = rec.deepCopy();
                copy.setAll(link.deepCopy());
                out.add(copy);
            }
            return out.isEmpty() ? noContent() : json(200, wrap("data", out));
        }
        if (r.method.equals("DELETE")) {
            String ids = r.param("ids");
            if (ids == null || ids.isBlank()) {
                return error(400, "REQUIRED_PARAM_MISSING", "One of the expected parameter is missing", details("param_name", "ids"));
            }
            LinkedHashMap<String, ObjectNode> links = m.related.getOrDefault(key, new LinkedHashMap<>());
            ArrayNode items = CrmStore.NF.arrayNode();
            for (String relId : ids.split(",")) {
                if (relId.isBlank()) continue;
                if (links.remove(relId.trim()) == null) {
                    items.add(resultItem("error", "INVALID_DATA", "the related id given seems to be invalid", details("id", relId.trim())));
                } else {
                    items.add(resultItem("success", "SUCCESS", "relation removed", details("id", relId.trim())));
                }
            }
            return itemsResponse(items);
        }
        if (!r.method.equals("PUT")) return methodNotAllowed();
        ArrayNode items = CrmStore.NF.arrayNode();
        for (JsonNode in : dataArray(r, 100)) {
            String relId = textOrNull(in.get("id"));
            if (relId == null || !rel.records.containsKey(relId)) {
                items.add(resultItem("error", "INVALID_DATA", "the related id given seems to be invalid", details("id", String.valueOf(relId))));
                continue;
            }
            m.related.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(relId, in.deepCopy());
            items.add(resultItem("success", "SUCCESS", "relation updated", details("id", relId)));
        }
        return itemsResponse(items);
    }

    /** The boundary of a multipart body, or a 400 answer when it is not one. */
    private static String boundaryOf(Request r) {
        String ct = r.header("content-type");
        int b = ct == null ? -1 : ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("multipart/") || b < 0) {
            throw new BadRequest(error(400, "INVALID_DATA", "the file is missing", details("param_name", "file")));
        }
        String boundary = ct.substring(b + 9).split(";")[0].trim();
        return boundary.startsWith("\"") ? boundary.substring(1, boundary.length() - 1) : boundary;
    }

    /**
     * POST {Module}/{id}/Attachments, multipart with a "file" part (kept with its file name) or an
     * "attachmentUrl" text part; answers {"data":[{"code":"SUCCESS","details":{id, Created_Time, ...}}]}.
     * GET lists the record's attachments.
     */
    private Response attachments(Request r, CrmStore.Module m, String id) {
        if (!m.records.containsKey(id)) return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", id));
        if (r.method.equals("GET")) {
            ArrayNode out = CrmStore.NF.arrayNode();
            for (ObjectNode a : m.attachments(id)) out.add(a.deepCopy());
            return out.isEmpty() ? noContent() : json(200, wrap("data", out));
        }
        if (!r.method.equals("POST")) return methodNotAllowed();
        String boundary = boundaryOf(r);
        byte[] file = multipartPart(r.body, boundary, "file");
        byte[] url = multipartPart(r.body, boundary, "attachmentUrl");
        if (file == null && url == null) {
            return error(400, "INVALID_DATA", "the file is missing", details("param_name", "file"));
        }
        String now = CrmStore.now();
        ObjectNode me = CrmStore.userRef(store.currentUser(), false);
        ObjectNode a = CrmStore.NF.objectNode();
        a.put("id", store.nextId());
        if (file != null) {
            String name = multipartFileName(r.body, boundary, "file");
            a.put("File_Name", name == null ? "file" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1));
            a.put("Size", String.valueOf(file.length));
            m.attachmentData.put(a.get("id").asText(), file);
        } else {
            String link = new String(url, StandardCharsets.UTF_8);
            a.put("File_Name", link);
            a.put("link_url", link);
        }
        a.put("Created_Time", now);
        a.put("Modified_Time", now);
        a.set("Created_By", me.deepCopy());
        a.set("Modified_By", me.deepCopy());
        a.set("Parent_Id", CrmStore.NF.objectNode().put("id", id));
        m.attachments.computeIfAbsent(id, k -> new ArrayList<>()).add(a);
        ObjectNode d = CrmStore.NF.objectNode();
        for (String k : new String[] {"Modified_Time", "Modified_By", "Created_Time", "id", "Created_By"}) d.set(k, a.get(k).deepCopy());
        return json(200, wrap("data", arrayOf(resultItem("success", "SUCCESS", "attachment uploaded successfully", d))));
    }

    /** POST {Module}/{id}/photo, multipart with a "file" part: the record's photo is kept; GET gives it back. */
    private Response photo(Request r, CrmStore.Module m, String id) {
        if (!m.records.containsKey(id)) return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", id));
        if (r.method.equals("GET")) {
            byte[] data = m.photos.get(id);
            return data == null ? noContent() : new Response(200, "image/jpeg", data);
        }
        if (!r.method.equals("POST")) return methodNotAllowed();
        byte[] file = multipartPart(r.body, boundaryOf(r), "file");
        if (file == null) return error(400, "INVALID_DATA", "the file is missing", details("param_name", "file"));
        m.photos.put(id, file);
        return json(200, resultItem("success", "SUCCESS", "photo uploaded successfully", CrmStore.NF.objectNode()));
    }

    /**
     * GET {Module}/{id}/Attachments/{attachmentId} gives the attachment's bytes; DELETE removes it and answers
     * {"data":[{"code":"SUCCESS","details":{"id":..},"status":"success",...}]}.
     */
    private Response attachment(Request r, CrmStore.Module m, String id, String attachmentId) {
        if (!m.records.containsKey(id)) return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", id));
        ObjectNode found = null;
        for (ObjectNode a : m.attachments(id)) if (a.path("id").asText().equals(attachmentId)) found = a;
        if (found == null) return error(400, "INVALID_DATA", "the attachment id given seems to be invalid", details("id", attachmentId));
        if (r.method.equals("GET")) {
            byte[] data = m.attachmentData.get(attachmentId);
            return new Response(200, "application/octet-stream", data == null ? new byte[0] : data);
        }
        if (!r.method.equals("DELETE")) return methodNotAllowed();
        m.attachments.get(id).remove(found);
        m.attachmentData.remove(attachmentId);
        return json(200, wrap("data", arrayOf(resultItem("success", "SUCCESS", "record deleted", details("id", attachmentId)))));
    }

    // ------------------------------------------------------------------------------------------------ settings actions

    /** The distinct role or profile objects the users have, each with a display_label. */
    private List<ObjectNode> usersHave(String key) {
        List<ObjectNode> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (ObjectNode u : store.users()) {
            JsonNode x = u.path(key);
            if (x.isObject() && !seen.contains(x.path("id").asText())) {
                seen.add(x.path("id").asText());
                ObjectNode o = x.deepCopy();
                o.put("display_label", o.path("name").asText());
                out.add(o);
            }
        }
        return out;
    }

    /** The profiles: those the users have, then those made through settings/profiles. */
    private List<ObjectNode> profiles() {
        List<ObjectNode> out = usersHave("profile");
        for (ObjectNode p : store.createdProfiles()) out.add(p.deepCopy());
        return out;
    }

    private ObjectNode profile(String id) {
        for (ObjectNode p : profiles()) if (p.path("id").asText().equals(id)) return p;
        return null;
    }

    /** The first element of the named array of the body, or a 400 REQUIRED_PARAM_MISSING answer. */
    private static ObjectNode firstOf(Request r, String key) {
        JsonNode items = bodyObject(r).path(key);
        if (!items.isArray() || items.isEmpty() || !items.get(0).isObject()) {
            throw new BadRequest(error(400, "REQUIRED_PARAM_MISSING", "One of the expected parameter is missing", details("param_name", key)));
        }
        return (ObjectNode) items.get(0);
    }

    private static BadRequest missing(String apiName) {
        return new BadRequest(error(400, "REQUIRED_PARAM_MISSING", "required field not found", details("api_name", apiName)));
    }

    /**
     * POST settings/modules {"modules":[{"singular_label":..,"plural_label":..,"profiles":[{"id":..}]}]} makes a
     * custom module (api name from the plural label) with Name, Owner and the audit fields; answers 201
     * {"modules":[{"code":"SUCCESS","details":{"id":..},...}]}.
     */
    private Response createModule(Request r) {
        ObjectNode in = firstOf(r, "modules");
        String singular = textOrNull(in.get("singular_label"));
        String plural = textOrNull(in.get("plural_label"));
        if (singular == null || singular.isBlank()) throw missing("singular_label");
        if (plural == null || plural.isBlank()) throw missing("plural_label");
        if (!in.path("profiles").isArray() || in.get("profiles").isEmpty()) throw missing("profiles");
        ArrayNode profiles = CrmStore.NF.arrayNode();
        for (JsonNode p : in.get("profiles")) {
            ObjectNode known = profile(p.path("id").asText());
            if (known == null) return error(400, "INVALID_DATA", "the profile id given seems to be invalid", details("api_name", "profiles", "id", p.path("id").asText()));
            profiles.addObject().put("name", known.path("name").asText()).put("id", known.path("id").asText());
        }
        String api = plural.trim().replaceAll("[^A-Za-z0-9]+", "_");
        if (store.module(api) != null) return error(400, "DUPLICATE_DATA", "module with the given plural label already exists", details("api_name", "plural_label"));
        ObjectNode meta = CrmStore.NF.objectNode();
        meta.put("api_name", api);
        meta.put("module_name", api);
        meta.put("singular_label", singular);
        meta.put("plural_label", plural);
        meta.put("generated_type", "custom");
        meta.put("display_field", "Name");
        meta.set("profiles", profiles);
        String fields = "[{\"api_name\":\"Name\",\"data_type\":\"text\",\"mandatory\":true},{\"api_name\":\"Owner\",\"data_type\":\"ownerlookup\"},"
                + "{\"api_name\":\"Created_Time\",\"data_type\":\"datetime\",\"read_only\":true},{\"api_name\":\"Modified_Time\",\"data_type\":\"datetime\",\"read_only\":true},"
                + "{\"api_name\":\"Created_By\",\"data_type\":\"ownerlookup\",\"read_only\":true},{\"api_name\":\"Modified_By\",\"data_type\":\"ownerlookup\",\"read_only\":true}]";
        CrmStore.Module made;
        try {
            made = store.addModule(meta.toString(), fields);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return json(201, wrap("modules", arrayOf(resultItem("success", "SUCCESS", "module created successfully",
                details("id", made.meta.path("id").asText())))));
    }

    /**
     * POST settings/profiles {"profiles":[{"name":..,"clone_for":{"id":..},"description":..}]} makes a profile as a
     * copy of a known one; answers 201 {"profiles":[{"code":"SUCCESS","details":{"id":..},...}]}.
     */
    private Response createProfile(Request r) {
        ObjectNode in = firstOf(r, "profiles");
        String name = textOrNull(in.get("name"));
        String from = textOrNull(in.path("clone_for").get("id"));
        if (name == null || name.isBlank()) throw missing("name");
        if (from == null || from.isBlank()) throw missing("clone_for");
        if (profile(from) == null) return error(400, "INVALID_DATA", "the profile id given seems to be invalid", details("api_name", "clone_for", "id", from));
        for (ObjectNode p : profiles()) {
            if (p.path("name").asText().equalsIgnoreCase(name)) return error(400, "DUPLICATE_DATA", "a profile with this name already exists", details("api_name", "name"));
        }
        ObjectNode made = CrmStore.NF.objectNode();
        made.put("name", name);
        made.put("id", store.nextId());
        made.put("display_label", name);
        made.put("description", textOrNull(in.get("description")));
        made.put("custom", true);
        made.put("created_time", CrmStore.now());
        store.createdProfiles().add(made);
        return json(201, wrap("profiles", arrayOf(resultItem("success", "SUCCESS", "profile created successfully", details("id", made.path("id").asText())))));
    }

    /** The id of a module's (only) layout. */
    private static String layoutId(CrmStore.Module m) {
        return m.meta.path("id").asText() + "7001";
    }

    /** Refuses a request whose layout_id is missing or not the Deals layout's. */
    private void checkLayout(Request r) {
        CrmStore.Module deals = store.module("Deals");
        String layout = r.param("layout_id");
        if (layout == null || layout.isBlank()) {
            throw new BadRequest(error(400, "REQUIRED_PARAM_MISSING", "One of the expected parameter is missing", details("param_name", "layout_id")));
        }
        if (deals == null || !layout.equals(layoutId(deals))) {
            throw new BadRequest(error(400, "INVALID_DATA", "Invalid layoutid", details("param_name", "layout_id")));
        }
    }

    /** The stage of a pipeline with the given id or actual value, or null. */
    private static ObjectNode stage(ObjectNode pipeline, String id, String value) {
        for (JsonNode s : pipeline.path("maps")) {
            if (id != null && s.path("id").asText().equals(id) || value != null && s.path("actual_value").asText().equals(value)) return (ObjectNode) s;
        }
        return null;
    }

    /**
     * POST settings/pipeline/actions/transfer?layout_id=L {"transfer_pipeline":[{"pipeline":{"from":{"id":..},"to":{"id":..}},
     * "stages":[{"from":{"id":..},"to":{"id":..}}]}]}: the deals of the from pipeline move to the to pipeline (a stage
     * mapped by "stages", else the stage of the same name there, else its first stage), then the from pipeline is
     * deleted. Answers {"transfer_pipeline":[{"code":"SUCCESS","details":{"id":from},...}]}.
     */
    private Response transferPipeline(Request r) {
        checkLayout(r);
        CrmStore.Module deals = store.module("Deals");
        ObjectNode in = firstOf(r, "transfer_pipeline");
        String fromId = textOrNull(in.path("pipeline").path("from").get("id"));
        String toId = textOrNull(in.path("pipeline").path("to").get("id"));
        ObjectNode from = fromId == null ? null : listItem(store.pipelines(), fromId);
        ObjectNode to = toId == null ? null : listItem(store.pipelines(), toId);
        if (from == null || to == null || from == to) {
            return error(400, "INVALID_DATA", "the pipeline id given seems to be invalid", details("api_name", from == null ? "from" : "to"));
        }
        Map<String, ObjectNode> stageMap = new LinkedHashMap<>();
        for (JsonNode s : in.path("stages")) {
            ObjectNode fs = stage(from, textOrNull(s.path("from").get("id")), null);
            ObjectNode ts = stage(to, textOrNull(s.path("to").get("id")), null);
            if (fs == null || ts == null) return error(400, "INVALID_DATA", "the stage id given seems to be invalid", details("api_name", "stages"));
            stageMap.put(fs.path("actual_value").asText(), ts);
        }
        for (ObjectNode deal : deals.records.values()) {
            if (!deal.path("Pipeline").path("id").asText().equals(fromId)) continue;
            String current = deal.path("Stage").asText(null);
            ObjectNode target = stageMap.get(current);
            if (target == null) target = stage(to, null, current);
            if (target == null) target = (ObjectNode) to.path("maps").get(0);
            if (target != null) deal.put("Stage", target.path("actual_value").asText());
            deal.set("Pipeline", CrmStore.NF.objectNode().put("name", to.path("display_value").asText()).put("id", toId));
            deal.put("Modified_Time", CrmStore.now());
        }
        store.pipelines().remove(from);
        return json(200, wrap("transfer_pipeline", arrayOf(resultItem("success", "SUCCESS", "pipeline transferred and deleted", details("id", fromId)))));
    }

    /**
     * settings/recycle_bin, which holds the records deleted and not yet purged: DELETE ?ids=a,b purges them; POST
     * actions/restore?ids=a,b puts them back in their modules. Both answer
     * {"data":[{"code":..,"details":{"id":..},"status":..}]}.
     */
    private Response recycleBin(Request r, List<String> p) {
        if (r.method.equals("GET") && p.size() <= 2) return listRecycleBin(r, p.size() == 2 ? p.get(1) : null);
        boolean purge = p.size() == 1 && r.method.equals("DELETE");
        boolean restore = p.equals(List.of("recycle_bin", "actions", "restore")) && r.method.equals("POST");
        if (!purge && !restore) return p.size() == 1 || p.size() == 3 ? methodNotAllowed() : notFound();
        String ids = r.param("ids");
        if (ids == null || ids.isBlank()) {
            return error(400, "REQUIRED_PARAM_MISSING", "One of the expected parameter is missing", details("param_name", "ids"));
        }
        ArrayNode items = CrmStore.NF.arrayNode();
        for (String id : ids.split(",")) {
            if (id.isBlank()) continue;
            id = id.trim();
            CrmStore.Module owner = null;
            for (CrmStore.Module m : store.modules()) if (m.recycleBin.containsKey(id)) owner = m;
            if (owner == null) {
                items.add(resultItem("error", "INVALID_DATA", "the id given seems to be invalid", details("id", id)));
                continue;
            }
            ObjectNode rec = owner.recycleBin.remove(id);
            final String deletedId = id;
            if (restore) {
                owner.deleted.removeIf(d -> d.path("id").asText().equals(deletedId));
                owner.records.put(id, rec);
                items.add(resultItem("success", "SUCCESS", "record restored", details("id", id)));
            } else {
                for (ObjectNode d : owner.deleted) if (d.path("id").asText().equals(deletedId)) d.put("type", "permanent");
                items.add(resultItem("success", "SUCCESS", "record deleted permanently", details("id", id)));
            }
        }
        return itemsResponse(items);
    }

    /**
     * GET settings/recycle_bin[/{id}]?filters={criteria}&page=&per_page=: the records in the recycle bins of the modules,
     * as {"recycle_bin":[{id, display_name, module:{api_name, id}, owner:{name, id}, deleted_by:{name, id},
     * deleted_time}], "info":{...}}. The filters are criteria as in bulk reads; the field "module" is the module's API
     * name and the other objects match by their id. An empty list answers 204.
     */
    private Response listRecycleBin(Request r, String id) {
        Coql.Cond cond = null;
        String filters = r.param("filters");
        if (filters != null && !filters.isBlank()) {
            try {
                cond = criteria(CrmStore.JSON.readTree(filters));
            } catch (IOException | IllegalArgumentException e) {
                return error(400, "INVALID_DATA", "invalid filters: " + e.getMessage(), details("param_name", "filters"));
            }
        }
        Coql.Resolver res = (item, field) -> {
            JsonNode v = item.get(field);
            return v != null && v.isObject() ? v.get(v.has("api_name") ? "api_name" : "id") : v;
        };
        List<ObjectNode> all = new ArrayList<>();
        for (CrmStore.Module m : store.modules()) {
            for (Map.Entry<String, ObjectNode> e : m.recycleBin.entrySet()) {
                if (id != null && !id.equals(e.getKey())) continue;
                ObjectNode del = null;
                for (ObjectNode d : m.deleted) if (d.path("id").asText().equals(e.getKey())) del = d;
                ObjectNode item = CrmStore.NF.objectNode();
                item.put("id", e.getKey());
                item.put("display_name", del != null ? del.path("display_name").asText() : CrmStore.displayName(m, e.getValue()));
                item.putObject("module").put("api_name", m.apiName()).put("id", m.meta.path("id").asText());
                item.set("owner", refOf(e.getValue().get("Owner")));
                item.set("deleted_by", del != null ? del.get("deleted_by").deepCopy() : CrmStore.NF.nullNode());
                item.set("deleted_time", del != null ? del.get("deleted_time") : CrmStore.NF.nullNode());
                if (cond == null || cond.test(item, res)) all.add(item);
            }
        }
        return page(r, "recycle_bin", all);
    }

    /**
     * GET settings/pipeline[/{id}]?layout_id=L: the pipelines of the Deals layout with their stages, as
     * {"pipeline":[{id, display_value, actual_value, default, maps:[{id, display_value, actual_value}]}]}. POST
     * and PUT write them (see writeList).
     */
    private Response pipelines(Request r, List<String> p) {
        checkLayout(r);
        if (p.size() > 2) return notFound();
        if (!r.method.equals("GET")) return writeList(r, "pipeline", store.pipelines(), idAt(p, 1), x -> { });
        ArrayNode out = CrmStore.NF.arrayNode();
        for (ObjectNode x : store.pipelines()) {
            if (p.size() == 1 || x.path("id").asText().equals(p.get(1))) out.add(x.deepCopy());
        }
        if (p.size() == 2 && out.isEmpty()) {
            return error(400, "INVALID_DATA", "the id given seems to be invalid", details("id", p.get(1)));
        }
        return json(200, wrap("pipeline", out));
    }

    /** The filename="..." of the named part of a multipart body, or null. */
    static String multipartFileName(byte[] body, String boundary, String name) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String head : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = head.indexOf("\r\n\r\n");
            String h = end < 0 ? head : head.substring(0, end);
            if (!h.contains("name=\"" + name + "\"")) continue;
            java.util.regex.Matcher fm = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
            return fm.find() ? new String(fm.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
        }
        return null;
    }

    /** The bytes of the named part of a multipart body (latin-1 scan keeps bytes as they are). */
    static byte[] multipartPart(byte[] body, String boundary, String name) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int headStart = pos + delim.length();
            if (s.startsWith("--", headStart)) break;
            int headEnd = s.indexOf("\r\n\r\n", headStart);
            if (headEnd < 0) break;
            String head = s.substring(headStart, headEnd);
            int next = s.indexOf("\r\n" + delim, headEnd + 4);
            if (next < 0) break;
            if (head.contains("name=\"" + name + "\"")) {
                return s.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            pos = next + 2;
        }
        return null;
    }

    /**
     * The real bulk write job runs after this call returns and reports progress through its states
     * and an optional callback. Here every resource is written inside this call, and the stored
     * job reads COMPLETED or FAILED as soon as it exists.
     */
    private Response bulkWriteCreate(Request r, String ver) {
        JsonNode body;
        try {
            body = CrmStore.JSON.readTree(r.body);
        } catch (IOException e) {
            body = null;
        }
        String op = body == null ? "" : body.path("operation").asText("").toLowerCase(Locale.ROOT);
        if (!op.equals("insert") && !op.equals("update") && !op.equals("upsert")) {
            return error(400, "INVALID_DATA", "invalid data", details("api_name", "operation"));
        }
        if (!body.path("resource").isArray() || body.get("resource").isEmpty()) {
            return error(400, "INVALID_DATA", "invalid data", details("api_name", "resource"));
        }
        String jobId = store.nextId();
        ObjectNode job = CrmStore.NF.objectNode();
        job.put("status", "COMPLETED");
        job.put("character_encoding", "UTF-8");
        ArrayNode resources = job.putArray("resource");
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream resultZip = new ZipOutputStream(zipBytes)) {
            for (JsonNode res : body.get("resource")) {
                JsonNode mod = res.path("module");
                String modName = mod.isObject() ? mod.path("api_name").asText() : mod.asText();
                CrmStore.Module m = store.module(modName);
                ObjectNode rout = resources.addObject();
                rout.put("type", res.path("type").asText("data"));
                rout.set("module", mod.deepCopy());
                byte[] file = uploads.get(res.path("file_id").asText());
                if (m == null || file == null) {
                    rout.put("status", "FAILED");
                    rout.put("code", m == null ? "INVALID_MODULE" : "INVALID_FILE_ID");
                    rout.put("message", m == null ? "the module name given seems to be invalid" : "the file id given seems to be invalid");
                    job.put("status", "FAILED");
                    continue;
                }
                Map<String, byte[]> entries = unzip(file);
                String fileName = res.path("file_names").path(0).asText(null);
                byte[] csvBytes = fileName != null ? entries.get(fileName) : null;
                if (csvBytes == null && !entries.isEmpty()) {
                    Map.Entry<String, byte[]> firstEntry = entries.entrySet().iterator().next();
                    if (fileName == null) fileName = firstEntry.getKey();
                    csvBytes = firstEntry.getValue();
                }
                if (csvBytes == null || !"data".equals(res.path("type").asText("data"))
                        || m.fields.isEmpty()) {
                    rout.put("status", "SKIPPED");
                    rout.put("message", "the resource is not processed by the stand-in");
                    continue;
                }
                List<List<String>> rows = parseCsv(new String(csvBytes, StandardCharsets.UTF_8));
                if (rows.isEmpty()) {
                    rout.put("status", "SKIPPED");
                    continue;
                }
                List<String> header = rows.get(0);
                String[] names = header.toArray(new String[0]);
                for (JsonNode fm : res.path("field_mappings")) {
                    int idx = fm.path("index").asInt(-1);
                    if (idx >= 0 && idx < names.length && !fm.has("parent_column_index")) {
                        names[idx] = fm.path("api_name").asText(names[idx]);
                    }
                }
                String findBy = res.path("find_by").asText(op.equals("insert") ? "" : "id");
                List<String> outHeader = new ArrayList<>(header);
                outHeader.add("STATUS");
                outHeader.add("RECORD_ID");
                outHeader.add("ERRORS");
                StringBuilder csv = new StringBuilder();
                csvLine(csv, outHeader);
                int added = 0, updated = 0, skipped = 0;
                for (int ri = 1; ri < rows.size(); ri++) {
                    List<String> row = rows.get(ri);
                    ObjectNode in = CrmStore.NF.objectNode();
                    for (int c = 0; c < Math.min(row.size(), names.length); c++) {
                        String n = names[c];
                        String v = row.get(c);
                        if (v.isEmpty()) continue;
                        if (n.contains(".")) n = n.substring(0, n.indexOf('.'));
                        if (n.equalsIgnoreCase("id")) in.put("id", v);
                        else in.put(n, v);
                    }
                    Outcome o;
                    if (op.equals("insert")) {
                        o = writeOne(m, "insert", in, ri - 1, null, null, List.of());
                    } else {
                        String key = findBy.isEmpty() ? "id" : findBy;
                        String val = key.equalsIgnoreCase("id") ? textOrNull(in.get("id")) : textOrNull(get(in, key));
                        ObjectNode target = val == null ? null : key.equalsIgnoreCase("id") ? m.records.get(val) : findBy(m, key, val);
                        if (target != null) {
                            in.put("id", target.path("id").asText());
                            o = writeOne(m, "update", in, ri - 1, target.path("id").asText(), null, List.of());
                        } else if (op.equals("upsert")) {
                            in.remove("id");
                            o = writeOne(m, "insert", in, ri - 1, null, null, List.of());
                        } else {
                            o = new Outcome();
                            o.error = itemError("INVALID_DATA", "the record to update was not found", key, ri - 1);
                        }
                    }
                    List<String> outRow = new ArrayList<>(row);
                    while (outRow.size() < header.size()) outRow.add("");
                    if (o.error != null) {
                        skipped++;
                        outRow.add("SKIPPED");
                        outRow.add("");
                        outRow.add(o.error.path("code").asText() + " - " + o.error.path("details").path("api_name").asText());
                    } else {
                        boolean ins = o.action.endsWith("insert");
                        if (ins) added++;
                        else updated++;
                        outRow.add(ins ? "ADDED" : "UPDATED");
                        outRow.add(o.record.path("id").asText());
                        outRow.add("");
                    }
                    csvLine(csv, outRow);
                }
                resultZip.putNextEntry(new ZipEntry(m.apiName() + "-" + fileName));
                resultZip.write(csv.toString().getBytes(StandardCharsets.UTF_8));
                resultZip.closeEntry();
                rout.put("status", "COMPLETED");
                ObjectNode f = rout.putObject("file");
                f.put("status", "COMPLETED");
                f.put("name", fileName);
                f.put("added_count", added);
                f.put("skipped_count", skipped);
                f.put("updated_count", updated);
                f.put("total_count", rows.size() - 1);
            }
        } catch (IOException e) {
            return error(400, "INVALID_FILE", "the uploaded file is not a zip: " + e.getMessage(), null);
        }
        writeResults.put(jobId, zipBytes.toByteArray());
        job.put("id", jobId);
        job.put("operation", op);
        job.set("created_by", CrmStore.userRef(store.currentUser(), false));
        job.put("created_time", CrmStore.now());
        job.putObject("result").put("download_url",
                "https://" + (r.host.isEmpty() ? "www.zohoapis.com" : r.host) + "/crm/bulk/" + ver + "/write/" + jobId + "/result");
        writeJobs.put(jobId, job);
        ObjectNode out = CrmStore.NF.objectNode();
        out.put("status", "success");
        out.put("code", "SUCCESS");
        out.put("message", "success");
        ObjectNode d = out.putObject("details");
        d.put("id", jobId);
        d.set("created_by", CrmStore.userRef(store.currentUser(), false));
        return json(201, out);
    }

    // ------------------------------------------------------------------------------------------------ sign-in

    private Response oauthToken(Request r) {
        Map<String, List<String>> params = new LinkedHashMap<>(r.query);
        String ct = r.header("content-type");
        if (r.body.length > 0 && (ct == null || ct.contains("x-www-form-urlencoded"))) {
            params.putAll(parseQuery(r.bodyText()));
        }
        String grant = first(params, "grant_type");
        ObjectNode out = CrmStore.NF.objectNode();
        // Any revoke call answers success without revoking anything, so refresh tokens issued
        // earlier still work here. The real service invalidates the token it is given.
        if (r.path.endsWith("/revoke")) {
            out.put("status", "success");
            return json(200, out);
        }
        // Only the presence of client_id is checked. client_secret and redirect_uri, which the
        // real service verifies against the registered client, are never read.
        if (grant == null || first(params, "client_id") == null && !grant.equals("refresh_token")) {
            out.put("error", grant == null ? "invalid_request" : "invalid_client");
            return json(200, out);
        }
        String code = grant.equals("authorization_code") ? first(params, "code")
                : grant.equals("refresh_token") ? first(params, "refresh_token") : "ok";
        // Only the fixed codes "expired" and "invalid" are refused, along with refresh tokens of
        // the issued form that were never issued. Any other code works, and works any number of
        // times. The real service accepts only a grant code it issued to that client, once and
        // within minutes.
        if (code == null || code.isEmpty() || code.equals("expired") || code.equals("invalid")
                || grant.equals("refresh_token") && code.startsWith("1000.standin-refresh.") && !issuedRefreshTokens.contains(code)) {
            out.put("error", "invalid_code");
            return json(200, out);
        }
        String accessToken = ISSUED_PREFIX + UUID.randomUUID().toString().replace("-", "");
        issuedTokens.put(accessToken, System.currentTimeMillis() + TOKEN_LIFETIME * 1000L);
        out.put("access_token", accessToken);
        if (grant.equals("authorization_code")) {
            String refreshToken = "1000.standin-refresh." + UUID.randomUUID().toString().replace("-", "");
            issuedRefreshTokens.add(refreshToken);
            out.put("refresh_token", refreshToken);
        }
        String domain = r.host.startsWith("accounts.zoho.") ? r.host.substring("accounts.zoho.".length()) : "com";
        out.put("scope", first(params, "scope") == null ? "ZohoCRM.modules.ALL ZohoCRM.settings.ALL" : first(params, "scope"));
        out.put("api_domain", "https://www.zohoapis." + domain);
        out.put("token_type", "Bearer");
        out.put("expires_in", TOKEN_LIFETIME);
        return json(200, out);
    }

    private static String first(Map<String, List<String>> m, String k) {
        List<String> v = m.get(k);
        return v == null || v.isEmpty() ? null : v.get(0);
    }
}
