/*
 * Turns a SQL query that may hold $n placeholders, plus a list of argument values, into a pair of
 * IQ trees: one as translated and one optimized. createQueryExecution first passes the query text
 * through findRewrite, which tries three immutable tables filled once in the static initializer:
 * whole-query matches, regular-expression matches whose captured groups fill format placeholders,
 * and literal fragment replacements. Only after that does substituteParams put each argument in as
 * an SQL literal, so table keys and patterns see the placeholders as the client sent them. The
 * final text goes to the QueryTranslator, then through normalization and the optimizer that the
 * translation supplies, and the callback is told of each stage.
 */
package ai.ontopic.bi.reformulation.impl;

import ai.ontopic.bi.reformulation.error.ConfigurationException;

import com.google.common.collect.ImmutableMap;

import ai.ontopic.bi.reformulation.api.ConversionResult;
import ai.ontopic.bi.reformulation.api.QueryExecutionFactory;
import ai.ontopic.bi.reformulation.api.ReformulationCallback;
import ai.ontopic.bi.reformulation.api.ReformulationResult;
import it.unibz.inf.ontop.evaluator.QueryContext;
import it.unibz.inf.ontop.injection.OptimizationSingletons;
import it.unibz.inf.ontop.iq.IQ;
import it.unibz.inf.ontop.iq.optimizer.GeneralStructuralAndSemanticIQOptimizer;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no per-call state of its own: besides the translator given at construction, it reads only
 * static tables that are built once when the class is initialized and never changed afterwards.
 */
public final class MetadataQueryRewriter implements QueryExecutionFactory {

    /**
     * Parses query text into a ConversionResult; both methods below call it once per query and
     * take from its result the IQ tree, the optimizer singletons and the primary flag.
     */
    private final QueryTranslator translator;

    /**
     * The translator is stored as given; a null one is not rejected here and would only fail with
     * a NullPointerException at the first query.
     */
    public MetadataQueryRewriter(QueryTranslator translator) {
        this.translator = translator;
    }

    /**
     * Runs the translate, normalize and optimize sequence on a query exactly as given, applying no
     * rewrite and no argument substitution, unlike createQueryExecution. It returns the translated
     * tree alongside the optimized one and the translation's primary flag.
     */
    private IqPair optimizeQuery(String query, QueryContext context, ReformulationCallback profilingInterface) throws ConfigurationException {
        // A translation failure surfaces here as ConfigurationException and leaves the method
        // before any of the callback hooks below are reached.
        ConversionResult conversionResult = translator.createQueryExecution(query, profilingInterface);

        // Kept unmodified: this same reference becomes the first member of the returned pair,
        // while optimization works on whatever normalizeForOptimization returns.
        IQ treeIq = conversionResult.getIq();
        OptimizationSingletons optimizationSingletons = conversionResult.getSingletons();

        // The callback's onCancel hook runs after translation succeeds and before any
        // optimization; if translation throws, it is not called for that query.
        profilingInterface.onCancel();

        // The optimizer is taken from this translation's own singletons, so each query is
        // optimized with what its translation returned rather than with an instance held by this
        // class.
        GeneralStructuralAndSemanticIQOptimizer iqOptimizer = optimizationSingletons.getGeneralStructuralAndSemanticIQOptimizer();

        // Each stage takes the previous stage's output: normalize, then optimize. Reordering them
        // changes what each stage receives.
        IQ preOptimized = treeIq.normalizeForOptimization();
        // The optimizer is applied once, to the normalized tree, and its result replaces the
        // normalized value in the same variable.
        preOptimized = iqOptimizer.optimize(preOptimized);

        // From here on, optimized and preOptimized refer to the same tree.
        IQ optimized = preOptimized;

        // Only the optimized tree is reported; the callback does not receive treeIq from this
        // method.
        profilingInterface.onQuery(optimized);
        // The pair holds, in this order, the tree as translated, the optimized tree and the
        // translation's primary flag.
        return new IqPair(treeIq, optimized, conversionResult.isPrimary());
    }

    /**
     * Entry point: reports the raw query and its arguments to the callback, rewrites the query,
     * fills its placeholders, then translates and optimizes it. The order matters. Rewrite keys
     * such as WHERE datname=$1 only match while the $1 is still in the text. A rewritten query
     * that keeps $1 still gets the argument put in afterwards.
     */
    @Override
    public ReformulationResult createQueryExecution(String query, List<String> arguments, QueryContext context, ReformulationCallback profilingInterface) throws ConfigurationException {
        // The callback receives the query text before any rewrite, so what it records is the text
        // the client sent.
        profilingInterface.onMessage(query);
        // The arguments are reported as given, before toSqlLiteral quotes or brackets them.
        profilingInterface.onMessages(arguments);
        // Empty means none of the three tables changed the text; findRewrite tries exact keys
        // first, then patterns, then fragments.
        Optional<String> rewrittenQuery = findRewrite(query);
        // Reassigns the parameter so that every later step works on the rewritten text when there
        // is one, and on the original otherwise.
        query = rewrittenQuery.orElse(query);
        // Example: rewritten text WHERE datname=$1 with arguments [mydb] becomes WHERE
        // datname='mydb'. A placeholder with no matching argument stays as it is.
        String finalQuery = substituteParams(query, arguments);

        // From here the steps repeat optimizeQuery's sequence of translating, calling the hook,
        // normalizing and optimizing, applied to the substituted text.
        ConversionResult conversionResult = this.translator.createQueryExecution(finalQuery, profilingInterface);

        // Returned unmodified as the first member of the result, next to the optimized tree.
        IQ treeIq = conversionResult.getIq();
        OptimizationSingletons optimizationSingletons = conversionResult.getSingletons();

        // Called at the same point as in optimizeQuery: after translation and before any
        // optimization, so a failed translation never reaches it.
        profilingInterface.onCancel();

        // Each call takes the optimizer from its own translation; this method keeps nothing from
        // earlier queries.
        GeneralStructuralAndSemanticIQOptimizer iqOptimizer = optimizationSingletons.getGeneralStructuralAndSemanticIQOptimizer();

        // Same optimization sequence as optimizeQuery: normalize, then optimize.
        IQ preOptimized = treeIq.normalizeForOptimization();
        preOptimized = iqOptimizer.optimize(preOptimized);

        // optimized and preOptimized are the same tree from this line on.
        IQ optimized = preOptimized;

        // As in optimizeQuery, only the optimized tree reaches the callback.
        profilingInterface.onQuery(optimized);

        // The IqPair is returned as the ReformulationResult. Its members are the translated tree,
        // the optimized tree and the primary flag, in that order.
        return new IqPair(treeIq, optimized, conversionResult.isPrimary());
    }

