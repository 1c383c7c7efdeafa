// Stand-in for the CRM REST API used by tests and tries; not the real service.
// A small COQL reader and evaluator: select fields from Module [where cond] [order by F [asc|desc], ...]
// [limit N | limit O, L | limit L offset O]. Conditions: = != <> < > <= >= like, not like, in, not in, between,
// is null, is not null, and/or/parentheses. Also the shared value comparison used by REST sorting and bulk criteria.
package crmstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class Coql {

    /** A query that is not valid COQL. */
    static final class QueryError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        final ObjectNode details;

        QueryError(String code, String message, ObjectNode details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /** Resolves a field name (possibly dotted) of a record to its value. */
    interface Resolver {
        JsonNode value(ObjectNode record, String field);
    }

    interface Cond {
        boolean test(ObjectNode rec, Resolver r);

        /** Every field named by the condition. */
        void fields(List<String> out);
    }

    static final class Order {
        final String field;
        final boolean desc;

        Order(String field, boolean desc) {
            this.field = field;
            this.desc = desc;
        }
    }

    static final class Query {
        final List<String> fields = new ArrayList<>();
        String module;
        Cond where;
        final List<Order> orderBy = new ArrayList<>();
        Integer offset;
        Integer limit;
    }

    // ------------------------------------------------------------------------------------------------ tokens

    private enum TokenType { IDENT, STRING, NUMBER, OP, LPAREN, RPAREN, COMMA, STAR, END }

    private static final class Tok {
        final TokenType type;
        final String text;
        final boolean quoted;

        Tok(TokenType type, String text, boolean quoted) {
            this.type = type;
            this.text = text;
            this.quoted = quoted;
        }

        boolean word(String w) {
            return type == TokenType.IDENT && !quoted && text.equalsIgnoreCase(w);
        }

        @Override
        public String toString() {
            return type == TokenType.END ? "end of query" : text;
        }
    }

    private static List<Tok> tokenize(String s) throws QueryError {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = s.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        b.append(s.charAt(i + 1));
                        i += 2;
                    } else if (d == c) {
                        if (i + 1 < n && s.charAt(i + 1) == c) { // doubled quote
                            b.append(c);
                            i += 2;
                        } else {
                            i++;
                            closed = true;
                            break;
                        }
                    } else {
                        b.append(d);
                        i++;
                    }
                }
                if (!closed) throw syntax("unclosed quote");
                out.add(new Tok(c == '"' ? TokenType.IDENT : TokenType.STRING, b.toString(), true));
            } else if (c == '`') {
                int e = s.indexOf('`', i + 1);
                if (e < 0) throw syntax("unclosed quote");
                out.add(new Tok(TokenType.IDENT, s.substring(i + 1, e), true));
                i = e + 1;
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(s.charAt(i + 1))
                    && (out.isEmpty() || out.get(out.size() - 1).type == TokenType.OP || out.get(out.size() - 1).type == TokenType.LPAREN
                    || out.get(out.size() - 1).type == TokenType.COMMA || out.get(out.size() - 1).type == TokenType.IDENT))) {
                int st = i++;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                out.add(new Tok(TokenType.NUMBER, s.substring(st, i), false));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int st = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$'
                        || s.charAt(i) == '.')) i++;
                out.add(new Tok(TokenType.IDENT, s.substring(st, i), false));
            } else if (c == '(') {
                out.add(new Tok(TokenType.LPAREN, "(", false));
                i++;
            } else if (c == ')') {
                out.add(new Tok(TokenType.RPAREN, ")", false));
                i++;
            } else if (c == ',') {
                out.add(new Tok(TokenType.COMMA, ",", false));
                i++;
            } else if (c == '*') {
                out.add(new Tok(TokenType.STAR, "*", false));
                i++;
            } else if (c == '!' || c == '<' || c == '>' || c == '=') {
                String op = String.valueOf(c);
                if (i + 1 < n) {
                    String two = s.substring(i, i + 2);
                    if (two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) op = two;
                }
                if (op.equals("!")) throw syntax("unexpected '!'");
                out.add(new Tok(TokenType.OP, op, false));
                i += op.length();
            } else {
                throw syntax("unexpected character '" + c + "'");
            }
        }
        out.add(new Tok(TokenType.END, "", false));
        return out;
    }

    static QueryError syntax(String msg) {
        ObjectNode d = CrmStore.NF.objectNode();
        d.put("reason", msg);
        return new QueryError("SYNTAX_ERROR", "error occured while parsing the query", d);
    }

    // ------------------------------------------------------------------------------------------------ parser

    private final List<Tok> toks;
    private int pos;

    private Coql(List<Tok> toks) {
        this.toks = toks;
    }

    static Query parse(String text) throws QueryError {
        if (text == null || text.isBlank()) throw syntax("empty query");
        Coql p = new Coql(tokenize(text.trim()));
        return p.query();
    }

    private Tok peek() {
        return toks.get(pos);
    }

    private Tok next() {
        return toks.get(pos++);
    }

    private void expectWord(String w) throws QueryError {
        Tok t = next();
        if (!t.word(w)) throw syntax("expected " + w + " near " + t);
    }

    private Query query() throws QueryError {
        Query q = new Query();
        expectWord("select");
        do {
            Tok t = next();
            if (t.type == TokenType.STAR) throw syntax("* is not supported, name the fields");
            if (t.type != TokenType.IDENT || (!t.quoted && isKeyword(t.text))) {
                throw syntax("expected a field name near " + t);
            }
            if (peek().type == TokenType.LPAREN) throw syntax("functions are not supported in the stand-in: " + t.text);
            q.fields.add(t.text);
        } while (peek().type == TokenType.COMMA && next() != null);
        expectWord("from");
        Tok m = next();
        if (m.type != TokenType.IDENT && m.type != TokenType.STRING) throw syntax("expected a module name near " + m);
        q.module = m.text;
        if (peek().word("where")) {
            next();
            q.where = or();
        }
        if (peek().word("group")) throw syntax("group by is not supported in the stand-in");
        if (peek().word("order")) {
            next();
            expectWord("by");
            do {
                Tok f = next();
                if (f.type != TokenType.IDENT && f.type != TokenType.STRING) throw syntax("expected a field after order by near " + f);
                boolean desc = false;
                if (peek().word("asc")) next();
                else if (peek().word("desc")) {
                    next();
                    desc = true;
                }
                q.orderBy.add(new Order(f.text, desc));
            } while (peek().type == TokenType.COMMA && next() != null);
        }
        if (peek().word("limit")) {
            next();
            int a = intValue(next());
            if (peek().type == TokenType.COMMA) {
                next();
                q.offset = a;
                q.limit = intValue(next());
            } else {
                q.limit = a;
                if (peek().word("offset")) {
                    next();
                    q.offset = intValue(next());
                }
            }
        }
        if (peek().word("offset") && q.offset == null) {
            next();
            q.offset = intValue(next());
        }
        if (peek().type != TokenType.END) throw syntax("unexpected " + peek() + " at the end of the query");
        return q;
    }

    private static boolean isKeyword(String w) {
        switch (w.toLowerCase(Locale.ROOT)) {
            case "select": case "from": case "where": case "order": case "by": case "limit": case "and": case "or":
                return true;
            default:
                return false;
        }
    }

    private static int intValue(Tok t) throws QueryError {
        if (t.type != TokenType.NUMBER) throw syntax("expected a number near " + t);
        try {
            return Integer.parseInt(t.text);
        } catch (NumberFormatException e) {
            throw syntax("bad number " + t.text);
        }
    }

    private Cond or() throws QueryError {
        Cond left = and();
        while (peek().word("or")) {
            next();
            Cond a = left;
            Cond b = and();
            left = new Cond() {
                public boolean test(ObjectNode rec, Resolver r) {
                    return a.test(rec, r) || b.test(rec, r);
                }

                public void fields(List<String> out) {
                    a.fields(out);
                    b.fields(out);
                }
            };
        }
        return left;
    }

    private Cond and() throws QueryError {
        Cond left = primary();
        while (peek().word("and")) {
            next();
            Cond a = left;
            Cond b = primary();
            left = new Cond() {
                public boolean test(ObjectNode rec, Resolver r) {
                    return a.test(rec, r) && b.test(rec, r);
                }

                public void fields(List<String> out) {
                    a.fields(out);
                    b.fields(out);
                }
            };
        }
        return left;
    }

    private Cond primary() throws QueryError {
        Tok t = next();
        if (t.type == TokenType.LPAREN) {
            Cond c = or();
            if (next().type != TokenType.RPAREN) throw syntax("missing )");
            return c;
        }
        if (t.word("not")) {
            Cond c = primary();
            return new Cond() {
                public boolean test(ObjectNode rec, Resolver r) {
                    return !c.test(rec, r);
                }

                public void fields(List<String> out) {
                    c.fields(out);
                }
            };
        }
        if (t.type != TokenType.IDENT && t.type != TokenType.STRING) throw syntax("expected a field name near " + t);
        String field = t.text;
        Tok op = next();
        if (op.type == TokenType.OP) {
            Object v = literal(next());
            return compare(field, op.text, v);
        }
        boolean not = false;
        if (op.word("not")) {
            not = true;
            op = next();
        }
        if (op.word("like")) {
            Object v = literal(next());
            if (!(v instanceof String)) throw syntax("like needs a text value");
            return like(field, (String) v, not);
        }
        if (op.word("in")) {
            if (next().type != TokenType.LPAREN) throw syntax("expected ( after in");
            List<Object> values = new ArrayList<>();
            do {
                values.add(literal(next()));
            } while (peek().type == TokenType.COMMA && next() != null);
            if (next().type != TokenType.RPAREN) throw syntax("missing ) after in list");
            return in(field, values, not);
        }
        if (op.word("between")) {
            Object lo = literal(next());
            expectWord("and");
            Object hi = literal(next());
            Cond c = and(compare(field, ">=", lo), compare(field, "<=", hi));
            return not ? negate(c) : c;
        }
        if (op.word("is") && !not) {
            boolean isNot = false;
            if (peek().word("not")) {
                next();
                isNot = true;
            }
            expectWord("null");
            boolean wantNull = !isNot;
            return new Cond() {
                public boolean test(ObjectNode rec, Resolver r) {
                    return isNull(r.value(rec, field)) == wantNull;
                }

                public void fields(List<String> out) {
                    out.add(field);
                }
            };
        }
        throw syntax("unknown operator near " + op);
    }

    private static Object literal(Tok t) throws QueryError {
        switch (t.type) {
            case STRING:
                return t.text;
            case NUMBER:
                return new BigDecimal(t.text);
            case IDENT:
                if (t.word("true")) return Boolean.TRUE;
                if (t.word("false")) return Boolean.FALSE;
                if (t.word("null")) return null;
                throw syntax("expected a value near " + t);
            default:
                throw syntax("expected a value near " + t);
        }
    }

    // ------------------------------------------------------------------------------------------------ conditions

    static Cond and(Cond a, Cond b) {
        return new Cond() {
            public boolean test(ObjectNode rec, Resolver r) {
                return a.test(rec, r) && b.test(rec, r);
            }

            public void fields(List<String> out) {
                a.fields(out);
                b.fields(out);
            }
        };
    }

    static Cond or(Cond a, Cond b) {
        return new Cond() {
            public boolean test(ObjectNode rec, Resolver r) {
                return a.test(rec, r) || b.test(rec, r);
            }

            public void fields(List<String> out) {
                a.fields(out);
                b.fields(out);
            }
        };
    }

    static Cond negate(Cond c) {
        return new Cond() {
            public boolean test(ObjectNode rec, Resolver r) {
                return !c.test(rec, r);
            }

            public void fields(List<String> out) {
                c.fields(out);
            }
        };
    }

    static Cond compare(String field, String op, Object v) {
        return new Cond() {
            public boolean test(ObjectNode rec, Resolver r) {
                JsonNode x = r.value(rec, field);
                if (v == null) {
                    boolean n = isNull(x);
                    return op.equals("=") ? n : (op.equals("!=") || op.equals("<>")) && !n;
                }
                if (isNull(x)) return op.equals("!=") || op.equals("<>");
                int c = compareValues(x, v);
                switch (op) {
                    case "=": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case "<": return c < 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    case ">=": return c >= 0;
                    default: return false;
                }
            }

            public void fields(List<String> out) {
                out.add(field);
            }
        };
    }

    static Cond like(String field, String pattern, boolean not) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') re.append(".*");
            else re.append(Pattern.quote(String.valueOf(ch)));
        }
        Pattern p = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
        return new Cond() {
            public boolean test(ObjectNode rec, Resolver r) {
                JsonNode x = r.value(rec, field);
                if (isNull(x)) return false;
                return p.matcher(text(x)).matches() != not;
            }

            public void fields(List<String> out) {
                out.add(field);
            }
        };
    }

    static Cond in(String field, List<Object> values, boolean not) {
        return new Cond() {
            public boolean test(ObjectNode rec, Resolver r) {
                JsonNode x = r.value(rec, field);
                if (isNull(x)) return false;
                boolean found = false;
                for (Object v : values) {
                    if (v != null && compareValues(x, v) == 0) {
                        found = true;
                        break;
                    }
                }
                return found != not;
            }

            public void fields(List<String> out) {
                out.add(field);
            }
        };
    }

    // ------------------------------------------------------------------------------------------------ values

    static boolean isNull(JsonNode x) {
        if (x == null || x.isNull() || x.isMissingNode()) return true;
        if (x.isArray()) return x.isEmpty();
        return x.isTextual() && x.asText().isEmpty();
    }

    /** Text of a value; a lookup object stands for its id, an array for its items joined by ';'. */
    static String text(JsonNode x) {
        if (x.isObject()) return x.path("id").asText();
        if (x.isArray()) {
            StringBuilder b = new StringBuilder();
            for (JsonNode e : x) {
                if (b.length() > 0) b.append(';');
                b.append(e.isObject() ? e.path("id").asText() : e.asText());
            }
            return b.toString();
        }
        return x.asText();
    }

    static Object toJava(JsonNode x) {
        if (isNull(x)) return null;
        if (x.isNumber()) return x.decimalValue();
        if (x.isBoolean()) return x.booleanValue();
        return text(x);
    }

    /** Compares a stored value with a literal (String, BigDecimal, Boolean). */
    static int compareValues(JsonNode x, Object v) {
        if (x.isArray() && !(v instanceof BigDecimal)) { // multi-select: equal when it holds the value
            for (JsonNode e : x) if (text(e).equalsIgnoreCase(String.valueOf(v))) return 0;
        }
        return compareObjects(toJava(x), v);
    }

    static int compareObjects(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) return na.compareTo(nb);
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0
                    : String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        }
        String sa = String.valueOf(a);
        String sb = String.valueOf(b);
        OffsetDateTime da = dateTime(sa);
        OffsetDateTime db = dateTime(sb);
        if (da != null && db != null) return da.toInstant().compareTo(db.toInstant());
        if (da != null && isDate(sb)) return da.toLocalDate().compareTo(LocalDate.parse(sb));
        if (db != null && isDate(sa)) return LocalDate.parse(sa).compareTo(db.toLocalDate());
        return sa.compareToIgnoreCase(sb);
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) return (BigDecimal) o;
        if (o instanceof Number) return new BigDecimal(o.toString());
        if (o instanceof String) {
            String s = (String) o;
            if (s.matches("-?\\d+(\\.\\d+)?")) return new BigDecimal(s);
        }
        return null;
    }

    private static OffsetDateTime dateTime(String s) {
        if (s.length() < 19 || s.charAt(10) != 'T') return null;
        try {
            return OffsetDateTime.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isDate(String s) {
        return s.matches("\\d{4}-\\d{2}-\\d{2}");
    }
}