    /**
     * Matches a dollar sign followed by one to nine digits, read greedily, so $12 is argument
     * twelve and never argument one followed by a literal 2. Nine digits keep Integer.parseInt
     * within int range, since the largest value, 999999999, fits. In $1234567890 the match is
     * $123456789 and the final 0 stays in the text.
     */
    private static final Pattern PARAM_PLACEHOLDER = Pattern.compile("\\$(\\d{1,9})");
    /**
     * Decides which arguments go in without quotes: an optional minus, digits, and optionally a
     * dot followed by digits. It is used with matches(), so the whole argument must fit. 42, -7
     * and 3.14 qualify, while 1e5, .5, 1. and 12abc are quoted as text.
     */
    private static final Pattern NUMERIC_LITERAL = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * Replaces each $n with the n-th argument, counted from 1 and rendered by toSqlLiteral, then
     * copies the rest of the query. Example: WHERE oid = $1 AND name = $2 with arguments [16384,
     * it's] gives WHERE oid = 16384 AND name = 'it''s'. With an empty argument list every
     * placeholder stays. arguments.size() is only called when the query holds a placeholder.
     */
    private static String substituteParams(String query, List<String> arguments) {
        Matcher matcher = PARAM_PLACEHOLDER.matcher(query);
        // Collects the output piece by piece: each find appends the text since the previous match
        // and then that match's replacement.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Converts the 1-based placeholder to a list index: $1 is index 0, while $0 gives -1,
            // which the range check below turns back into the literal $0.
            int index = Integer.parseInt(matcher.group(1)) - 1;
            // An index past the end keeps the placeholder text: $3 with two arguments stays $3 in
            // the output, and the translator receives it unchanged.
            String replacement = (index >= 0 && index < arguments.size())
                    ? toSqlLiteral(arguments.get(index))
                    : matcher.group();
            // quoteReplacement is needed because appendReplacement reads $ and backslash in its
            // replacement as group references and escapes. Without it, an argument such as a$1b
            // would come out as a1b, pulling in the matched digits, and a trailing backslash would
            // throw.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Appends what follows the last placeholder, or the whole query when there was none.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Renders one argument as an SQL literal. null becomes the unquoted keyword NULL, numeric text
     * goes in as is, a negative number in brackets, so that a minus sign before its placeholder
     * cannot make the "--" of a line comment, and anything else is single-quoted with each
     * embedded quote doubled, e.g. it's -> 'it''s'. No other character is altered.
     */
    private static String toSqlLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        // Worked case of the bracket rule: x-$1 with argument -5 becomes x-(-5), where a bare -5
        // would give x--5. A value such as +5 does not fit the pattern and is quoted.
        if (NUMERIC_LITERAL.matcher(value).matches()) {
            return value.startsWith("-") ? "(" + value + ")" : value;
        }
        // The quote doubling is a plain literal replace, so a quote at either end is doubled as
        // well: the value 'x becomes '''x'.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Tries the three rewrite tables in a fixed order and returns the first hit. First comes an
     * exact match of the whole text, then the first pattern, in insertion order, that finds a
     * match anywhere in the text, then all fragment replacements together. A query handled by an
     * exact or pattern rewrite is not passed through the fragment table afterwards. Empty means
     * the text stays as it is.
     */
    private static Optional<String> findRewrite(String query) {
        // get returns null for a missing key, which ofNullable turns into empty. Lookup is by
        // String equality, so case, spaces and line ends must all agree. The table holds separate
        // entries for the lower- and upper-case isolation level query and for an LF and a CRLF
        // form of one type query.
        Optional<String> exactRewrite = Optional.ofNullable(EXACT_REWRITES.get(query));

        if (exactRewrite.isPresent()) {
            return exactRewrite;
        }

        // ImmutableMap iterates in insertion order, so patterns are tried in the order the static
        // block adds them, and the first that matches wins even when a later one would also fit.
        for (Pattern pattern: PATTERN_REWRITES.keySet()) {
            Matcher matcher = pattern.matcher(query);

            // find, not matches: a pattern without ^ can match a section inside a longer query,
            // and the whole query is then replaced by the pattern's replacement, not just the
            // matched section.
            if (matcher.find()) {
                // groupCount counts the capturing groups written in the pattern, not those that
                // took part in the match, so the branch taken is fixed for each pattern. With no
                // groups, the replacement is returned as stored, without String.format, so any %
                // in it stays literal.
                if (matcher.groupCount() == 0) {
                    return Optional.ofNullable(PATTERN_REWRITES.get(pattern));
                } else if (matcher.groupCount() == 2 || matcher.groupCount() == 3) {
                    return Optional.ofNullable(String.format(PATTERN_REWRITES.get(pattern), matcher.group(2)));
                } else if (matcher.groupCount() == 4 || matcher.groupCount() == 5) {
                    return Optional.ofNullable(String.format(PATTERN_REWRITES.get(pattern), matcher.group(2), matcher.group(4)));
                } else if (matcher.groupCount() == 6 || matcher.groupCount() == 7) {
                    return Optional.ofNullable(String.format(PATTERN_REWRITES.get(pattern), matcher.group(2), matcher.group(4), matcher.group(6)));
                } else if (matcher.groupCount() == 8) {
                    return Optional.ofNullable(String.format(PATTERN_REWRITES.get(pattern), matcher.group(1), matcher.group(5), matcher.group(7)));
                }
            }
        }

        // Applies every fragment replacement in insertion order, each one to the output of the one
        // before. String.replace swaps every literal occurrence and treats no character as a
        // pattern. Example: SELECT c.oid,c.* FROM pg_class c becomes SELECT c.* FROM pg_class c.
        // The combiner is only used by parallel streams; this stream is sequential, so the
        // exception is not reached.
        String newQuery = SUBSTRING_REWRITES.entrySet().stream().reduce(query, (acc, e) -> acc.replace(e.getKey(), e.getValue()), (a, b) -> {
            throw new IllegalStateException("Not expected to be run in //");
        });

        // Comparing the result with the input tells whether any fragment occurred; unchanged text
        // yields empty, and the caller keeps its own query.
        if (newQuery.equals(query)) {
            return Optional.empty();
        }

        // Reached only when at least one fragment was found and replaced.
        return Optional.of(newQuery);
    }

    // Queries replaced as a whole when they match exactly
    private static final ImmutableMap<String, String> EXACT_REWRITES;

    // Queries matched by pattern; captured groups fill the placeholders of the replacement
    private static final ImmutableMap<Pattern, String> PATTERN_REWRITES;

    // Fragments replaced wherever they occur in a query
    private static final ImmutableMap<String, String> SUBSTRING_REWRITES;

    /**
     * One or more ASCII digits; used where a pattern captures an oid.
     */
    private static final String DIGITS_REGEX = "[0-9]+";
    /**
     * Letters of any script, ASCII digits, hyphen and underscore, at least one. A name holding a
     * space, quote, dollar sign or percent sign does not fit, so such a query falls through to
     * later patterns or stays unchanged.
     */
    private static final String IDENTIFIER_REGEX = "[\\p{L}0-9\\-\\_]+";
    /**
     * Same character class as IDENTIFIER_REGEX. The separate constants only mark which value a
     * pattern slot holds, and swapping them does not change what matches.
     */
    private static final String IDENTIFIER_REGEX_2 = "[\\p{L}0-9\\-\\_]+";
    /**
     * Also the same class; used for the last identifier slot in three patterns.
     */
    private static final String IDENTIFIER_REGEX_3 = "[\\p{L}0-9\\-\\_]+";
    /**
     * A comma-separated list of one or more placeholders, such as $4, $5,$6. The group is
     * non-capturing, so inserting it adds nothing to groupCount, and the pattern that uses it
     * keeps zero groups.
     */
    private static final String PARAM_LIST_REGEX = "\\$\\d+(?:,\\s*\\$\\d+)*";
    /**
     * The rest of a WHERE clause as the client wrote it, on one line. It goes back into the
     * replacement unchanged, so the parser reads it as it would read the client's own query.
     */
    private static final String CONDITIONS_REGEX = ".*";

    static {
        // Exact-match table: each key is a query text as sent, and each value is the text that
        // replaces it whole. Values are never passed through String.format, so they are sent
        // exactly as written.
        ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.builder();

        // Drops db.oid from the select list and keeps db.*. The $1 survives the rewrite and is
        // filled by substituteParams afterwards.
        mapBuilder.put("SELECT db.oid,db.* FROM pg_catalog.pg_database db WHERE datname=$1", "SELECT db.* FROM pg_catalog.pg_database db WHERE datname=$1");
        // A setting asked for with show is answered by a one-row constant SELECT whose column
        // carries the setting's name. Lookup is case-sensitive, so SHOW transaction_isolation does
        // not hit this entry.
        mapBuilder.put("show transaction_isolation", "SELECT 'read committed' AS transaction_isolation");
        // Lower-case spelling with spaces; the upper-case form of the same words is a separate key
        // further down.
        mapBuilder.put("show transaction isolation level", "SELECT 'read committed' AS transaction_isolation");
        // Another setting, answered the same way: one row with one constant column named after the
        // setting.
        mapBuilder.put("show standard_conforming_strings", "SELECT 'on' AS standard_conforming_strings");
        // Replaces the typinput='array_in'::regproc test with a CASE on the type name, and drops
        // the join over current_schemas and generate_series together with its ORDER BY. In a LIKE
        // pattern, %% is two wildcards in a row, so the test is whether typname contains varchar:
        // _varchar gives true and int4 gives false.
        mapBuilder.put(
                "SELECT typinput='array_in'::regproc as is_array, typtype, typname, pg_type.oid   " +
                        "FROM pg_catalog.pg_type   " +
                        "LEFT JOIN (select ns.oid as nspoid, ns.nspname, r.r           from pg_namespace as ns           join ( select s.r, (current_schemas(false))[s.r] as nspname                    from generate_series(1, array_upper(current_schemas(false), 1)) as s(r) ) as r          using ( nspname )        ) as sp     ON sp.nspoid = typnamespace  WHERE pg_type.oid = $1  ORDER BY sp.r, pg_type.oid DESC",
                "SELECT CASE WHEN typname LIKE '%%varchar%%' THEN true ELSE false END AS is_array, typtype, typname, oid from pg_type where oid = $1"
        );
        // Same rewrite, keyed on typname instead of oid. The select list has no oid column here,
        // and the replacement returns the same three columns.
        mapBuilder.put(
                "SELECT typinput='array_in'::regproc as is_array, typtype, typname   " +
                        "FROM pg_catalog.pg_type   " +
                        "LEFT JOIN (select ns.oid as nspoid, ns.nspname, r.r           from pg_namespace as ns           join ( select s.r, (current_schemas(false))[s.r] as nspname                    from generate_series(1, array_upper(current_schemas(false), 1)) as s(r) ) as r          using ( nspname )        ) as sp     ON sp.nspoid = typnamespace  WHERE typname = $1  ORDER BY sp.r, pg_type.oid DESC",
                "SELECT CASE WHEN typname LIKE '%%varchar%%' THEN true ELSE false END AS is_array, typtype, typname from pg_type where typname = $1"
        );
        // The schema-visibility column built from current_schemas(true) becomes the constant true;
        // the join and the oid filter stay as they were.
        mapBuilder.put("SELECT n.nspname = ANY(current_schemas(true)), n.nspname, t.typname FROM pg_catalog.pg_type t JOIN pg_catalog.pg_namespace n ON t.typnamespace = n.oid WHERE t.oid = $1", "SELECT true, n.nspname, t.typname FROM pg_catalog.pg_type t JOIN pg_catalog.pg_namespace n ON t.typnamespace = n.oid WHERE t.oid = $1");
        // A probe using TOP 1, with a newline before FROM in the key. The replacement is the inner
        // SELECT without a row limit, and that SELECT yields one row.
        mapBuilder.put("SELECT TOP 1 \"COL\"\nFROM (SELECT 1 AS \"COL\") AS \"CHECKTOP\"", "SELECT \"COL\" FROM (SELECT 1 AS \"COL\") AS \"CHECKTOP\"");
        // Another pg_database listing, whose change is the removal of db.oid from the select list.
        mapBuilder.put(
                "SELECT db.oid,db.* FROM pg_catalog.pg_database db WHERE 1 = 1 AND datallowconn AND NOT datistemplate OR db.datname =$1\n" +
                        "ORDER BY db.datname",
                "SELECT db.* FROM pg_catalog.pg_database db WHERE 1 = 1 AND datallowconn AND NOT datistemplate OR db.datname =$1\n" +
                        " ORDER BY db.datname"
        );
        // Trigger listing: x.oid is dropped from the select list, while the joins and the tgrelid
        // filter are unchanged.
        mapBuilder.put(
                    "SELECT x.oid,x.*,p.pronamespace as func_schema_id,d.description\n" +
                                "FROM pg_catalog.pg_trigger x\n" +
                                "LEFT OUTER JOIN pg_catalog.pg_proc p ON p.oid=x.tgfoid \n" +
                                "LEFT OUTER JOIN pg_catalog.pg_description d ON d.objoid=x.oid AND d.objsubid=0 \n" +
                                "WHERE x.tgrelid = $1",
                    "SELECT x.*,p.pronamespace as func_schema_id,d.description\n" +
                            "FROM pg_catalog.pg_trigger x\n" +
                            "LEFT OUTER JOIN pg_catalog.pg_proc p ON p.oid=x.tgfoid \n" +
                            "LEFT OUTER JOIN pg_catalog.pg_description d ON d.objoid=x.oid AND d.objsubid=0 \n" +
                            "WHERE x.tgrelid = $1"
        );
        // Gives the bare SELECT 1 a column name, so the result has a named column.
        mapBuilder.put("SELECT 1", "SELECT 1 as column");
        // Constraint listing by table: c.oid is dropped, and the CASE over pg_get_constraintdef
        // becomes a null consrc_copy column. The d.classoid='pg_constraint'::regclass condition is
        // replaced by a left join to pg_class c2 on relname 'pg_constraint'.
        mapBuilder.put(
                    "SELECT c.oid,c.*,t.relname as tabrelname,rt.relnamespace as refnamespace,d.description, case when c.contype='c' then \"substring\"(pg_get_constraintdef(c.oid), 7) else null end consrc_copy\n" +
                                "FROM pg_catalog.pg_constraint c\n" +
                                "INNER JOIN pg_catalog.pg_class t ON t.oid=c.conrelid\n" +
                                "LEFT OUTER JOIN pg_catalog.pg_class rt ON rt.oid=c.confrelid\n" +
                                "LEFT OUTER JOIN pg_catalog.pg_description d ON d.objoid=c.oid AND d.objsubid=0 AND d.classoid='pg_constraint'::regclass\n" +
                                "WHERE c.conrelid=$1\n" +
                                "ORDER BY c.oid",
                    "SELECT c.*,t.relname as tabrelname,rt.relnamespace as refnamespace,d.description, null as consrc_copy\n" +
                            "FROM pg_catalog.pg_constraint c\n" +
                            "INNER JOIN pg_catalog.pg_class t ON t.oid=c.conrelid\n" +
                            "LEFT OUTER JOIN pg_catalog.pg_class rt ON rt.oid=c.confrelid\n" +
                            "LEFT OUTER JOIN pg_catalog.pg_description d ON d.objoid=c.oid AND d.objsubid=0 \n" +
                            "LEFT OUTER JOIN pg_catalog.pg_class c2 on d.classoid=c2.oid and c2.relname =  'pg_constraint'\n" +
                            "WHERE c.conrelid=$1\n" +
                            "ORDER BY c.oid"
        );
        // Same rewrite as the entry above, except that the filter is t.relnamespace=$1. Both keys
        // are needed because lookup compares the full text.
        mapBuilder.put(
                    "SELECT c.oid,c.*,t.relname as tabrelname,rt.relnamespace as refnamespace,d.description, case when c.contype='c' then \"substring\"(pg_get_constraintdef(c.oid), 7) else null end consrc_copy\n" +
                                "FROM pg_catalog.pg_constraint c\n" +
                                "INNER JOIN pg_catalog.pg_class t ON t.oid=c.conrelid\n" +
                                "LEFT OUTER JOIN pg_catalog.pg_class rt ON rt.oid=c.confrelid\n" +
                                "LEFT OUTER JOIN pg_catalog.pg_description d ON d.objoid=c.oid AND d.objsubid=0 AND d.classoid='pg_constraint'::regclass\n" +
                                "WHERE t.relnamespace=$1\n" +
                                "ORDER BY c.oid",
                    "SELECT c.*,t.relname as tabrelname,rt.relnamespace as refnamespace,d.description, null as consrc_copy\n" +
                            "FROM pg_catalog.pg_constraint c\n" +
                            "INNER JOIN pg_catalog.pg_class t ON t.oid=c.conrelid\n" +
                            "LEFT OUTER JOIN pg_catalog.pg_class rt ON rt.oid=c.confrelid\n" +
                            "LEFT OUTER JOIN pg_catalog.pg_description d ON d.objoid=c.oid AND d.objsubid=0 \n" +
                            "LEFT OUTER JOIN pg_catalog.pg_class c2 on d.classoid=c2.oid and c2.relname =  'pg_constraint'\n" +
                            "WHERE t.relnamespace=$1\n" +
                            "ORDER BY c.oid"
            );
        // Answers with fixed values for the current schema and the session user instead of calling
        // the functions.
        mapBuilder.put("SELECT current_schema(),session_user", "SELECT 'public' as current_schema, 'sa' as session_user");
        // Domain listing: answered with six empty-text columns under the requested names and the
        // never-true WHERE 1=2, so the client gets the expected column names and zero rows. The
        // key keeps its leading newline and indentation, and all of it must match.
        mapBuilder.put(
                    "\n" +
                                "            SELECT t.typname as \"name\",\n" +
                                "               pg_catalog.format_type(t.typbasetype, t.typtypmod) as \"attype\",\n" +
                                "               not t.typnotnull as \"nullable\",\n" +
                                "               t.typdefault as \"default\",\n" +
                                "               pg_catalog.pg_type_is_visible(t.oid) as \"visible\",\n" +
                                "               n.nspname as \"schema\"\n" +
                                "            FROM pg_catalog.pg_type t\n" +
                                "               LEFT JOIN pg_catalog.pg_namespace n ON n.oid = t.typnamespace\n" +
                                "            WHERE t.typtype = 'd'\n" +
                                "        ",
                    "SELECT '' as \"name\", '' as \"attype\", '' as \"nullable\",  '' as \"default\", '' as \"visible\", '' as \"schema\" WHERE 1=2"
            );
        // Enum listing, handled the same way: four named columns and no rows. The key includes the
        // two SQL comment lines inside the select list, so a query without them does not match.
        mapBuilder.put(
                    "\n" +
                                "            SELECT t.typname as \"name\",\n" +
                                "               -- no enum defaults in 8.4 at least\n" +
                                "               -- t.typdefault as \"default\",\n" +
                                "               pg_catalog.pg_type_is_visible(t.oid) as \"visible\",\n" +
                                "               n.nspname as \"schema\",\n" +
                                "               e.enumlabel as \"label\"\n" +
                                "            FROM pg_catalog.pg_type t\n" +
                                "                 LEFT JOIN pg_catalog.pg_namespace n ON n.oid = t.typnamespace\n" +
                                "                 LEFT JOIN pg_catalog.pg_enum e ON t.oid = e.enumtypid\n" +
                                "            WHERE t.typtype = 'e'\n" +
                                "        ORDER BY \"schema\", \"name\", e.oid",
                    "SELECT '' as 'name', '' as 'visible', '' as 'schema', '' as 'label' WHERE 1 = 2"
            );
        // pg_get_constraintdef($1) is built from pg_constraint_details instead: the attribute
        // names of rows with relid = $1 are joined with commas inside UNIQUE(...). Example: rows
        // with attname a and b give UNIQUE(a,b). The result is always shaped as a UNIQUE
        // definition.
        mapBuilder.put(
                    "SELECT pg_catalog.pg_get_constraintdef($1)",
                    "SELECT CONCAT ('UNIQUE(',  string_agg(attname, ','),  ')') AS pg_get_constraintdef\n" +
                            "  from pg_catalog.pg_constraint_details c\n" +
                            "   WHERE relid = $1"
            );
        // Index listing by table: i.* is spelled out as a fixed list of pg_index columns, while
        // the rest of the select list, the joins, the filter and the order stay as sent.
        mapBuilder.put(
                    "SELECT i.*,i.indkey as keys,c.relname,c.relnamespace,c.relam,c.reltablespace,tc.relname as tabrelname,dsc.description,pg_catalog.pg_get_expr(i.indpred, i.indrelid) as pred_expr,pg_catalog.pg_get_expr(i.indexprs, i.indrelid, true) as expr,pg_catalog.pg_relation_size(i.indexrelid) as index_rel_size,pg_catalog.pg_stat_get_numscans(i.indexrelid) as index_num_scans\n" +
                                "FROM pg_catalog.pg_index i\n" +
                                "INNER JOIN pg_catalog.pg_class c ON c.oid=i.indexrelid\n" +
                                "INNER JOIN pg_catalog.pg_class tc ON tc.oid=i.indrelid\n" +
                                "LEFT OUTER JOIN pg_catalog.pg_description dsc ON i.indexrelid=dsc.objoid\n" +
                                "WHERE  i.indrelid=$1 ORDER BY c.relname",
                    "SELECT i.indexrelid,i.indrelid,i.indnatts,i.indnkeyatts,i.indisunique,i.indisprimary,i.indisexclusion,i.indimmediate,i.indisclustered,i.indisvalid,i.indcheckxmin,i.indisready,i.indislive,i.indisreplident,i.indkey,i.indcollation,i.indclass,i.indoption,i.indexprs,i.indpred,i.indkey as keys,c.relname,c.relnamespace,c.relam,c.reltablespace,tc.relname as tabrelname,dsc.description,pg_catalog.pg_get_expr(i.indpred, i.indrelid) as pred_expr,pg_catalog.pg_get_expr(i.indexprs, i.indrelid, true) as expr,pg_catalog.pg_relation_size(i.indexrelid) as index_rel_size,pg_catalog.pg_stat_get_numscans(i.indexrelid) as index_num_scans\n" +
                            "FROM pg_catalog.pg_index i\n" +
                            "INNER JOIN pg_catalog.pg_class c ON c.oid=i.indexrelid\n" +
                            "INNER JOIN pg_catalog.pg_class tc ON tc.oid=i.indrelid\n" +
                            "LEFT OUTER JOIN pg_catalog.pg_description dsc ON i.indexrelid=dsc.objoid\n" +
                            "WHERE  i.indrelid=$1 ORDER BY c.relname"
            );
        // Rule listing for one fixed relation: the replacement selects r.* with a null definition
        // and WHERE 1 = 2, so it returns the column shape and no rows.
        mapBuilder.put(
                    "SELECT r.oid,r.*, pg_get_ruledef(r.oid) AS definition\n" +
                                "FROM pg_rewrite r\n" +
                                "WHERE r.ev_class=10001 AND r.rulename <> '_RETURN'::name",
                    "SELECT r.*, null AS definition\n" +
                            "FROM pg_rewrite r\n" +
                            "WHERE 1 = 2"
            );
        // Table and view listing: the unnamed NULL column gets an explicit alias written in square
        // brackets, and the union and the schema filter are kept.
        mapBuilder.put(
                    "SELECT NULL, SCH, NME FROM (SELECT TABLEOWNER CAT, SCHEMANAME SCH, TABLENAME NME from pg_catalog.pg_tables UNION ALL SELECT VIEWOWNER CAT, SCHEMANAME SCH, VIEWNAME NME FROM pg_catalog.pg_views) t WHERE UPPER(SCH) NOT IN ('PG_CATALOG', 'INFORMATION_SCHEMA','SYS')",
                    "SELECT NULL as [NULL], SCH, NME FROM (SELECT TABLEOWNER CAT, SCHEMANAME SCH, TABLENAME NME from \n" +
                            "                        pg_catalog.pg_tables UNION ALL SELECT VIEWOWNER CAT, SCHEMANAME SCH, VIEWNAME NME FROM \n" +
                            "                        pg_catalog.pg_views) t WHERE  UPPER(SCH) NOT IN ('PG_CATALOG', 'INFORMATION_SCHEMA','SYS')"
            );
        // Upper-case form of the transaction isolation query; the lower-case one is a separate
        // entry because keys are compared exactly.
        mapBuilder.put("SHOW TRANSACTION ISOLATION LEVEL", "SELECT 'read committed' as transaction_isolation");
        // Enum type lookup: the subquery on pg_enum is replaced by WHERE 1=2, so the two columns
        // come back with no rows.
        mapBuilder.put(
                "SELECT nspname, typname FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace WHERE t.oid IN (SELECT DISTINCT enumtypid FROM pg_enum e)",
                "SELECT nspname, typname FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace WHERE 1=2");
        // The key starts with a line comment and a newline. The time query is answered with a
        // constant text value named to_char rather than with a reading of the clock.
        mapBuilder.put("-- Metabase\nselect to_char(current_timestamp, 'YYYY-MM-DD HH24:MI:SS.MS TZ')", "SELECT '2023-02-22 16:06:31.484 GMT' AS to_char");
        // The setting is answered as a constant column named setting, and pg_settings is not read.
        mapBuilder.put(
                "SELECT setting FROM pg_catalog.pg_settings WHERE name='max_index_keys'",
                "SELECT 100000 as setting");

        // search_path gives a column of that name and, because of where 1=2, no rows.
        mapBuilder.put(
                "SHOW search_path",
                "SELECT '' as search_path where 1=2");

        // Index listing by namespace: every column the client expects comes back as the constant 1
        // under its name, and WHERE 1 = 2 keeps the result empty. The replacement also ends with a
        // semicolon.
        mapBuilder.put(
                "SELECT i.*,i.indkey as keys,c.relname,c.relnamespace,c.relam,c.reltablespace,tc.relname as tabrelname,dsc.description,pg_catalog.pg_get_expr(i.indpred, i.indrelid) as pred_expr,pg_catalog.pg_get_expr(i.indexprs, i.indrelid, true) as expr,pg_catalog.pg_relation_size(i.indexrelid) as index_rel_size,pg_catalog.pg_stat_get_numscans(i.indexrelid) as index_num_scans" + "\n" +
                    "FROM pg_catalog.pg_index i" + "\n" +
                    "INNER JOIN pg_catalog.pg_class c ON c.oid=i.indexrelid" + "\n" +
                    "INNER JOIN pg_catalog.pg_class tc ON tc.oid=i.indrelid" + "\n" +
                    "LEFT OUTER JOIN pg_catalog.pg_description dsc ON i.indexrelid=dsc.objoid" + "\n" +
                    "WHERE  c.relnamespace=$1 ORDER BY c.relname",
                    "SELECT 1 as indexrelid, 1 as indrelid, 1 as indnatts, 1 as indnkeyatts, 1 as indisunique, 1 as indnullsnotdistinct, 1 as indisprimary, 1 as indisexclusion, 1 as indimmediate, 1 as indisclustered, 1 as indisvalid, 1 as indcheckxmin, 1 as indisready, 1 as indislive, 1 as indisreplident, 1 as indkey, 1 as indcollation,  1 as indclass, 1 as indoption, 1 as indexprs, 1 as indpred, 1 as \"keys\", 1 as relname, 1 as relnamespace, 1 as relam, 1 as reltablespace, 1 as tabrelname,  1 as description, 1 as pred_expr, 1 as expr, 1 as index_rel_size, 1 as index_num_scans WHERE 1 = 2;"
        );

        // Job table query: the replacement names the columns with no FROM clause and a never-true
        // condition, so it returns those column names and zero rows.
        mapBuilder.put(
                        "SELECT * FROM pgagent.pga_job",
                        "SELECT jobid, jobjclid, jobname, jobdesc, jobhostagent, jobenabled, jobcreated, jobchanged, jobagentid, jobnextrun, joblastrun WHERE 1 = 2"
        );

        // Privilege listing: the CTE with has_table_privilege calls is replaced by one select over
        // pg_tables with every privilege column true. Views and materialized views, which the
        // original union included, no longer appear, and the schema usage check is gone.
        mapBuilder.put(
                        "with table_privileges as (\n" +
                                " select\n" +
                                "   NULL as role," + "\n" +
                                "   t.schemaname as schema," + "\n" +
                                "   t.objectname as table," + "\n" +
                                "   pg_catalog.has_table_privilege(current_user, '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'UPDATE') as update," + "\n" +
                                "   pg_catalog.has_table_privilege(current_user, '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'SELECT') as select," + "\n" +
                                "   pg_catalog.has_table_privilege(current_user, '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'INSERT') as insert," + "\n" +
                                "   pg_catalog.has_table_privilege(current_user, '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'DELETE') as delete" + "\n" +
                                " from (" + "\n" +
                                "   select schemaname, tablename as objectname from pg_catalog.pg_tables" + "\n" +
                                "   union" + "\n" +
                                "   select schemaname, viewname as objectname from pg_catalog.pg_views" + "\n" +
                                "   union" + "\n" +
                                "   select schemaname, matviewname as objectname from pg_catalog.pg_matviews" + "\n" +
                                " ) t" + "\n" +
                                " where t.schemaname !~ '^pg_'" + "\n" +
                                "   and t.schemaname <> 'information_schema'"  + "\n" +
                                "   and pg_catalog.has_schema_privilege(current_user, t.schemaname, 'USAGE')" + "\n" +
                                ")" + "\n" +
                                "select t.*" + "\n" +
                                "from table_privileges t",
                        "select null as role, schemaname as \"schema\", tablename as \"table\", true as \"select\", true as \"update\", true as \"insert\", true as \"delete\" from pg_tables" + "\n" +
                                "where schemaname !~ '^pg_' and schemaname <> 'information_schema'"
        );
        // Type loading query: the replacement is the same text except that JOIN pg_proc becomes
        // LEFT JOIN pg_proc. A type whose typreceive has no pg_proc row is therefore still listed,
        // with a null proname, and falls to the ELSE branch of each CASE.
        mapBuilder.put(
                                "\n" +
                        "/*** Load all supported types ***/\n" +
                        "SELECT ns.nspname, a.typname, a.oid, a.typrelid, a.typbasetype,\n" +
                        "CASE WHEN pg_proc.proname='array_recv' THEN 'a' ELSE a.typtype END AS type,\n" +
                        "CASE\n" +
                        "  WHEN pg_proc.proname='array_recv' THEN a.typelem\n" +
                        "  \n" +
                        "  ELSE 0\n" +
                        "END AS elemoid,\n" +
                        "CASE\n" +
                        "  WHEN pg_proc.proname IN ('array_recv','oidvectorrecv') THEN 3    /* Arrays last */\n" +
                        "  WHEN a.typtype='r' THEN 2                                        /* Ranges before */\n" +
                        "  WHEN a.typtype='d' THEN 1                                        /* Domains before */\n" +
                        "  ELSE 0                                                           /* Base types first */\n" +
                        "END AS ord\n" +
                        "FROM pg_type AS a\n" +
                        "JOIN pg_namespace AS ns ON (ns.oid = a.typnamespace)\n" +
                        "JOIN pg_proc ON pg_proc.oid = a.typreceive\n" +
                        "LEFT OUTER JOIN pg_class AS cls ON (cls.oid = a.typrelid)\n" +
                        "LEFT OUTER JOIN pg_type AS b ON (b.oid = a.typelem)\n" +
                        "LEFT OUTER JOIN pg_class AS elemcls ON (elemcls.oid = b.typrelid)\n" +
                        "\n" +
                        "WHERE\n" +
                        "  a.typtype IN ('b', 'r', 'e', 'd') OR         /* Base, range, enum, domain */\n" +
                        "  (a.typtype = 'c' AND cls.relkind='c') OR /* User-defined free-standing composites (not table composites) by default */\n" +
                        "  (pg_proc.proname='array_recv' AND (\n" +
                        "    b.typtype IN ('b', 'r', 'e', 'd') OR       /* Array of base, range, enum, domain */\n" +
                        "    (b.typtype = 'p' AND b.typname IN ('record', 'void')) OR /* Arrays of special supported pseudo-types */\n" +
                        "    (b.typtype = 'c' AND elemcls.relkind='c')  /* Array of user-defined free-standing composites (not table composites) */\n" +
                        "  )) OR\n" +
                        "  (a.typtype = 'p' AND a.typname IN ('record', 'void'))  /* Some special supported pseudo-types */\n" +
                        "ORDER BY ord",
                "\n" +
                        "/*** Load all supported types ***/\n" +
                        "SELECT ns.nspname, a.typname, a.oid, a.typrelid, a.typbasetype,\n" +
                        "CASE WHEN pg_proc.proname='array_recv' THEN 'a' ELSE a.typtype END AS type,\n" +
                        "CASE\n" +
                        "  WHEN pg_proc.proname='array_recv' THEN a.typelem\n" +
                        "  \n" +
                        "  ELSE 0\n" +
                        "END AS elemoid,\n" +
                        "CASE\n" +
                        "  WHEN pg_proc.proname IN ('array_recv','oidvectorrecv') THEN 3    /* Arrays last */\n" +
                        "  WHEN a.typtype='r' THEN 2                                        /* Ranges before */\n" +
                        "  WHEN a.typtype='d' THEN 1                                        /* Domains before */\n" +
                        "  ELSE 0                                                           /* Base types first */\n" +
                        "END AS ord\n" +
                        "FROM pg_type AS a\n" +
                        "JOIN pg_namespace AS ns ON (ns.oid = a.typnamespace)\n" +
                        "LEFT JOIN pg_proc ON pg_proc.oid = a.typreceive\n" +
                        "LEFT OUTER JOIN pg_class AS cls ON (cls.oid = a.typrelid)\n" +
                        "LEFT OUTER JOIN pg_type AS b ON (b.oid = a.typelem)\n" +
                        "LEFT OUTER JOIN pg_class AS elemcls ON (elemcls.oid = b.typrelid)\n" +
                        "\n" +
                        "WHERE\n" +
                        "  a.typtype IN ('b', 'r', 'e', 'd') OR         /* Base, range, enum, domain */\n" +
                        "  (a.typtype = 'c' AND cls.relkind='c') OR /* User-defined free-standing composites (not table composites) by default */\n" +
                        "  (pg_proc.proname='array_recv' AND (\n" +
                        "    b.typtype IN ('b', 'r', 'e', 'd') OR       /* Array of base, range, enum, domain */\n" +
                        "    (b.typtype = 'p' AND b.typname IN ('record', 'void')) OR /* Arrays of special supported pseudo-types */\n" +
                        "    (b.typtype = 'c' AND elemcls.relkind='c')  /* Array of user-defined free-standing composites (not table composites) */\n" +
                        "  )) OR\n" +
                        "  (a.typtype = 'p' AND a.typname IN ('record', 'void'))  /* Some special supported pseudo-types */\n" +
                        "ORDER BY ord");

        // The same type query as the previous entry, with CRLF line ends. Exact lookup tells the
        // two apart, so each line-end style needs its own key; both map to the same LF
        // replacement.
        mapBuilder.put(
                                "\r\n" +
                        "/*** Load all supported types ***/\r\n" +
                        "SELECT ns.nspname, a.typname, a.oid, a.typrelid, a.typbasetype,\r\n" +
                        "CASE WHEN pg_proc.proname='array_recv' THEN 'a' ELSE a.typtype END AS type,\r\n" +
                        "CASE\r\n" +
                        "  WHEN pg_proc.proname='array_recv' THEN a.typelem\r\n" +
                        "  \r\n" +
                        "  ELSE 0\r\n" +
                        "END AS elemoid,\r\n" +
                        "CASE\r\n" +
                        "  WHEN pg_proc.proname IN ('array_recv','oidvectorrecv') THEN 3    /* Arrays last */\r\n" +
                        "  WHEN a.typtype='r' THEN 2                                        /* Ranges before */\r\n" +
                        "  WHEN a.typtype='d' THEN 1                                        /* Domains before */\r\n" +
                        "  ELSE 0                                                           /* Base types first */\r\n" +
                        "END AS ord\r\n" +
                        "FROM pg_type AS a\r\n" +
                        "JOIN pg_namespace AS ns ON (ns.oid = a.typnamespace)\r\n" +
                        "JOIN pg_proc ON pg_proc.oid = a.typreceive\r\n" +
                        "LEFT OUTER JOIN pg_class AS cls ON (cls.oid = a.typrelid)\r\n" +
                        "LEFT OUTER JOIN pg_type AS b ON (b.oid = a.typelem)\r\n" +
                        "LEFT OUTER JOIN pg_class AS elemcls ON (elemcls.oid = b.typrelid)\r\n" +
                        "\r\n" +
                        "WHERE\r\n" +
                        "  a.typtype IN ('b', 'r', 'e', 'd') OR         /* Base, range, enum, domain */\r\n" +
                        "  (a.typtype = 'c' AND cls.relkind='c') OR /* User-defined free-standing composites (not table composites) by default */\r\n" +
                        "  (pg_proc.proname='array_recv' AND (\r\n" +
                        "    b.typtype IN ('b', 'r', 'e', 'd') OR       /* Array of base, range, enum, domain */\r\n" +
                        "    (b.typtype = 'p' AND b.typname IN ('record', 'void')) OR /* Arrays of special supported pseudo-types */\r\n" +
                        "    (b.typtype = 'c' AND elemcls.relkind='c')  /* Array of user-defined free-standing composites (not table composites) */\r\n" +
                        "  )) OR\r\n" +
                        "  (a.typtype = 'p' AND a.typname IN ('record', 'void'))  /* Some special supported pseudo-types */\r\n" +
                        "ORDER BY ord",
                "\n" +
                        "/*** Load all supported types ***/\n" +
                        "SELECT ns.nspname, a.typname, a.oid, a.typrelid, a.typbasetype,\n" +
                        "CASE WHEN pg_proc.proname='array_recv' THEN 'a' ELSE a.typtype END AS type,\n" +
                        "CASE\n" +
                        "  WHEN pg_proc.proname='array_recv' THEN a.typelem\n" +
                        "  \n" +
                        "  ELSE 0\n" +
                        "END AS elemoid,\n" +
                        "CASE\n" +
                        "  WHEN pg_proc.proname IN ('array_recv','oidvectorrecv') THEN 3    /* Arrays last */\n" +
                        "  WHEN a.typtype='r' THEN 2                                        /* Ranges before */\n" +
                        "  WHEN a.typtype='d' THEN 1                                        /* Domains before */\n" +
                        "  ELSE 0                                                           /* Base types first */\n" +
                        "END AS ord\n" +
                        "FROM pg_type AS a\n" +
                        "JOIN pg_namespace AS ns ON (ns.oid = a.typnamespace)\n" +
                        "LEFT JOIN pg_proc ON pg_proc.oid = a.typreceive\n" +
                        "LEFT OUTER JOIN pg_class AS cls ON (cls.oid = a.typrelid)\n" +
                        "LEFT OUTER JOIN pg_type AS b ON (b.oid = a.typelem)\n" +
                        "LEFT OUTER JOIN pg_class AS elemcls ON (elemcls.oid = b.typrelid)\n" +
                        "\n" +
                        "WHERE\n" +
                        "  a.typtype IN ('b', 'r', 'e', 'd') OR         /* Base, range, enum, domain */\n" +
                        "  (a.typtype = 'c' AND cls.relkind='c') OR /* User-defined free-standing composites (not table composites) by default */\n" +
                        "  (pg_proc.proname='array_recv' AND (\n" +
                        "    b.typtype IN ('b', 'r', 'e', 'd') OR       /* Array of base, range, enum, domain */\n" +
                        "    (b.typtype = 'p' AND b.typname IN ('record', 'void')) OR /* Arrays of special supported pseudo-types */\n" +
                        "    (b.typtype = 'c' AND elemcls.relkind='c')  /* Array of user-defined free-standing composites (not table composites) */\n" +
                        "  )) OR\n" +
                        "  (a.typtype = 'p' AND a.typname IN ('record', 'void'))  /* Some special supported pseudo-types */\n" +
                        "ORDER BY ord");

        // The time zone is answered as a constant column named TimeZone and is not read from the
        // session.
        mapBuilder.put("show timezone", "SELECT 'Europe/Berlin' AS TimeZone");

        // Encoding listing: answered by one constant row instead of grouping pg_conversion. The
        // key ends with a newline after ORDER BY 2.
        mapBuilder.put(
                    "SELECT c.contoencoding as encid,pg_catalog.pg_encoding_to_char(c.contoencoding) as encname\n" +
                                "FROM pg_catalog.pg_conversion c\n" +
                                "GROUP BY c.contoencoding\n" +
                                "ORDER BY 2\n",
                    "SELECT 6 as encid, 'UTF8' as encname");
        // Variant of the type lookup that writes pg_catalog.array_in: here is_array becomes the
        // constant false rather than the varchar test, and the schema-order join is dropped.
        mapBuilder.put(
                    "SELECT typinput='pg_catalog.array_in'::regproc as is_array, typtype, typname, pg_type.oid   " +
                                "FROM pg_catalog.pg_type   " +
                                "LEFT JOIN (select ns.oid as nspoid, ns.nspname, r.r           " +
                                "from pg_namespace as ns           join ( select s.r, (current_schemas(false))[s.r] as nspname                    " +
                                "from generate_series(1, array_upper(current_schemas(false), 1)) as s(r) ) as r          using ( nspname )        ) as sp     " +
                                "ON sp.nspoid = typnamespace  WHERE pg_type.oid = $1  ORDER BY sp.r, pg_type.oid DESC",
                    "select false as is_array, typtype, typname, oid from pg_type where oid = $1");
        // Type oid lookup by name: the left join over current_schemas is dropped, which leaves a
        // plain filter on typname that still takes $1.
        mapBuilder.put(
                    "SELECT pg_type.oid, typname   " +
                                "FROM pg_catalog.pg_type   " +
                                "LEFT   " +
                                "JOIN (select ns.oid as nspoid, ns.nspname, r.r           " +
                                "from pg_namespace as ns           join ( select s.r, (current_schemas(false))[s.r] as nspname                    " +
                                "from generate_series(1, array_upper(current_schemas(false), 1)) as s(r) ) as r          using ( nspname )        ) as sp     " +
                                "ON sp.nspoid = typnamespace  WHERE typname = $1"
                    , "select pg_type.oid, typname from pg_catalog.pg_type where typname = $1");
        // Privilege listing in the has_any_column_privilege form. The replacement keeps the inner
        // select without the WITH wrapper and quotes the four privilege aliases. It also drops
        // pg_matviews from the union and drops the schema usage check.
        mapBuilder.put(
                    "with table_privileges as (\n" +
                                " select\n" +
                                "   NULL as role,\n" +
                                "   t.schemaname as schema,\n" +
                                "   t.objectname as table,\n" +
                                "   pg_catalog.has_any_column_privilege(current_user, '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'update') as update,\n" +
                                "   pg_catalog.has_any_column_privilege(current_user, '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'select') as select,\n" +
                                "   pg_catalog.has_any_column_privilege(current_user, '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'insert') as insert,\n" +
                                "   pg_catalog.has_table_privilege(current_user, '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'delete') as delete\n" +
                                " from (\n" +
                                "   select schemaname, tablename as objectname from pg_catalog.pg_tables\n" +
                                "   union\n" +
                                "   select schemaname, viewname as objectname from pg_catalog.pg_views\n" +
                                "   union\n" +
                                "   select schemaname, matviewname as objectname from pg_catalog.pg_matviews\n" +
                                " ) t\n" +
                                " where t.schemaname !~ '^pg_'\n" +
                                "   and t.schemaname <> 'information_schema'\n" +
                                "   and pg_catalog.has_schema_privilege(current_user, t.schemaname, 'usage')\n" +
                                ")\n" +
                                "select t.*\n" +
                                "from table_privileges t",
                        " select\n   NULL as role,\n" +
                                "   t.schemaname as schema,\n" +
                                "   t.objectname as table,\n" +
                                "   pg_catalog.has_any_column_privilege('current_user', '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'update2') as \"update\",\n" +
                                "   pg_catalog.has_any_column_privilege('current_user', '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'select2') as \"select\",\n" +
                                "   pg_catalog.has_any_column_privilege('current_user', '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'insert2') as \"insert\",\n" +
                                "   pg_catalog.has_table_privilege('current_user', '\"' || t.schemaname || '\"' || '.' || '\"' || t.objectname || '\"',  'delete2') as \"delete\"\n" +
                                " from (\n" +
                                "   select schemaname, tablename as objectname from pg_catalog.pg_tables\n" +
                                "   union\n" +
                                "   select schemaname, viewname as objectname from pg_catalog.pg_views\n" +
                                " ) t\n" +
                                " where t.schemaname !~ '^pg_'\n" +
                                "   and t.schemaname <> 'information_schema'");
        // Adds the alias current_schema, so the result column has a fixed name.
        mapBuilder.put("select current_schema()", "select current_schema() as current_schema");
        // The JDBC driver's Connection.getCatalog: the one database of pg_database.
        mapBuilder.put("select current_catalog", "SELECT datname AS current_catalog FROM pg_catalog.pg_database");
        // Adds the alias version, so the result column has a fixed name.
        mapBuilder.put("select pg_catalog.version()", "select pg_catalog.version() as version");
        // Privilege listing whose names are escaped with replace(): answered from
        // pg_catalog.pg_tables with every privilege true and no role column, excluding only the
        // pg_catalog schema.
        mapBuilder.put("with table_privileges as (" +
                "\n select" +
                "\n   NULL as role," +
                "\n   t.schemaname as schema," +
                "\n   t.objectname as table," +
                "\n   pg_catalog.has_any_column_privilege(current_user, '\"' || replace(t.schemaname, '\"', '\"\"') || '\"' || '.' || '\"' || replace(t.objectname, '\"', '\"\"') || '\"',  'update') as update," +
                "\n   pg_catalog.has_any_column_privilege(current_user, '\"' || replace(t.schemaname, '\"', '\"\"') || '\"' || '.' || '\"' || replace(t.objectname, '\"', '\"\"') || '\"',  'select') as select," +
                "\n   pg_catalog.has_any_column_privilege(current_user, '\"' || replace(t.schemaname, '\"', '\"\"') || '\"' || '.' || '\"' || replace(t.objectname, '\"', '\"\"') || '\"',  'insert') as insert," +
                "\n   pg_catalog.has_table_privilege(     current_user, '\"' || replace(t.schemaname, '\"', '\"\"') || '\"' || '.' || '\"' || replace(t.objectname, '\"', '\"\"') || '\"',  'delete') as delete" +
                "\n from (" +
                "\n   select schemaname, tablename as objectname from pg_catalog.pg_tables" +
                "\n   union" +
                "\n   select schemaname, viewname as objectname from pg_catalog.pg_views" +
                "\n   union" +
                "\n   select schemaname, matviewname as objectname from pg_catalog.pg_matviews" +
                "\n ) t" +
                "\n where t.schemaname !~ '^pg_'" +
                "\n   and t.schemaname <> 'information_schema'" +
                "\n   and pg_catalog.has_schema_privilege(current_user, t.schemaname, 'usage')" +
                "\n)" +
                "\nselect t.*" +
                "\nfrom table_privileges t", "select schemaname as schema, tablename  as table, true as \"update\",true as \"select\", true as \"insert\", true as \"delete\" from pg_catalog.pg_tables as t\n" +
                "where t.schemaname <> 'pg_catalog'");



        // ImmutableMap.Builder.build throws IllegalArgumentException on a repeated key. Adding a
        // text that is already a key therefore fails class initialization, and every later use of
        // this class fails with it.
        EXACT_REWRITES = mapBuilder.build();

        // Pattern rewrites, kept in insertion order, which is the order findRewrite tries them.
        // Each value may hold %1$s to %3$s, filled from the captured groups chosen by groupCount.
        ImmutableMap.Builder<Pattern, String> regexMapBuilder = ImmutableMap.builder();

        // Schema listing: with no capturing groups, findRewrite returns the replacement as stored.
        // The conditions comparing nspname with current_schemas(true) are removed, and
        // TABLE_CATALOG becomes empty text.
        regexMapBuilder.put(
                Pattern.compile("^SELECT nspname AS TABLE\\_SCHEM, NULL AS TABLE\\_CATALOG FROM " +
                        "pg\\_catalog\\.pg\\_namespace  WHERE nspname <> 'pg\\_toast' AND \\(nspname !~ '\\^pg\\_temp\\_'  " +
                        "OR nspname = \\(pg\\_catalog\\.current\\_schemas\\(true\\)\\)\\[1\\]\\) " +
                        "AND \\(nspname !~ '\\^pg\\_toast\\_temp\\_'  " +
                        "OR nspname = replace\\(\\(pg\\_catalog\\.current\\_schemas\\(true\\)\\)\\[1\\], 'pg\\_temp\\_', " +
                        "'pg\\_toast\\_temp\\_'\\)\\)  ORDER BY TABLE_SCHEM"),
                "SELECT nspname AS TABLE_SCHEM, '' AS TABLE_CATALOG FROM " +
                        "pg_catalog.pg_namespace  WHERE nspname <> 'pg_toast' AND " +
                        "(nspname !~ '^pg_temp_' ) " +
                        "AND (nspname !~ '^pg_toast_temp_' )  ORDER BY TABLE_SCHEM"
        );
        // Column listing for one relation: three groups, and the oid in group 2 fills %1$s. Every
        // column's type is reported as the constant character varying(100) and its default as
        // NULL. The text around the oid must match exactly, newlines and indentation included.
        regexMapBuilder.put(
                Pattern.compile(String.format("(^\n" +
                        "            SELECT a\\.attname,\n" +
                        "              pg\\_catalog\\.format\\_type\\(a\\.atttypid, a\\.atttypmod\\),\n" +
                        "              \\(\n" +
                        "                SELECT pg\\_catalog\\.pg\\_get\\_expr\\(d\\.adbin, d\\.adrelid\\)\n" +
                        "                FROM pg\\_catalog\\.pg\\_attrdef d\n" +
                        "                WHERE d\\.adrelid = a\\.attrelid AND d\\.adnum = a\\.attnum\n" +
                        "                AND a\\.atthasdef\n" +
                        "              \\) AS DEFAULT,\n" +
                        "              a\\.attnotnull,\n" +
                        "              a\\.attrelid as table\\_oid,\n" +
                        "              pgd\\.description as comment,\n" +
                        "              NULL as generated,\n" +
                        "              NULL as identity\\_options\n" +
                        "            FROM pg\\_catalog\\.pg\\_attribute a\n" +
                        "            LEFT JOIN pg\\_catalog\\.pg\\_description pgd ON \\(\n" +
                        "                pgd\\.objoid = a\\.attrelid AND pgd\\.objsubid = a\\.attnum\\)\n" +
                        "            WHERE a\\.attrelid = )(%1$s)(\n" +
                        "            AND a\\.attnum > 0 AND NOT a\\.attisdropped\n" +
                        "            ORDER BY a\\.attnum\n" +
                        "        )", DIGITS_REGEX)),
                "SELECT a.attname, 'character varying(100)' as format_type, " +
                        "              NULL AS DEFAULT, " +
                        "             a.attnotnull, " +
                        "             a.attrelid as table_oid, " +
                        "             pgd.description as comment, " +
                        "             NULL as generated, " +
                        "             NULL as identity_options " +
                        "            FROM pg_catalog.pg_attribute a " +
                        "            LEFT JOIN pg_catalog.pg_type t on a.atttypid = t.oid " +
                        "            LEFT JOIN pg_catalog.pg_description pgd ON ( " +
                        "                pgd.objoid = a.attrelid AND pgd.objsubid = a.attnum) " +
                        "            WHERE a.attrelid = %1$s " +
                        "            AND a.attnum > 0 AND NOT a.attisdropped " +
                        "            ORDER BY a.attnum");
        // Primary key columns query with seven groups, because the oid slot appears three times.
        // The replacement has no format placeholders, so the captured oids are passed to
        // String.format but not used. The result is one empty-text column and no rows.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(\n" +
                                "                SELECT a\\.attname\n" +
                                "                FROM pg\\_attribute a JOIN \\(\n" +
                                "                    SELECT unnest\\(ix\\.indkey\\) attnum,\n" +
                                "                           generate\\_subscripts\\(ix\\.indkey, 1\\) ord\n" +
                                "                    FROM pg\\_index ix\n" +
                                "                    WHERE ix\\.indrelid = )(%1$s)( AND ix\\.indisprimary\n" +
                                "                    \\) k ON a\\.attnum=k\\.attnum\n" +
                                "                WHERE a\\.attrelid = )(%2$s)(\n" +
                                "                WHERE a\\.attrelid = )(%2$s)(\n" +
                                "                ORDER BY k\\.ord\n" +
                                "            )", DIGITS_REGEX, DIGITS_REGEX)),
                "select '' as attname where 1=2");
        // Foreign key definitions of a relation: answered with three empty-text columns and no
        // rows, whatever oid was captured.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(\n" +
                                "          SELECT r\\.conname,\n" +
                                "                pg\\_catalog\\.pg\\_get\\_constraintdef\\(r\\.oid, true\\) as condef,\n" +
                                "                n\\.nspname as conschema\n" +
                                "          FROM  pg\\_catalog\\.pg\\_constraint r,\n" +
                                "                pg\\_namespace n,\n" +
                                "                pg\\_class c\n" +
                                "\n" +
                                "          WHERE r\\.conrelid = )(%1$s)( AND\n" +
                                "                r\\.contype = 'f' AND\n" +
                                "                c\\.oid = confrelid AND\n" +
                                "                n\\.oid = c\\.relnamespace\n" +
                                "          ORDER BY 1\n" +
                                "        )", DIGITS_REGEX)),
                "select '' as conname, '' as condef, '' as  conschema where 1=2");
        // Non-primary index listing with a pg_constraint join: answered with twelve named
        // empty-text columns and no rows.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(\n" +
                                "              SELECT\n" +
                                "                  i\\.relname as relname,\n" +
                                "                  ix\\.indisunique, ix\\.indexprs,\n" +
                                "                  a\\.attname, a\\.attnum, c\\.conrelid, ix\\.indkey::varchar,\n" +
                                "                  ix\\.indoption::varchar, i\\.reloptions, am\\.amname,\n" +
                                "                  pg\\_get\\_expr\\(ix\\.indpred, ix\\.indrelid\\),\n" +
                                "                  NULL as indnkeyatts\n" +
                                "              FROM\n" +
                                "                  pg\\_class t\n" +
                                "                        join pg\\_index ix on t\\.oid = ix\\.indrelid\n" +
                                "                        join pg\\_class i on i\\.oid = ix\\.indexrelid\n" +
                                "                        left outer join\n" +
                                "                            pg\\_attribute a\n" +
                                "                            on t\\.oid = a\\.attrelid and a\\.attnum = ANY\\(ix\\.indkey\\)\n" +
                                "                        left outer join\n" +
                                "                            pg\\_constraint c\n" +
                                "                            on \\(ix\\.indrelid = c\\.conrelid and\n" +
                                "                                ix\\.indexrelid = c\\.conindid and\n" +
                                "                                c\\.contype in \\('p', 'u', 'x'\\)\\)\n" +
                                "                        left outer join\n" +
                                "                            pg\\_am am\n" +
                                "                            on i\\.relam = am\\.oid\n" +
                                "              WHERE\n" +
                                "                  t\\.relkind IN \\('r', 'v', 'f', 'm', 'p'\\)\n" +
                                "                  and t\\.oid = )(%1$s)(\n" +
                                "                  and ix\\.indisprimary = 'f'\n" +
                                "              ORDER BY\n" +
                                "                  t\\.relname,\n" +
                                "                  i\\.relname\n" +
                                "            )", DIGITS_REGEX)),
                "select '' as relname, '' as indisunique, '' as  indexprs, '' as attname, '' as attnum, '' as conrelid, '' as  indkey, '' as indoption, '' as reloptions, '' as amname, '' as pg_get_expr, '' as indnkeyatts  where 1=2"
        );
        // Key and unique constraint columns from INFORMATION_SCHEMA: five groups, with the schema
        // in group 2 and the table in group 4. Each [\r\n]* between clauses accepts LF, CRLF or no
        // break there. The result is four named columns and no rows.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(select i\\.CONSTRAINT\\_SCHEMA \\|\\| '\\_' \\|\\| i\\.CONSTRAINT\\_NAME as INDEX\\_NAME, ii\\.COLUMN\\_NAME, ii\\.ORDINAL\\_POSITION, case when i\\.CONSTRAINT\\_TYPE = 'PRIMARY KEY' then 'Y' else 'N' end as PRIMARY\\_KEY[\r\n]*from INFORMATION\\_SCHEMA\\.table\\_constraints i inner join INFORMATION\\_SCHEMA\\.key\\_column\\_usage ii on i\\.CONSTRAINT\\_SCHEMA = ii\\.CONSTRAINT\\_SCHEMA and i\\.CONSTRAINT\\_NAME = ii\\.CONSTRAINT\\_NAME and i\\.TABLE\\_SCHEMA = ii\\.TABLE\\_SCHEMA and i\\.TABLE\\_NAME = ii\\.TABLE\\_NAME[\r\n]*where i\\.TABLE\\_SCHEMA = ')(%1$s)(' and i\\.TABLE\\_NAME = ')(%2$s)('[\r\n]*and i\\.CONSTRAINT\\_TYPE in \\('PRIMARY KEY', 'UNIQUE'\\)[\r\n]*order by i\\.CONSTRAINT\\_SCHEMA \\|\\| '\\_' \\|\\| i\\.CONSTRAINT\\_NAME, ii\\.TABLE\\_SCHEMA, ii\\.TABLE\\_NAME, ii\\.ORDINAL\\_POSITION)",
                        IDENTIFIER_REGEX, IDENTIFIER_REGEX_2
                )),
                "SELECT '' as INDEX_NAME, '' as COLUMN_NAME, 1 as ORDINAL_POSITION, 1 as PRIMARY_KEY WHERE 1 = 2"
        );
        // Unique constraint columns of a relation: answered empty, with four named columns.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(\n" +
                        "            SELECT\n" +
                        "                cons\\.conname as name,\n" +
                        "                cons\\.conkey as key,\n" +
                        "                a\\.attnum as col\\_num,\n" +
                        "                a\\.attname as col\\_name\n" +
                        "            FROM\n" +
                        "                pg\\_catalog\\.pg\\_constraint cons\n" +
                        "                join pg\\_attribute a\n" +
                        "                  on cons\\.conrelid = a\\.attrelid AND\n" +
                        "                    a\\.attnum = ANY\\(cons\\.conkey\\)\n" +
                        "            WHERE\n" +
                        "                cons\\.conrelid = )(%1$s)( AND\n" +
                        "                cons\\.contype = 'u'\n" +
                        "        )", DIGITS_REGEX)),
                "select '' as name, '' as key, '' as  col_num, '' as col_name where 1=2");
        // Check constraints of a relation: answered empty, with name and src columns.
        regexMapBuilder.put(Pattern.compile(String.format(
                "(\n" +
                        "            SELECT\n" +
                        "                cons\\.conname as name,\n" +
                        "                pg\\_get\\_constraintdef\\(cons\\.oid\\) as src\n" +
                        "            FROM\n" +
                        "                pg\\_catalog\\.pg\\_constraint cons\n" +
                        "            WHERE\n" +
                        "                cons\\.conrelid = )(%1$s)( AND\n" +
                        "                cons\\.contype = 'c'\n" +
                        "        )", DIGITS_REGEX)),
                "select '' as name, '' as src where 1=2");
        // Row estimate for a schema-qualified table: the pattern has no capturing groups, so the
        // replacement is returned as stored and answers every such query with EstimatedCount -1.
        regexMapBuilder.put(Pattern.compile(String.format(
                "SELECT reltuples::bigint AS EstimatedCount\n" +
                        "FROM pg_class\n" +
                        "WHERE  oid = '%1$s.%2$s'::regclass",
                IDENTIFIER_REGEX, IDENTIFIER_REGEX_2)),
                "SELECT -1 AS EstimatedCount"
        );
        // Primary key columns by schema and table: five groups, with the schema (group 2) filling
        // %1$s and the table (group 4) filling %2$s. The answer comes from pg_constraint_details
        // rows with contype 'p', ordered by attnum.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(SELECT        result\\.TABLE\\_CAT,        result\\.TABLE\\_SCHEM,        result\\.TABLE\\_NAME,        result\\.COLUMN\\_NAME,        result\\.KEY\\_SEQ,        result\\.PK\\_NAME FROM      \\(SELECT NULL AS TABLE\\_CAT, n\\.nspname AS TABLE\\_SCHEM,   ct\\.relname AS TABLE\\_NAME, a\\.attname AS COLUMN\\_NAME,   \\(information\\_schema\\.\\_pg\\_expandarray\\(i\\.indkey\\)\\)\\.n AS KEY\\_SEQ, ci\\.relname AS PK\\_NAME,   information\\_schema\\.\\_pg\\_expandarray\\(i\\.indkey\\) AS KEYS, a\\.attnum AS A\\_ATTNUM FROM pg\\_catalog\\.pg\\_class ct   JOIN pg\\_catalog\\.pg\\_attribute a ON \\(ct\\.oid = a\\.attrelid\\)   JOIN pg\\_catalog\\.pg\\_namespace n ON \\(ct\\.relnamespace = n\\.oid\\)   JOIN pg\\_catalog\\.pg\\_index i ON \\( a\\.attrelid = i\\.indrelid\\)   JOIN pg\\_catalog\\.pg\\_class ci ON \\(ci\\.oid = i\\.indexrelid\\) WHERE true  AND n\\.nspname = E')(%1$s)(' AND ct\\.relname = E')(%2$s)(' AND i\\.indisprimary  \\) result where  result\\.A\\_ATTNUM = \\(result\\.KEYS\\)\\.x  ORDER BY result\\.table\\_name, result\\.pk\\_name, result\\.key\\_seq)"
                        , IDENTIFIER_REGEX, IDENTIFIER_REGEX_2)),
                "SELECT NULL AS TABLE_CAT, condet.relnamespace as TABLE_SCHEM, condet.relname as TABLE_NAME, condet.attname as COLUMN_NAME, condet.attnum as KEY_SEQ, condet.constraintname as PK_NAME FROM pg_catalog.pg_constraint_details condet where condet.contype = 'p' AND condet.relnamespace = '%1$s' AND condet.relname = '%2$s' order by condet.attnum");
        // The same primary key query filtered by table name only: three groups, and the table name
        // in group 2 fills %1$s.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(SELECT        result\\.TABLE\\_CAT,        result\\.TABLE\\_SCHEM,        result\\.TABLE\\_NAME,        result\\.COLUMN\\_NAME,        result\\.KEY\\_SEQ,        result\\.PK\\_NAME FROM      \\(SELECT NULL AS TABLE\\_CAT, n\\.nspname AS TABLE\\_SCHEM,   ct\\.relname AS TABLE\\_NAME, a\\.attname AS COLUMN\\_NAME,   \\(information\\_schema\\.\\_pg\\_expandarray\\(i\\.indkey\\)\\)\\.n AS KEY\\_SEQ, ci\\.relname AS PK\\_NAME,   information\\_schema\\.\\_pg\\_expandarray\\(i\\.indkey\\) AS KEYS, a\\.attnum AS A\\_ATTNUM FROM pg\\_catalog\\.pg\\_class ct   JOIN pg\\_catalog\\.pg\\_attribute a ON \\(ct\\.oid = a\\.attrelid\\)   JOIN pg\\_catalog\\.pg\\_namespace n ON \\(ct\\.relnamespace = n\\.oid\\)   JOIN pg\\_catalog\\.pg\\_index i ON \\( a\\.attrelid = i\\.indrelid\\)   JOIN pg\\_catalog\\.pg\\_class ci ON \\(ci\\.oid = i\\.indexrelid\\) WHERE true  AND ct\\.relname = E')(%1$s)(' AND i\\.indisprimary  \\) result where  result\\.A_ATTNUM = \\(result\\.KEYS\\)\\.x  ORDER BY result\\.table\\_name, result\\.pk\\_name, result\\.key\\_seq)",
                        IDENTIFIER_REGEX)),
                "SELECT NULL AS TABLE_CAT, condet.relnamespace as TABLE_SCHEM, condet.relname as TABLE_NAME, condet.attname as COLUMN_NAME, condet.attnum as KEY_SEQ, condet.constraintname as PK_NAME FROM pg_catalog.pg_constraint_details condet where condet.contype = 'p' AND condet.relname = '%1$s' order by condet.attnum");
        // Foreign keys of a table, in the form built with generate_series: five groups, with the
        // schema in group 2 and the table in group 4. The replacement reads pg_constraint_details
        // and uses fixed numbers for key sequence, update and delete rules and deferrability. Its
        // filter compares the captured names with pkn and pkc, the side joined through
        // condet.relid.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(SELECT NULL\\:\\:text AS PKTABLE\\_CAT, pkn\\.nspname AS PKTABLE\\_SCHEM, pkc\\.relname AS PKTABLE\\_NAME, pka\\.attname AS PKCOLUMN\\_NAME, NULL\\:\\:text AS FKTABLE\\_CAT, fkn\\.nspname AS FKTABLE\\_SCHEM, fkc\\.relname AS FKTABLE\\_NAME, fka\\.attname AS FKCOLUMN\\_NAME, pos\\.n AS KEY\\_SEQ, CASE con\\.confupdtype  WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'p' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS UPDATE\\_RULE, CASE con\\.confdeltype  WHEN 'c' THEN 0 WHEN 'n' THEN 2 WHEN 'd' THEN 4 WHEN 'r' THEN 1 WHEN 'p' THEN 1 WHEN 'a' THEN 3 ELSE NULL END AS DELETE\\_RULE, con\\.conname AS FK\\_NAME, pkic\\.relname AS PK\\_NAME, CASE  WHEN con\\.condeferrable AND con\\.condeferred THEN 5 WHEN con\\.condeferrable THEN 6 ELSE 7 END AS DEFERRABILITY  FROM  pg\\_catalog\\.pg\\_namespace pkn, pg\\_catalog\\.pg\\_class pkc, pg\\_catalog\\.pg\\_attribute pka,  pg\\_catalog\\.pg\\_namespace fkn, pg\\_catalog\\.pg\\_class fkc, pg\\_catalog\\.pg\\_attribute fka,  pg\\_catalog\\.pg\\_constraint con,  pg\\_catalog\\.generate\\_series\\(1, 100000\\) pos\\(n\\),  pg\\_catalog\\.pg\\_class pkic, pg\\_catalog\\.pg\\_depend dep  WHERE pkn\\.oid = pkc\\.relnamespace AND pkc\\.oid = pka\\.attrelid AND pka\\.attnum = con\\.confkey\\[pos\\.n\\] AND con\\.confrelid = pkc\\.oid  AND fkn\\.oid = fkc\\.relnamespace AND fkc\\.oid = fka\\.attrelid AND fka\\.attnum = con\\.conkey\\[pos\\.n\\] AND con\\.conrelid = fkc\\.oid  AND con\\.contype = 'f' AND pkic\\.relkind = 'i'  AND con\\.oid = dep\\.objid AND pkic\\.oid = dep\\.refobjid AND dep\\.classid = 'pg\\_constraint'\\:\\:regclass\\:\\:oid AND dep\\.refclassid = 'pg\\_class'\\:\\:regclass\\:\\:oid  AND fkn\\.nspname = E')(%1$s)(' AND fkc\\.relname = E')(%2$s)(' ORDER BY pkn\\.nspname,pkc.relname, con.conname,pos.n)",
                        IDENTIFIER_REGEX, IDENTIFIER_REGEX_2)),
                "SELECT NULL AS PKTABLE_CAT, fkn.nspname AS PKTABLE_SCHEM, fkc.relname AS PKTABLE_NAME, condet.fattname AS PKCOLUMN_NAME, NULL AS FKTABLE_CAT, pkn.nspname AS FKTABLE_SCHEM, pkc.relname AS FKTABLE_NAME, condet.attname AS FKCOLUMN_NAME, 1 AS KEY_SEQ, 3 AS UPDATE_RULE, 3 AS DELETE_RULE, con.conname AS FK_NAME, pkey.conname AS PK_NAME, 7 AS DEFERRABILITY FROM pg_catalog.pg_constraint_details condet, pg_catalog.pg_constraint con, pg_catalog.pg_class pkc, pg_catalog.pg_namespace pkn, pg_catalog.pg_class fkc, pg_catalog.pg_namespace fkn left join pg_catalog.pg_constraint pkey on pkey.conrelid = condet.frelid AND pkey.contype = 'p' WHERE condet.constraintid = con.oid AND condet.relid = pkc.oid AND condet.frelid = fkc.oid AND pkc.relnamespace = pkn.oid AND fkc.relnamespace = fkn.oid AND con.contype = 'f' AND pkn.nspname = E'%1$s' AND pkc.relname = E'%2$s' ORDER BY pkn.nspname, pkc.relname, con.conname");
        // Column listing by LIKE patterns on relname and nspname: five groups, with the relation
        // pattern in group 2 filling %1$s and the schema pattern in group 4 filling %2$s. A
        // captured pattern can contain _ but not %, because % is outside the identifier class. The
        // replacement drops the nested parentheses and the relhasoids column.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(select n\\.nspname, c\\.relname, a\\.attname, a\\.atttypid, t\\.typname, a\\.attnum, a\\.attlen, a\\.atttypmod, a\\.attnotnull, c\\.relhasrules, c\\.relkind, c\\.oid, pg\\_get\\_expr\\(d\\.adbin, d\\.adrelid\\), case t\\.typtype when 'd' then t\\.typbasetype else 0 end, t\\.typtypmod, c\\.relhasoids, '', c\\.relhassubclass from \\(\\(\\(pg\\_catalog\\.pg\\_class c inner join pg\\_catalog\\.pg\\_namespace n on n\\.oid = c\\.relnamespace and c\\.relname like ')(%1$s)(' and n\\.nspname like ')(%2$s)('\\) inner join pg\\_catalog\\.pg\\_attribute a on \\(not a\\.attisdropped\\) and a\\.attnum > 0 and a\\.attrelid = c\\.oid\\) inner join pg\\_catalog\\.pg\\_type t on t\\.oid = a\\.atttypid\\) left outer join pg\\_attrdef d on a\\.atthasdef and d\\.adrelid = a\\.attrelid and d\\.adnum = a\\.attnum order by n\\.nspname, c\\.relname, attnum)",
                        IDENTIFIER_REGEX_2, IDENTIFIER_REGEX_3)),
                "select n.nspname, c.relname, a.attname, a.atttypid, t.typname, a.attnum, a.attlen, a.atttypmod, a.attnotnull, c.relhasrules, c.relkind, c.oid, pg_get_expr(d.adbin, d.adrelid), case t.typtype when 'd' then t.typbasetype else 0 end, t.typtypmod, '', c.relhassubclass from pg_catalog.pg_class c inner join pg_catalog.pg_namespace n on n.oid = c.relnamespace and c.relname like '%1$s' and n.nspname like '%2$s' inner join pg_catalog.pg_attribute a on (not a.attisdropped) and a.attnum > 0 and a.attrelid = c.oid inner join pg_catalog.pg_type t on t.oid = a.atttypid left outer join pg_attrdef d on a.atthasdef and d.adrelid = a.attrelid and d.adnum = a.attnum order by n.nspname, c.relname, attnum"
        );
        // Primary key of a table by name: no capturing groups, so the stored replacement, four
        // empty columns with no rows, is returned as is.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "select ta\\.attname, ia\\.attnum, ic\\.relname, n\\.nspname, tc\\.relname from pg\\_catalog\\.pg\\_attribute ta, pg\\_catalog\\.pg\\_attribute ia, pg\\_catalog\\.pg\\_class tc, pg\\_catalog\\.pg\\_index i, pg\\_catalog\\.pg\\_namespace n, pg\\_catalog\\.pg\\_class ic where tc\\.relname = '%1$s' AND n\\.nspname = '%2$s' AND tc\\.oid = i\\.indrelid AND n\\.oid = tc\\.relnamespace AND i\\.indisprimary = 't' AND ia\\.attrelid = i\\.indexrelid AND ta\\.attrelid = i\\.indrelid AND ta\\.attnum = i\\.indkey\\[ia\\.attnum-1\\] AND \\(NOT ta\\.attisdropped\\) AND \\(NOT ia\\.attisdropped\\) AND ic\\.oid = i\\.indexrelid order by ia\\.attnum",
                        IDENTIFIER_REGEX, IDENTIFIER_REGEX_2)),
                "select '' as attname, '' as attnum, '' as relname, '' as nspname  from pg_catalog.pg_attribute where 1 = 2");
        // Index columns by index name: also no capturing groups. The replacement adds a fifth NULL
        // column under a quoted alias and returns no rows.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "select ta\\.attname, ia\\.attnum, ic\\.relname, n\\.nspname, NULL from pg\\_catalog\\.pg\\_attribute ta, pg\\_catalog\\.pg\\_attribute ia, pg\\_catalog\\.pg\\_class ic, pg\\_catalog\\.pg\\_index i, pg\\_catalog\\.pg\\_namespace n where ic\\.relname = '%1$s' AND n\\.nspname = '%2$s' AND ic\\.oid = i\\.indexrelid AND n\\.oid = ic\\.relnamespace AND ia\\.attrelid = i\\.indexrelid AND ta\\.attrelid = i\\.indrelid AND ta\\.attnum = i\\.indkey\\[ia\\.attnum-1\\] AND \\(NOT ta\\.attisdropped\\) AND \\(NOT ia\\.attisdropped\\) order by ia\\.attnum",
                        IDENTIFIER_REGEX, IDENTIFIER_REGEX_2)),
                "select '' as attname, '' as attnum, '' as relname, '' as nspname, NULL as 'temp' from pg_catalog.pg_attribute where 1 = 2");
        // Column listing with key information for a catalog, schema and table: seven groups, and
        // groups 2, 4 and 6 fill %1$s, %2$s and %3$s. The identifier slots inside the subqueries
        // are plain character classes, not back-references, so they need not equal the captured
        // values. The answer joins information_schema.columns with pg_constraint_details.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "([\r\n]" +
                              "*SELECT columns\\.COLUMN\\_NAME as column\\_name,[\r\n]" +
                              "*       \\(CASE WHEN EXISTS \\( -- Is primary key[\r\n]" +
                              "*          SELECT 1[\r\n]" +
                              "*          FROM \"%1$s\"\\.INFORMATION\\_SCHEMA\\.TABLE\\_CONSTRAINTS AS table\\_constraints,[\r\n]" +
                              "*               \"%1$s\"\\.INFORMATION\\_SCHEMA\\.CONSTRAINT\\_COLUMN\\_USAGE AS constraint\\_column\\_usage[\r\n]" +
                              "*          WHERE table\\_constraints\\.CONSTRAINT\\_TYPE = 'PRIMARY KEY' AND[\r\n]" +
                              "*                constraint\\_column\\_usage\\.CONSTRAINT\\_NAME = table\\_constraints\\.CONSTRAINT\\_NAME AND[\r\n]" +
                              "*                constraint\\_column\\_usage\\.COLUMN\\_NAME = columns\\.COLUMN\\_NAME AND[\r\n]" +
                              "*                constraint\\_column\\_usage\\.TABLE\\_NAME = '%3$s' AND[\r\n]" +
                              "*                constraint\\_column\\_usage\\.TABLE\\_SCHEMA = '%2$s' AND[\r\n]" +
                              "*                constraint\\_column\\_usage\\.TABLE\\_CATALOG = '%1$s'[\r\n]" +
                              "*       \\) THEN 1 ELSE 0 END\\) as is\\_primary\\_key,[\r\n]" +
                              "*       DATA\\_TYPE as data\\_type,[\r\n]" +
                              "*       foreign\\_key\\.reference\\_db as reference\\_db,[\r\n]" +
                              "*       foreign\\_key\\.reference\\_schema as reference\\_schema,[\r\n]" +
                              "*       foreign\\_key\\.reference\\_table as reference\\_tab,[\r\n]" +
                              "*       foreign\\_key\\.reference\\_column as reference\\_col[\r\n]" +
                              "*FROM \"%1$s\"\\.INFORMATION\\_SCHEMA\\.COLUMNS columns[\r\n]" +
                              "*     LEFT JOIN \\( -- Get foreign key \\(at most one per column\\)[\r\n]" +
                              "*        SELECT[\r\n]" +
                              "*          key\\_column\\_usage\\.column\\_name as column\\_name,[\r\n]" +
                              "*          key\\_column\\_usage\\.constraint\\_catalog as reference\\_db,[\r\n]" +
                              "*          constraint\\_column\\_usage\\.table\\_schema as reference\\_schema,[\r\n]" +
                              "*          constraint\\_column\\_usage\\.table\\_name as reference\\_table,[\r\n]" +
                              "*          constraint\\_column\\_usage\\.column\\_name as reference\\_column[\r\n]" +
                              "*        FROM[\r\n]" +
                              "*          \"%1$s\"\\.information\\_schema\\.table\\_constraints AS table\\_constraint[\r\n]" +
                              "*          JOIN \"%1$s\"\\.information\\_schema\\.key\\_column\\_usage AS key\\_column\\_usage[\r\n]" +
                              "*            ON table\\_constraint\\.constraint\\_name = key\\_column\\_usage\\.constraint\\_name[\r\n]" +
                              "*          JOIN \"%1$s\"\\.information\\_schema\\.constraint\\_column\\_usage AS constraint\\_column\\_usage[\r\n]" +
                              "*            ON constraint\\_column\\_usage\\.constraint\\_name = table\\_constraint\\.constraint\\_name[\r\n]" +
                              "*        WHERE[\r\n]" +
                              "*          table\\_constraint\\.constraint\\_type = 'FOREIGN KEY' AND[\r\n]" +
                              "*          table\\_constraint\\.table\\_schema = '%3$s' AND[\r\n]" +
                              "*          table\\_constraint\\.table\\_name = '%2$s' AND[\r\n]" +
                              "*          key\\_column\\_usage\\.constraint\\_catalog = '%1$s'[\r\n]" +
                              "*     \\) foreign\\_key ON foreign\\_key\\.column\\_name = columns\\.COLUMN\\_NAME[\r\n]" +
                              "*WHERE columns\\.TABLE\\_CATALOG = ')(%1$s)(' AND[\r\n]" +
                              "*      columns\\.TABLE\\_SCHEMA = ')(%2$s)(' AND[\r\n]" +
                              "*      columns\\.TABLE\\_NAME = ')(%3$s)('[\r\n]" +
                              "*ORDER BY columns\\.ORDINAL\\_POSITION[\r\n]" +
                              "*)", IDENTIFIER_REGEX, IDENTIFIER_REGEX_2, IDENTIFIER_REGEX_3)),
                "SELECT  c.column_name as column_name,      " +
                        "case when contype = 'p' then 1 else 0 end as is_primary_key,    " +
                        "c.data_type,    '%1$s' as reference_db,     frelnamespace as reference_schema,     frelname as reference_tab,     fattname as reference_col    " +
                        "FROM        information_schema.columns c       " +
                        "left join pg_catalog.pg_constraint_details cd on         cd.attname = c.column_name and        cd.relname = c.table_name and        cd.relnamespace = c.table_schema    " +
                        "where        c.table_name = '%3$s'  and       c.table_schema = '%2$s'");

        // Foreign keys by table and schema, in the tab-indented form. Every parenthesis is
        // escaped, so there are no capturing groups, and the replacement with fourteen empty
        // columns and no rows is returned as stored. The unescaped con.*relid matches any text
        // between con and relid, so both the conrelid and the confrelid spellings fit.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "select\t'%1$s'\\:\\:name as \"PKTABLE\\_CAT\",\n" +
                                "\tn2\\.nspname as \"PKTABLE\\_SCHEM\",\n" +
                                "\tc2\\.relname as \"PKTABLE\\_NAME\",\n" +
                                "\ta2\\.attname as \"PKCOLUMN\\_NAME\",\n" +
                                "\t'%1$s'\\:\\:name as \"FKTABLE\\_CAT\",\n" +
                                "\tn1\\.nspname as \"FKTABLE\\_SCHEM\",\n" +
                                "\tc1\\.relname as \"FKTABLE\\_NAME\",\n" +
                                "\ta1\\.attname as \"FKCOLUMN\\_NAME\",\n" +
                                "\ti\\:\\:int2 as \"KEY\\_SEQ\",\n" +
                                "\tcase ref\\.confupdtype\n" +
                                "\t\twhen 'c' then 0\\:\\:int2\n" +
                                "\t\twhen 'n' then 2\\:\\:int2\n" +
                                "\t\twhen 'd' then 4\\:\\:int2\n" +
                                "\t\twhen 'r' then 1\\:\\:int2\n" +
                                "\t\telse 3\\:\\:int2\n" +
                                "\tend as \"UPDATE\\_RULE\",\n" +
                                "\tcase ref\\.confdeltype\n" +
                                "\t\twhen 'c' then 0\\:\\:int2\n" +
                                "\t\twhen 'n' then 2\\:\\:int2\n" +
                                "\t\twhen 'd' then 4\\:\\:int2\n" +
                                "\t\twhen 'r' then 1\\:\\:int2\n" +
                                "\t\telse 3\\:\\:int2\n" +
                                "\tend as \"DELETE\\_RULE\",\n" +
                                "\tref\\.conname as \"FK\\_NAME\",\n" +
                                "\tcn\\.conname as \"PK\\_NAME\",\n" +
                                "\tcase\n" +
                                "\t\twhen ref\\.condeferrable then\n" +
                                "\t\t\tcase\n" +
                                "\t\t\twhen ref\\.condeferred then 5\\:\\:int2\n" +
                                "\t\t\telse 6\\:\\:int2\n" +
                                "\t\t\tend\n" +
                                "\t\telse 7\\:\\:int2\n" +
                                "\tend as \"DEFERRABILITY\"\n" +
                                " from\n" +
                                " \\(\\(\\(\\(\\(\\(\\( \\(select cn\\.oid, conrelid, conkey, confrelid, confkey,\n" +
                                "\t generate\\_series\\(array\\_lower\\(conkey, 1\\), array\\_upper\\(conkey, 1\\)\\) as i,\n" +
                                "\t confupdtype, confdeltype, conname,\n" +
                                "\t condeferrable, condeferred\n" +
                                "  from pg\\_catalog\\.pg\\_constraint cn,\n" +
                                "\tpg\\_catalog\\.pg\\_class c,\n" +
                                "\tpg\\_catalog\\.pg\\_namespace n\n" +
                                "  where contype = 'f' \n" +
                                "   and  con.*relid = c\\.oid\n" +
                                "   and  relname = '%2$s'\n" +
                                "   and  n\\.oid = c\\.relnamespace\n" +
                                "   and  n\\.nspname = '%3$s'\n" +
                                " \\) ref\n" +
                                " inner join pg\\_catalog\\.pg\\_class c1\n" +
                                "  on c1\\.oid = ref\\.conrelid\\)\n" +
                                " inner join pg\\_catalog\\.pg\\_namespace n1\n" +
                                "  on  n1\\.oid = c1\\.relnamespace\\)\n" +
                                " inner join pg\\_catalog\\.pg\\_attribute a1\n" +
                                "  on  a1\\.attrelid = c1\\.oid\n" +
                                "  and  a1\\.attnum = conkey\\[i\\]\\)\n" +
                                " inner join pg\\_catalog\\.pg\\_class c2\n" +
                                "  on  c2.oid = ref.confrelid\\)\n" +
                                " inner join pg\\_catalog\\.pg\\_namespace n2\n" +
                                "  on  n2\\.oid = c2\\.relnamespace\\)\n" +
                                " inner join pg\\_catalog\\.pg\\_attribute a2\n" +
                                "  on  a2\\.attrelid = c2\\.oid\n" +
                                "  and  a2\\.attnum = confkey\\[i\\]\\)\n" +
                                " left outer join pg\\_catalog\\.pg\\_constraint cn\n" +
                                "  on cn\\.conrelid = ref\\.confrelid\n" +
                                "  and cn\\.contype = 'p'\\)\n" +
                                "  order by ref\\.oid, ref\\.i",
                        IDENTIFIER_REGEX, IDENTIFIER_REGEX_2, IDENTIFIER_REGEX_3)),
                "select '' as \"PKTABLE_CAT\", '' as \"PKTABLE_SCHEM\", '' as \"PKTABLE_NAME\", " +
                        "'' as \"PKCOLUMN_NAME\", '' as \"FKTABLE_CAT\", '' as \"FKTABLE_SCHEM\", '' as \"FKTABLE_NAME\", " +
                        "'' as \"FKCOLUMN_NAME\", '' as \"KEY_SEQ\", '' as \"UPDATE_RULE\", '' as \"DELETE_RULE\", " +
                        "'' as \"FK_NAME\", '' as \"PK_NAME\", '' as \"DEFERRABILITY\" from pg_catalog.pg_constraint where 1 = 2");
        // Table size query: five groups, with the schema in group 2 and the table in group 4, and
        // each \s+ absorbs varying spaces and line breaks. The replacement has no placeholders and
        // returns a single null total_bytes.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(\\s+SELECT PG_TOTAL_RELATION_SIZE\\(C\\.OID\\) AS TOTAL_BYTES\\s+" +
                                "FROM PG_CLASS C JOIN PG_NAMESPACE N \\s+    " +
                                "ON \\(N\\.OID = C\\.RELNAMESPACE\\)\\s+WHERE N\\.NSPNAME = ')(%2$s)(' AND C\\.RELNAME = ')(%1$s)(')",
                        IDENTIFIER_REGEX_2, IDENTIFIER_REGEX)),
                "select null as total_bytes");

        // Table listing with schema placeholders: PARAM_LIST_REGEX adds no capturing group, so the
        // replacement is returned as stored. The pattern holds a literal $1, $2 and $3, so it only
        // matches text that substituteParams has not yet filled. The replacement lists every row
        // of pg_class as TABLE with a fixed estimated_row_count.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "SELECT \"n\"\\.\"nspname\" AS \"schema\", \"c\"\\.\"relname\" " +
                                "AS \"name\", CASE \"c\"\\.\"relkind\" WHEN 'r' THEN 'TABLE' " +
                                "WHEN 'p' THEN 'PARTITIONED TABLE' WHEN 'v' THEN 'VIEW' " +
                                "WHEN 'f' THEN 'FOREIGN TABLE' WHEN 'm' THEN 'MATERIALIZED VIEW' ELSE NULL " +
                                "END AS \"type\", \"d\"\\.\"description\" AS \"description\", " +
                                "\"stat\"\\.\"n\\_live\\_tup\" AS \"estimated\\_row\\_count\" " +
                                "FROM \"pg\\_catalog\"\\.\"pg\\_class\" AS \"c\" " +
                                "INNER JOIN \"pg\\_catalog\"\\.\"pg\\_namespace\" AS \"n\" ON \"c\"\\.\"relnamespace\" = \"n\"\\.\"oid\" " +
                                "LEFT JOIN \"pg\\_catalog\"\\.\"pg\\_description\" AS \"d\" ON \\(\"c\"\\.\"oid\" = \"d\"\\.\"objoid\"\\) " +
                                "AND \\(\"d\"\\.\"objsubid\" = \\$1\\) AND \\(\"d\"\\.\"classoid\" = 'pg\\_class'\\:\\:regclass\\) " +
                                "LEFT JOIN \"pg\\_stat\\_user\\_tables\" AS \"stat\" ON \\(\"n\"\\.\"nspname\" = \"stat\"\\.\"schemaname\"\\) " +
                                "AND \\(\"c\"\\.\"relname\" = \"stat\"\\.\"relname\"\\) WHERE \\(\"c\"\\.\"relnamespace\" = \"n\"\\.\"oid\"\\) " +
                                "AND \\(\"n\"\\.\"nspname\" \\!~ \\$2\\) AND \\(\"n\"\\.\"nspname\" \\<\\> \\$3\\) AND c\\.relkind in " +
                                "\\('r', 'p', 'v', 'f', 'm'\\) AND \\(\"n\"\\.\"nspname\" IN \\(%1$s\\)\\) ORDER BY \"type\" ASC, \"schema\" ASC, \"name\" ASC",
                        PARAM_LIST_REGEX)),
                    "SELECT \n" +
                        "\t\"n\".\"nspname\" AS \"schema\", \n" +
                        "\t\"c\".\"relname\" AS \"name\", \n" +
                        "\t'TABLE'  AS \"type\", \n" +
                        "\tnull as description,\n" +
                        "\t10000 AS \"estimated_row_count\" \n" +
                        "FROM \n" +
                        "\t\"pg_catalog\".\"pg_class\" AS \"c\" \n" +
                        "\tINNER JOIN \"pg_catalog\".\"pg_namespace\" AS \"n\" ON \"c\".\"relnamespace\" = \"n\".\"oid\" \n" +
                        "ORDER BY \n" +
                        "\t\"type\" ASC, \n" +
                        "\t\"schema\" ASC, \n" +
                        "\t\"name\" ASC");

        // Primary key column names by oid: three groups, with the oid in group 2 filling %1$s, and
        // the answer comes from pg_constraint_details rows with contype 'p'.
        regexMapBuilder.put(Pattern.compile(String.format(
                "(^\n" +
                "                SELECT a\\.attname\n" +
                "                FROM\n" +
                "                    pg\\_class t\n" +
                "                    join pg\\_index ix on t\\.oid = ix\\.indrelid\n" +
                "                    join pg\\_attribute a\n" +
                "                        on t\\.oid=a\\.attrelid AND a\\.attnum = ANY\\(ix\\.indkey\\)\n" +
                "                 WHERE\n" +
                "                  t\\.oid = )(%1$s)( and ix\\.indisprimary = 't'\n" +
                "                ORDER BY a\\.attnum\n" +
                "            )", DIGITS_REGEX)),
                "select cd.attname from pg_constraint_details cd where cd.contype='p' and cd.relid=%1$s");

        // Non-primary index listing by oid, without the pg_constraint join: three groups, and the
        // oid fills %1$s. The replacement reads columns from pg_constraint_details rows whose
        // contype is not 'p', and reports amname as the constant heap.
        regexMapBuilder.put(Pattern.compile(String.format(
                "(^\n" +
                "              SELECT\n" +
                "                  i\\.relname as relname,\n" +
                "                  ix\\.indisunique, ix\\.indexprs, ix\\.indpred,\n" +
                "                  a\\.attname, a\\.attnum, NULL, ix\\.indkey::varchar,\n" +
                "                  ix\\.indoption::varchar, i\\.reloptions, am\\.amname,\n" +
                "                  NULL as indnkeyatts\n" +
                "              FROM\n" +
                "                  pg\\_class t\n" +
                "                        join pg\\_index ix on t\\.oid = ix\\.indrelid\n" +
                "                        join pg\\_class i on i\\.oid = ix\\.indexrelid\n" +
                "                        left outer join\n" +
                "                            pg\\_attribute a\n" +
                "                            on t\\.oid = a\\.attrelid and a\\.attnum = ANY\\(ix\\.indkey\\)\n" +
                "                        left outer join\n" +
                "                            pg\\_am am\n" +
                "                            on i\\.relam = am\\.oid\n" +
                "              WHERE\n" +
                "                  t\\.relkind IN \\('r', 'v', 'f', 'm'\\)\n" +
                "                  and t\\.oid = )(%1$s)(\n" +
                "                  and ix\\.indisprimary = 'f'\n" +
                "              ORDER BY\n" +
                "                  t\\.relname,\n" +
                "                  i\\.relname\n" +
                "            )", DIGITS_REGEX)),
                "select i.relname as relname, ix.indisunique, ix.indexprs, ix.indpred , cd.attname, cd.attnum, null,\n" +
                        " ix.indkey::varchar, ix.indoption::varchar, i.reloptions, 'heap' as amname, null as indnkeyatts \n" +
                        "from pg_class t\n" +
                        "join pg_index ix on ix.indrelid = t.oid \n" +
                        "join pg_class i on i.oid = ix.indexrelid\n" +
                        "left join pg_constraint_details cd on cd.relid = t.oid \n" +
                        "where t.relkind in ('r', 'v', 'f', 'm' ) and cd.contype <> 'p' and cd.relid = %1$s \n" +
                        "order by t.relname, i.relname"
        );
        // psql's \d: the relation's details, by oid. Three groups, the oid in group 2 fills %1$s.
        // relhasoids is false, the table type is named by pg_type instead of a regtype cast, and
        // every column has a name of its own.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(^SELECT c\\.relchecks, c\\.relkind, c\\.relhasindex, c\\.relhasrules, c\\.relhastriggers, false, false, c\\.relhasoids, false as relispartition, '', c\\.reltablespace, CASE WHEN c\\.reloftype = 0 THEN '' ELSE c\\.reloftype::pg_catalog\\.regtype::pg_catalog\\.text END, c\\.relpersistence\n" +
                        "FROM pg_catalog\\.pg_class c\n" +
                        " LEFT JOIN pg_catalog\\.pg_class tc ON \\(c\\.reltoastrelid = tc\\.oid\\)\n" +
                        "WHERE c\\.oid = ')(%1$s)(')", DIGITS_REGEX)),
                "SELECT c.relchecks, c.relkind, c.relhasindex, c.relhasrules, c.relhastriggers, false AS relrowsecurity, " +
                        "false AS relforcerowsecurity, false AS relhasoids, c.relispartition, '' AS reloptions, c.reltablespace, " +
                        "CASE WHEN c.reloftype = 0 THEN '' ELSE t.typname END AS reloftype, c.relpersistence " +
                        "FROM pg_catalog.pg_class c LEFT JOIN pg_catalog.pg_type t ON t.oid = c.reloftype WHERE c.oid = %1$s");
        // psql's \d: the relation's columns, by oid. Three groups, the oid in group 2 fills %1$s.
        // The type is pg_type's name; no column has a default, a collation of its own, an
        // identity or a generation expression.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(^SELECT a\\.attname,\n" +
                        "  pg_catalog\\.format_type\\(a\\.atttypid, a\\.atttypmod\\),\n" +
                        "  \\(SELECT pg_catalog\\.pg_get_expr\\(d\\.adbin, d\\.adrelid, true\\)\n" +
                        "   FROM pg_catalog\\.pg_attrdef d\n" +
                        "   WHERE d\\.adrelid = a\\.attrelid AND d\\.adnum = a\\.attnum AND a\\.atthasdef\\),\n" +
                        "  a\\.attnotnull,\n" +
                        "  \\(SELECT c\\.collname FROM pg_catalog\\.pg_collation c, pg_catalog\\.pg_type t\n" +
                        "   WHERE c\\.oid = a\\.attcollation AND t\\.oid = a\\.atttypid AND a\\.attcollation <> t\\.typcollation\\) AS attcollation,\n" +
                        "  ''::pg_catalog\\.char AS attidentity,\n" +
                        "  ''::pg_catalog\\.char AS attgenerated\n" +
                        "FROM pg_catalog\\.pg_attribute a\n" +
                        "WHERE a\\.attrelid = ')(%1$s)(' AND a\\.attnum > 0 AND NOT a\\.attisdropped\n" +
                        "ORDER BY a\\.attnum)", DIGITS_REGEX)),
                "SELECT a.attname, t.typname AS format_type, NULL AS pg_get_expr, a.attnotnull, NULL AS attcollation, " +
                        "'' AS attidentity, '' AS attgenerated " +
                        "FROM pg_catalog.pg_attribute a LEFT JOIN pg_catalog.pg_type t ON t.oid = a.atttypid " +
                        "WHERE a.attrelid = %1$s AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum");
        // psql's \d: the tables the relation inherits from, by oid. Three groups, the oid in group 2
        // fills %1$s. A relation is named by its relname instead of a regclass cast.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(^SELECT c\\.oid::pg_catalog\\.regclass\n" +
                        "FROM pg_catalog\\.pg_class c, pg_catalog\\.pg_inherits i\n" +
                        "WHERE c\\.oid = i\\.inhparent AND i\\.inhrelid = ')(%1$s)('\n" +
                        "  AND c\\.relkind != 'p' AND c\\.relkind != 'I'\n" +
                        "ORDER BY inhseqno)", DIGITS_REGEX)),
                "SELECT c.relname AS oid FROM pg_catalog.pg_class c, pg_catalog.pg_inherits i " +
                        "WHERE c.oid = i.inhparent AND i.inhrelid = %1$s AND c.relkind != 'p' AND c.relkind != 'I' ORDER BY i.inhseqno");
        // psql's \d: the tables that inherit from the relation, by oid. Three groups, the oid in
        // group 2 fills %1$s. A relation is named by its relname instead of a regclass cast.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(^SELECT c\\.oid::pg_catalog\\.regclass, c\\.relkind, false AS inhdetachpending, NULL\n" +
                        "FROM pg_catalog\\.pg_class c, pg_catalog\\.pg_inherits i\n" +
                        "WHERE c\\.oid = i\\.inhrelid AND i\\.inhparent = ')(%1$s)('\n" +
                        "ORDER BY c\\.oid::pg_catalog\\.regclass::pg_catalog\\.text)", DIGITS_REGEX)),
                "SELECT c.relname AS oid, c.relkind, false AS inhdetachpending, NULL AS relpartbound " +
                        "FROM pg_catalog.pg_class c, pg_catalog.pg_inherits i " +
                        "WHERE c.oid = i.inhrelid AND i.inhparent = %1$s ORDER BY c.relname");
        // The JDBC driver's DatabaseMetaData.getTables. Three groups: the conditions the driver adds
        // after the join condition (name patterns, as $n or as literals, and table types) fill %1$s.
        // The catalog is the one row of pg_database, and pg_class's own oid stands for its regclass
        // cast.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(^SELECT current_database\\(\\) AS \"TABLE_CAT\", n\\.nspname AS \"TABLE_SCHEM\", c\\.relname AS " +
                        "\"TABLE_NAME\",  CASE n\\.nspname ~ '\\^pg_' OR n\\.nspname = 'information_schema'  WHEN true THEN CASE  WHEN " +
                        "n\\.nspname = 'pg_catalog' OR n\\.nspname = 'information_schema' THEN CASE c\\.relkind   WHEN 'r' THEN " +
                        "'SYSTEM TABLE'   WHEN 'v' THEN 'SYSTEM VIEW'   WHEN 'i' THEN 'SYSTEM INDEX'   ELSE NULL   END  WHEN " +
                        "n\\.nspname = 'pg_toast' THEN CASE c\\.relkind   WHEN 'r' THEN 'SYSTEM TOAST TABLE'   WHEN 'i' THEN 'SYSTEM " +
                        "TOAST INDEX'   ELSE NULL   END  ELSE CASE c\\.relkind   WHEN 'r' THEN 'TEMPORARY TABLE'   WHEN 'p' THEN " +
                        "'TEMPORARY TABLE'   WHEN 'i' THEN 'TEMPORARY INDEX'   WHEN 'S' THEN 'TEMPORARY SEQUENCE'   WHEN 'v' THEN " +
                        "'TEMPORARY VIEW'   ELSE NULL   END  END  WHEN false THEN CASE c\\.relkind  WHEN 'r' THEN 'TABLE'  WHEN 'p' " +
                        "THEN 'PARTITIONED TABLE'  WHEN 'i' THEN 'INDEX'  WHEN 'P' then 'PARTITIONED INDEX'  WHEN 'S' THEN 'SEQUENCE'  " +
                        "WHEN 'v' THEN 'VIEW'  WHEN 'c' THEN 'TYPE'  WHEN 'f' THEN 'FOREIGN TABLE'  WHEN 'm' THEN 'MATERIALIZED VIEW'  " +
                        "ELSE NULL  END  ELSE NULL  END  AS \"TABLE_TYPE\", d\\.description AS \"REMARKS\",  '' as \"TYPE_CAT\", '' as " +
                        "\"TYPE_SCHEM\", '' as \"TYPE_NAME\", '' AS \"SELF_REFERENCING_COL_NAME\", '' AS \"REF_GENERATION\"  FROM " +
                        "pg_catalog\\.pg_namespace n, pg_catalog\\.pg_class c  LEFT JOIN pg_catalog\\.pg_description d ON \\(c\\.oid = " +
                        "d\\.objoid AND d\\.objsubid = 0  and d\\.classoid = 'pg_class'::regclass\\)  WHERE c\\.relnamespace = n\\.oid " +
                        ")(%1$s)( ORDER BY \"TABLE_TYPE\",\"TABLE_SCHEM\",\"TABLE_NAME\" )", CONDITIONS_REGEX)),
                "SELECT db.datname AS \"TABLE_CAT\", n.nspname AS \"TABLE_SCHEM\", c.relname AS \"TABLE_NAME\",  CASE " +
                        "n.nspname ~ '^pg_' OR n.nspname = 'information_schema'  WHEN true THEN CASE  WHEN n.nspname = 'pg_catalog' OR " +
                        "n.nspname = 'information_schema' THEN CASE c.relkind   WHEN 'r' THEN 'SYSTEM TABLE'   WHEN 'v' THEN 'SYSTEM " +
                        "VIEW'   WHEN 'i' THEN 'SYSTEM INDEX'   ELSE NULL   END  WHEN n.nspname = 'pg_toast' THEN CASE c.relkind   " +
                        "WHEN 'r' THEN 'SYSTEM TOAST TABLE'   WHEN 'i' THEN 'SYSTEM TOAST INDEX'   ELSE NULL   END  ELSE CASE " +
                        "c.relkind   WHEN 'r' THEN 'TEMPORARY TABLE'   WHEN 'p' THEN 'TEMPORARY TABLE'   WHEN 'i' THEN 'TEMPORARY " +
                        "INDEX'   WHEN 'S' THEN 'TEMPORARY SEQUENCE'   WHEN 'v' THEN 'TEMPORARY VIEW'   ELSE NULL   END  END  WHEN " +
                        "false THEN CASE c.relkind  WHEN 'r' THEN 'TABLE'  WHEN 'p' THEN 'PARTITIONED TABLE'  WHEN 'i' THEN 'INDEX'  " +
                        "WHEN 'P' then 'PARTITIONED INDEX'  WHEN 'S' THEN 'SEQUENCE'  WHEN 'v' THEN 'VIEW'  WHEN 'c' THEN 'TYPE'  WHEN " +
                        "'f' THEN 'FOREIGN TABLE'  WHEN 'm' THEN 'MATERIALIZED VIEW'  ELSE NULL  END  ELSE NULL  END  AS " +
                        "\"TABLE_TYPE\", d.description AS \"REMARKS\",  '' as \"TYPE_CAT\", '' as \"TYPE_SCHEM\", '' as \"TYPE_NAME\", " +
                        "'' AS \"SELF_REFERENCING_COL_NAME\", '' AS \"REF_GENERATION\"  FROM pg_catalog.pg_database db, " +
                        "pg_catalog.pg_namespace n, pg_catalog.pg_class c  LEFT JOIN pg_catalog.pg_description d ON (c.oid = d.objoid " +
                        "AND d.objsubid = 0  and d.classoid = 1259)  WHERE c.relnamespace = n.oid %1$s ORDER BY " +
                        "\"TABLE_TYPE\",\"TABLE_SCHEM\",\"TABLE_NAME\" ");
        // The JDBC driver's DatabaseMetaData.getColumns. Three groups: the name patterns the driver
        // adds, as $n or as literals, fill %1$s. The catalog is the one row of pg_database.
        regexMapBuilder.put(
                Pattern.compile(String.format(
                        "(^SELECT current_database\\(\\) AS current_database, " +
                        "n\\.nspname,c\\.relname,a\\.attname,a\\.atttypid,a\\.attnotnull  OR \\(t\\.typtype = 'd' AND " +
                        "t\\.typnotnull\\) AS attnotnull,a\\.atttypmod,a\\.attlen,t\\.typtypmod,a\\.attnum,null as attidentity,null as " +
                        "attgenerated,pg_catalog\\.pg_get_expr\\(def\\.adbin, def\\.adrelid\\) AS " +
                        "adsrc,dsc\\.description,t\\.typbasetype,t\\.typtype  FROM pg_catalog\\.pg_namespace n  JOIN " +
                        "pg_catalog\\.pg_class c ON \\(c\\.relnamespace = n\\.oid\\)  JOIN pg_catalog\\.pg_attribute a ON " +
                        "\\(a\\.attrelid=c\\.oid\\)  JOIN pg_catalog\\.pg_type t ON \\(a\\.atttypid = t\\.oid\\)  LEFT JOIN " +
                        "pg_catalog\\.pg_attrdef def ON \\(a\\.attrelid=def\\.adrelid AND a\\.attnum = def\\.adnum\\)  LEFT JOIN " +
                        "pg_catalog\\.pg_description dsc ON \\(c\\.oid=dsc\\.objoid AND a\\.attnum = dsc\\.objsubid\\)  LEFT JOIN " +
                        "pg_catalog\\.pg_class dc ON \\(dc\\.oid=dsc\\.classoid AND dc\\.relname='pg_class'\\)  LEFT JOIN " +
                        "pg_catalog\\.pg_namespace dn ON \\(dc\\.relnamespace=dn\\.oid AND dn\\.nspname='pg_catalog'\\)  WHERE " +
                        "c\\.relkind in \\('r','p','v','f','m'\\) and a\\.attnum > 0 AND NOT a\\.attisdropped )(%1$s)( ORDER BY " +
                        "nspname,c\\.relname,attnum )", CONDITIONS_REGEX)),
                "SELECT db.datname AS current_database, n.nspname,c.relname,a.attname,a.atttypid,a.attnotnull  OR (t.typtype = " +
                        "'d' AND t.typnotnull) AS attnotnull,a.atttypmod,a.attlen,t.typtypmod,a.attnum,null as attidentity,null as " +
                        "attgenerated,pg_catalog.pg_get_expr(def.adbin, def.adrelid) AS adsrc,dsc.description,t.typbasetype,t.typtype  " +
                        "FROM pg_catalog.pg_database db, pg_catalog.pg_namespace n  JOIN pg_catalog.pg_class c ON (c.relnamespace = " +
                        "n.oid)  JOIN pg_catalog.pg_attribute a ON (a.attrelid=c.oid)  JOIN pg_catalog.pg_type t ON (a.atttypid = " +
                        "t.oid)  LEFT JOIN pg_catalog.pg_attrdef def ON (a.attrelid=def.adrelid AND a.attnum = def.adnum)  LEFT JOIN " +
                        "pg_catalog.pg_description dsc ON (c.oid=dsc.objoid AND a.attnum = dsc.objsubid)  LEFT JOIN " +
                        "pg_catalog.pg_class dc ON (dc.oid=dsc.classoid AND dc.relname='pg_class')  LEFT JOIN pg_catalog.pg_namespace " +
                        "dn ON (dc.relnamespace=dn.oid AND dn.nspname='pg_catalog')  WHERE c.relkind in ('r','p','v','f','m') and " +
                        "a.attnum > 0 AND NOT a.attisdropped %1$s ORDER BY nspname,c.relname,attnum ");
        // From here the pattern table is fixed; findRewrite only ever reads it.
        PATTERN_REWRITES = regexMapBuilder.build();

        // Fragment table; its insertion order is the order in which findRewrite applies the
        // replacements, each one to the previous result.
        ImmutableMap.Builder<String, String> substringMapBuilder = ImmutableMap.builder();
        // Strips alias.oid, before alias.* for the aliases t, a, c and n. Only this exact spelling
        // is touched, so c.oid, c.* with a space after the comma stays as it is.
        substringMapBuilder.put("t.oid,t.*", "t.*");
        substringMapBuilder.put("a.oid,a.*", "a.*");
        substringMapBuilder.put("c.oid,c.*", "c.*");
        substringMapBuilder.put("n.oid,n.*", "n.*");
        // Replaced by a single space rather than removed, so the tokens on either side stay apart:
        // name COLLATE "C" = x becomes name with three spaces before = x.
        substringMapBuilder.put("COLLATE \"C\"", " ");
        // psql names its operators by schema, which the parser does not read:
        // relname OPERATOR(pg_catalog.~) '^(t)$' -> relname ~ '^(t)$'.
        substringMapBuilder.put("OPERATOR(pg_catalog.~)", "~");
        // Built last; after this line all three tables are final and are only read.
        SUBSTRING_REWRITES = substringMapBuilder.build();
    }
}
