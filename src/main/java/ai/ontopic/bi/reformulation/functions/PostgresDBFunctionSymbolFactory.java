/*
 * Supplies the database function symbols for a PostgreSQL dialect by wrapping another
 * DBFunctionSymbolFactory, the delegate, and forwarding most interface calls to it unchanged. The
 * calls it handles itself are casts to date types, the extract date-part dispatch, and
 * getRegularDBFunctionSymbol, which maps an upper-cased SQL function name to a symbol. Catalog
 * functions such as pg_get_expr, format_type, current_schema, version, pg_get_userbyid, the
 * has_*_privilege family and pg_table_is_visible are given lambdas that ignore their arguments and
 * hand a fixed NULL, string or boolean constant to next, so no real catalog is consulted. The
 * constructor builds the date_trunc, trunc and typing symbols once and hands back those same
 * instances on every lookup, while the catalog and date-cast symbols are built afresh on each
 * call.
 */
package ai.ontopic.bi.reformulation.functions;

import com.google.common.collect.ImmutableList;

import it.unibz.inf.ontop.model.template.Template;
import it.unibz.inf.ontop.model.term.functionsymbol.FunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.InequalityLabel;
import it.unibz.inf.ontop.model.term.functionsymbol.db.BnodeStringTemplateFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBAndFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBBooleanFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBConcatFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBFunctionSymbolFactory;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBIfElseNullFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBIsNullOrNotFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBIsTrueFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBMathBinaryOperator;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBNotFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBOrFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBStrictEqFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.DBTypeConversionFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.FalseOrNullFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.IRISafenessDeclarationFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.IRIStringTemplateFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.NonDeterministicDBFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.TrueOrNullFunctionSymbol;
import it.unibz.inf.ontop.model.term.functionsymbol.db.impl.DBBooleanFunctionSymbolWithSerializerImpl;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.model.type.RDFTermType;
import it.unibz.inf.ontop.model.type.TypeFactory;

import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.rdf.api.IRI;

/**
 * Final class whose methods are also final, so nothing can be overridden in a subclass. The
 * constructor does not check delegate for null, and every forwarding method dereferences it on
 * first use.
 */
public final class PostgresDBFunctionSymbolFactory implements DBFunctionSymbolFactory {

    /**
     * Receives every call this class does not answer itself, and also supplies the inner cast,
     * floor, ceil, substring, concat and other symbols that the local lookups return or wrap.
     */
    private final DBFunctionSymbolFactory delegate;
    private final TypeFactory typeFactory;
    /**
     * Cached from typeFactory in the constructor; supplies the string, boolean, decimal,
     * large-integer and abstract root types used as parameter and result types below.
     */
    private final DBTypeFactory dbTypeFactory;
    /**
     * Set to "postgres" in the constructor and final, so pg_get_userbyid yields this same name for
     * any argument.
     */
    private final String databaseUserName;

    /**
     * Built once in the constructor; each DATE_TRUNC lookup returns this same instance, whatever
     * arity is asked for.
     */
    private final ConstantArgumentFunctionSymbol dateTruncFunctionSymbol;
    /**
     * Built once in the constructor and returned by reference for each TRUNC lookup, with no arity
     * check.
     */
    private final TruncateFunctionSymbol truncFunctionSymbol;

    /**
     * Shared instance returned for the ONTOPIC_PG_TYPING name; it carries the DBTermTypeLookup
     * handed to the constructor.
     */
    private final PgTypingFunctionSymbol typingFunctionSymbol;

    /**
     * The fixed text that version() and pg_catalog.version() return as a string constant; nothing
     * else reads it.
     */
    private final String versionString = "PostgreSQL 8.3, compiled by Visual C++";

    /**
     * The assignments must run in this order, because dbTypeFactory has to be set before the three
     * symbols below are built from its types. A null typeFactory fails here at getDBTypeFactory().
     */
    public PostgresDBFunctionSymbolFactory(DBFunctionSymbolFactory delegate, TypeFactory typeFactory, DBTermTypeLookup dbTermTypeLookup) {
        this.delegate = delegate;
        this.typeFactory = typeFactory;
        this.dbTypeFactory = typeFactory.getDBTypeFactory();
        this.databaseUserName = "postgres";
        // The abstract root type serves as the input type of trunc and of the typing symbol, so
        // neither restricts its argument to a concrete database type.
        DBTermType abstractRootDBType = dbTypeFactory.getAbstractRootDBType();
        // TruncateFunctionSymbol receives the root type and the large-integer type; what each one
        // stands for is set by that class.
        this.truncFunctionSymbol = new TruncateFunctionSymbol(
                abstractRootDBType,
                dbTypeFactory.getDBLargeIntegerType()
        );

        // The lambda passes args.get(1) to getDBDateTrunc as its first argument and args.get(0) as
        // its second, so the two call arguments are swapped on the way through. For
        // date_trunc('month', d), index 0 holds 'month', the constant, and index 1 holds d. Keep
        // this mapping in step with the constant position 0 and the arity of 2 given here.
        this.dateTruncFunctionSymbol = new ConstantArgumentFunctionSymbol(
                "tmp_trunc_date",
                "trunc_date",
                dbTypeFactory.getAbstractRootDBType(),
                0,
                2,
                (datePart, args, termFactory, nullability) -> termFactory.getDBDateTrunc(args.get(1), args.get(0), datePart)

        );

        // The lookup is held by the typing symbol, not by this factory; this class never reads it
        // directly.
        this.typingFunctionSymbol = new PgTypingFunctionSymbol(abstractRootDBType, dbTermTypeLookup);
    }

    /**
     * Template symbols for IRIs and blank nodes come straight from the delegate, so IRI building
     * is the same as in the wrapped dialect.
     */
    @Override
    public final IRIStringTemplateFunctionSymbol getIRIStringTemplateFunctionSymbol(ImmutableList<Template.Component> iriTemplate) {
        return delegate.getIRIStringTemplateFunctionSymbol(iriTemplate);
    }

    @Override
    public final BnodeStringTemplateFunctionSymbol getBnodeStringTemplateFunctionSymbol(ImmutableList<Template.Component> template) {
        return delegate.getBnodeStringTemplateFunctionSymbol(template);
    }

    @Override
    public final BnodeStringTemplateFunctionSymbol getFreshBnodeStringTemplateFunctionSymbol(int nbVariables) {
        return delegate.getFreshBnodeStringTemplateFunctionSymbol(nbVariables);
    }

    /**
     * Forwarded unchanged; the temporary string conversion is not intercepted the way date casts
     * are.
     */
    @Override
    public final DBTypeConversionFunctionSymbol getTemporaryConversionToDBStringFunctionSymbol() {
        return delegate.getTemporaryConversionToDBStringFunctionSymbol();
    }

    /**
     * Only a target whose category is DATE gets a local wrapper; every other category, for example
     * a cast to a string type, returns the delegate's own cast symbol. So a cast to date yields a
     * TypeCastFunctionSymbol around the delegate's cast, and a cast to integer yields the
     * delegate's symbol itself.
     */
    @Override
    public final DBTypeConversionFunctionSymbol getDBCastFunctionSymbol(DBTermType targetType) {
        switch (targetType.getCategory()) {
            case DATE:
                return createCastFunctionSymbol(targetType);
            default:
                return delegate.getDBCastFunctionSymbol(targetType);
        }
    }

    /**
     * Builds a fresh wrapper on each call: the delegate's cast to the same target becomes the
     * inner symbol, and the abstract root is the input type, so any argument type is accepted.
     */
    private TypeCastFunctionSymbol createCastFunctionSymbol(DBTermType targetType) {
        return new TypeCastFunctionSymbol(targetType, dbTypeFactory.getAbstractRootDBType(), delegate.getDBCastFunctionSymbol(targetType));
    }

    /**
     * This two-type overload always forwards, so a cast to date with a known input type is not
     * wrapped, unlike the single-argument overload above.
     */
    @Override
    public final DBTypeConversionFunctionSymbol getDBCastFunctionSymbol(DBTermType inputType, DBTermType targetType) {
        return delegate.getDBCastFunctionSymbol(inputType, targetType);
    }

    /**
     * The lexical conversions between RDF and database values are taken from the delegate without
     * change.
     */
    @Override
    public final DBTypeConversionFunctionSymbol getConversion2RDFLexicalFunctionSymbol(DBTermType dbType, RDFTermType rdfType) {
        return delegate.getConversion2RDFLexicalFunctionSymbol(dbType, rdfType);
    }

    @Override
    public final DBTypeConversionFunctionSymbol getConversionFromRDFLexical2DBFunctionSymbol(DBTermType dbType, RDFTermType rdfType) {
        return delegate.getConversionFromRDFLexical2DBFunctionSymbol(dbType, rdfType);
    }

    @Override
    public final DBTypeConversionFunctionSymbol getConversionFromRDFLexical2DBFunctionSymbol(DBTermType targetType) {
        return delegate.getConversionFromRDFLexical2DBFunctionSymbol(targetType);
    }

    /**
     * The name is upper-cased before matching, so the lookup ignores case: "pg_catalog.Version"
     * becomes "PG_CATALOG.VERSION" and matches. Only PG_GET_EXPR, SUBSTRING, CONCAT and COALESCE
     * read arity; every other case ignores it. A pg_catalog. prefix is accepted only where a case
     * lists it, so "pg_catalog.date_trunc" falls to the default and throws.
     */
    public final DBFunctionSymbol getRegularDBFunctionSymbol(String name, int arity) {
        switch (name.toUpperCase()) {
            case "PG_GET_EXPR":
            case "PG_CATALOG.PG_GET_EXPR":
                // The caller's arity goes to the pg_get_expr symbol unchanged, so any argument
                // count is accepted and the result is still the NULL produced by its lambda.
                return createPgGetExprFunctionSymbol(arity);
            case "FORMAT_TYPE":
                // format_type is always built with arity 2, whatever arity the caller passes.
                return createFormatTypeFunctionSymbol();
            case "CURRENT_SCHEMA":
            case "PG_CATALOG.CURRENT_SCHEMA":
                // Yields the string 'public' on every call, since the symbol takes no arguments
                // and its value is fixed.
                return createConstantStringFunctionSymbol("current_schema", "public");
            case "HAS_ANY_COLUMN_PRIVILEGE":
            case "PG_CATALOG.HAS_ANY_COLUMN_PRIVILEGE":
                // The three privilege checks share one builder, and each answers true for whatever
                // arguments it receives.
                return createHasPrivilegeFunctionSymbol("has_any_column_privilege", 3, true);
            case "HAS_TABLE_PRIVILEGE":
            case "PG_CATALOG.HAS_TABLE_PRIVILEGE":
                return createHasPrivilegeFunctionSymbol("has_table_privilege", 3, true);
            case "HAS_SCHEMA_PRIVILEGE":
            case "PG_CATALOG.HAS_SCHEMA_PRIVILEGE":
                return createHasPrivilegeFunctionSymbol("has_schema_privilege", 3, true);
            case "VERSION":
            case "PG_CATALOG.VERSION":
                // Returns versionString through the same constant-string builder used for
                // current_schema.
                return createConstantStringFunctionSymbol("version", versionString);
            case "PG_GET_USERBYID":
            case "PG_CATALOG.PG_GET_USERBYID":
                // Every relation of the catalog is owned by the one user, databaseUserName.
                return createOwnerNameFunctionSymbol();
            case "PG_TABLE_IS_VISIBLE":
            case "PG_CATALOG.PG_TABLE_IS_VISIBLE":
                // Every schema of the endpoint is on the search path, so each relation is visible.
                return createVisibilityFunctionSymbol();
            // No PG_CATALOG alias exists for DATE_TRUNC or TRUNC, and both return shared instances
            // rather than new ones.
            case "DATE_TRUNC":
                return dateTruncFunctionSymbol;
            case "TRUNC":
                return truncFunctionSymbol;
            // Asks the delegate for a floor on the decimal type. An empty Optional turns into
            // UnsupportedOperationException here at lookup, rather than being passed back to the
            // caller.
            case "FLOOR":
                return delegate.getFloor(dbTypeFactory.getDBDecimalType())
                        .orElseThrow(() -> new UnsupportedOperationException("No decimal floor function supported by the source"));
            // CEIL and CEILING are aliases, and both resolve to the delegate's decimal ceil under
            // the same empty-Optional rule as FLOOR.
            case "CEIL":
            case "CEILING":
                return delegate.getCeil(dbTypeFactory.getDBDecimalType())
                        .orElseThrow(() -> new UnsupportedOperationException("No decimal ceil function supported by the source"));
            case "LOWER":
                return delegate.getDBLower();
            case "UPPER":
                return delegate.getDBUpper();
            // Maps to the non-distinct, null-ignoring group concatenation, because the name alone
            // carries no DISTINCT flag.
            case "STRING_AGG":
                return delegate.getNullIgnoringDBGroupConcat(false);
            // Dispatches on arity: 2 gives the two-argument substring, 3 the three-argument one,
            // and any other count throws.
            case "SUBSTRING":
                return getSubstringFunctionSymbol(arity);
            // LENGTH and CHAR_LENGTH both resolve to the delegate's character-length symbol, one
            // through this class's forwarding getter and the other directly.
            case "LENGTH":
                return getDBCharLength();
            case "NULLIF":
                return getDBNullIf();
            // CONCAT gets the null-rejecting concatenation for the given arity, so it uses the
            // same symbol as getNullRejectingDBConcat.
            case "CONCAT":
                return getNullRejectingDBConcat(arity);
            case "CHAR_LENGTH":
                return delegate.getDBCharLength();
            case "NOW":
                return delegate.getDBNow();
            // A name handled only by this factory; it returns the shared typing symbol built in
            // the constructor.
            case "ONTOPIC_PG_TYPING":
                return typingFunctionSymbol;
            // COALESCE passes the caller's arity through, so coalesce(a, b, c) asks the delegate
            // for a 3-ary coalesce.
            case "COALESCE":
                return delegate.getDBCoalesce(arity);
            // An unknown name fails right here at lookup, with the name as given, for example "The
            // function foo is not yet supported".
            default:
                throw new UnsupportedOperationException("The function " + name + " is not yet supported");
        }
    }

    /**
     * Every name and arity throws. Boolean catalog functions such as pg_table_is_visible and
     * has_table_privilege are served by getRegularDBFunctionSymbol instead.
     */
    public final DBBooleanFunctionSymbol getRegularDBBooleanFunctionSymbol(String name, int arity) {
        throw new RuntimeException("TODO: implement it");
    }

    private static String toUpperCase(String name) {
        return name.toUpperCase();
    }

    /**
     * CASE and if-else symbols, in both their plain and boolean forms, come from the delegate
     * unchanged.
     */
    @Override
    public final DBFunctionSymbol getDBCase(int arity, boolean doOrderingMatter) {
        return delegate.getDBCase(arity, doOrderingMatter);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBBooleanCase(int arity, boolean doOrderingMatter) {
        return delegate.getDBBooleanCase(arity, doOrderingMatter);
    }

    @Override
    public final DBIfElseNullFunctionSymbol getDBIfElseNull() {
        return delegate.getDBIfElseNull();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBBooleanIfElseNull() {
        return delegate.getDBBooleanIfElseNull();
    }

    @Override
    public final DBFunctionSymbol getDBIfThenElse() {
        return delegate.getDBIfThenElse();
    }

    /**
     * Also the target of the NULLIF name in getRegularDBFunctionSymbol, so both paths give the
     * same symbol.
     */
    @Override
    public final DBFunctionSymbol getDBNullIf() {
        return delegate.getDBNullIf();
    }

    @Override
    public final DBFunctionSymbol getDBUpper() {
        return delegate.getDBUpper();
    }

    @Override
    public final DBFunctionSymbol getDBLower() {
        return delegate.getDBLower();
    }

    @Override
    public final DBFunctionSymbol getDBReplace() {
        return delegate.getDBReplace();
    }

    @Override
    public final DBFunctionSymbol getDBRegexpReplace3() {
        return delegate.getDBRegexpReplace3();
    }

    @Override
    public final DBFunctionSymbol getDBRegexpReplace4() {
        return delegate.getDBRegexpReplace4();
    }

    @Override
    public final DBFunctionSymbol getDBSubString2() {
        return delegate.getDBSubString2();
    }

    @Override
    public final DBFunctionSymbol getDBSubString3() {
        return delegate.getDBSubString3();
    }

    @Override
    public final DBFunctionSymbol getDBRight() {
        return delegate.getDBRight();
    }

    /**
     * The LENGTH lookup comes through here, so it yields the same symbol as the CHAR_LENGTH
     * lookup.
     */
    @Override
    public final DBFunctionSymbol getDBCharLength() {
        return delegate.getDBCharLength();
    }

    @Override
    public final DBFunctionSymbol getR2RMLIRISafeEncode() {
        return delegate.getR2RMLIRISafeEncode();
    }

    @Override
    public final DBFunctionSymbol getDBEncodeForURI() {
        return delegate.getDBEncodeForURI();
    }

    /**
     * Used by the CONCAT lookup as well, with the arity taken straight from the caller.
     */
    @Override
    public final DBConcatFunctionSymbol getNullRejectingDBConcat(int arity) {
        return delegate.getNullRejectingDBConcat(arity);
    }

    public final DBConcatFunctionSymbol getDBConcatOperator(int arity) {
        return delegate.getNullRejectingDBConcat(arity);
    }

    /**
     * Boolean connectives, null tests and coalesce all forward with their arity unchanged.
     */
    @Override
    public final DBAndFunctionSymbol getDBAnd(int arity) {
        return delegate.getDBAnd(arity);
    }

    @Override
    public final DBOrFunctionSymbol getDBOr(int arity) {
        return delegate.getDBOr(arity);
    }

    @Override
    public final DBNotFunctionSymbol getDBNot() {
        return delegate.getDBNot();
    }

    @Override
    public final DBIsNullOrNotFunctionSymbol getDBIsNull() {
        return delegate.getDBIsNull();
    }

    @Override
    public final DBIsNullOrNotFunctionSymbol getDBIsNotNull() {
        return delegate.getDBIsNotNull();
    }

    @Override
    public final DBFunctionSymbol getDBCoalesce(int arity) {
        return delegate.getDBCoalesce(arity);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBBooleanCoalesce(int arity) {
        return delegate.getDBBooleanCoalesce(arity);
    }

    @Override
    public final FalseOrNullFunctionSymbol getFalseOrNullFunctionSymbol(int arity) {
        return delegate.getFalseOrNullFunctionSymbol(arity);
    }

    @Override
    public final TrueOrNullFunctionSymbol getTrueOrNullFunctionSymbol(int arity) {
        return delegate.getTrueOrNullFunctionSymbol(arity);
    }

    /**
     * Equality and inequality symbols for every type family come from the delegate; no
     * PostgreSQL-specific comparison is added here.
     */
    @Override
    public final DBStrictEqFunctionSymbol getDBStrictEquality(int arity) {
        return delegate.getDBStrictEquality(arity);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBStrictNEquality(int arity) {
        return delegate.getDBStrictNEquality(arity);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBNonStrictNumericEquality() {
        return delegate.getDBNonStrictNumericEquality();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBNonStrictStringEquality() {
        return delegate.getDBNonStrictStringEquality();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBNonStrictDatetimeEquality() {
        return delegate.getDBNonStrictDatetimeEquality();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBNonStrictDateEquality() {
        return delegate.getDBNonStrictDateEquality();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBNonStrictDefaultEquality() {
        return delegate.getDBNonStrictDefaultEquality();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBNumericInequality(InequalityLabel inequalityLabel) {
        return delegate.getDBNumericInequality(inequalityLabel);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBBooleanInequality(InequalityLabel inequalityLabel) {
        return delegate.getDBBooleanInequality(inequalityLabel);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBStringInequality(InequalityLabel inequalityLabel) {
        return delegate.getDBStringInequality(inequalityLabel);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBDatetimeInequality(InequalityLabel inequalityLabel) {
        return delegate.getDBDatetimeInequality(inequalityLabel);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBDateInequality(InequalityLabel inequalityLabel) {
        return delegate.getDBDateInequality(inequalityLabel);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBDefaultInequality(InequalityLabel inequalityLabel) {
        return delegate.getDBDefaultInequality(inequalityLabel);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBStartsWith() {
        return delegate.getDBStartsWith();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBEndsWith() {
        return delegate.getDBEndsWith();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBIsStringEmpty() {
        return delegate.getDBIsStringEmpty();
    }

    @Override
    public final DBIsTrueFunctionSymbol getIsTrue() {
        return delegate.getIsTrue();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBContains() {
        return delegate.getDBContains();
    }

    /**
     * The UUID is passed through unchanged, so the delegate decides how the non-deterministic term
     * is tied to its projection.
     */
    @Override
    public final NonDeterministicDBFunctionSymbol getDBRand(UUID groundTermProjectionVariable) {
        return delegate.getDBRand(groundTermProjectionVariable);
    }

    @Override
    public final NonDeterministicDBFunctionSymbol getDBUUID(UUID groundTermProjectionVariable) {
        return delegate.getDBUUID(groundTermProjectionVariable);
    }

    @Override
    public final DBBooleanFunctionSymbol getDBRegexpMatches2() {
        return delegate.getDBRegexpMatches2();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBRegexpMatches3() {
        return delegate.getDBRegexpMatches3();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBLike() {
        return delegate.getDBLike();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSimilarTo() {
        return delegate.getDBSimilarTo();
    }

    @Override
    public final DBFunctionSymbol getDBStrBefore() {
        return delegate.getDBStrBefore();
    }

    @Override
    public final DBFunctionSymbol getDBStrAfter() {
        return delegate.getDBStrAfter();
    }

    @Override
    public final DBFunctionSymbol getDBMd5() {
        return delegate.getDBMd5();
    }

    @Override
    public final DBFunctionSymbol getDBSha1() {
        return delegate.getDBSha1();
    }

    @Override
    public final DBFunctionSymbol getDBSha256() {
        return delegate.getDBSha256();
    }

    @Override
    public final DBFunctionSymbol getDBSha384() {
        return delegate.getDBSha384();
    }

    @Override
    public final DBFunctionSymbol getDBSha512() {
        return delegate.getDBSha512();
    }

    /**
     * Both overloads and the untyped form forward, so operator names are checked by the delegate
     * rather than here.
     */
    @Override
    public final DBMathBinaryOperator getDBMathBinaryOperator(String operatorName, DBTermType targetType) {
        return delegate.getDBMathBinaryOperator(operatorName, targetType);
    }

    @Override
    public final DBMathBinaryOperator getDBMathBinaryOperator(String operatorName, DBTermType firstArgumentType, DBTermType secondArgumentType) {
        return delegate.getDBMathBinaryOperator(operatorName, firstArgumentType, secondArgumentType);
    }

    @Override
    public final DBMathBinaryOperator getUntypedDBMathBinaryOperator(String operatorName) {
        return delegate.getUntypedDBMathBinaryOperator(operatorName);
    }

    /**
     * Each of these four hands back the delegate's Optional unchanged, so an empty result reaches
     * the caller. The FLOOR and CEIL lookups in getRegularDBFunctionSymbol throw instead.
     */
    @Override
    public final Optional<DBFunctionSymbol> getAbs(DBTermType targetType) {
        return delegate.getAbs(targetType);
    }

    @Override
    public final Optional<DBFunctionSymbol> getCeil(DBTermType targetType) {
        return delegate.getCeil(targetType);
    }

    @Override
    public final Optional<DBFunctionSymbol> getFloor(DBTermType targetType) {
        return delegate.getFloor(targetType);
    }

    @Override
    public final Optional<DBFunctionSymbol> getRound(DBTermType targetType) {
        return delegate.getRound(targetType);
    }

    /**
     * Year, month and day extractors that getExtractFunctionSymbol reaches through these
     * forwarding getters; the date-only variants are not used there.
     */
    @Override
    public final DBFunctionSymbol getDBYearFromDatetime() {
        return delegate.getDBYearFromDatetime();
    }

    @Override
    public final DBFunctionSymbol getDBYearFromDate() {
        return delegate.getDBYearFromDate();
    }

    @Override
    public final DBFunctionSymbol getDBMonthFromDatetime() {
        return delegate.getDBMonthFromDatetime();
    }

    @Override
    public final DBFunctionSymbol getDBMonthFromDate() {
        return delegate.getDBMonthFromDate();
    }

    @Override
    public final DBFunctionSymbol getDBDayFromDatetime() {
        return delegate.getDBDayFromDatetime();
    }

    @Override
    public final DBFunctionSymbol getDBDayFromDate() {
        return delegate.getDBDayFromDate();
    }

    @Override
    public final DBFunctionSymbol getDBHours() {
        return delegate.getDBHours();
    }

    @Override
    public final DBFunctionSymbol getDBMinutes() {
        return delegate.getDBMinutes();
    }

    @Override
    public final DBFunctionSymbol getDBSeconds() {
        return delegate.getDBSeconds();
    }

    @Override
    public final DBFunctionSymbol getDBTz() {
        return delegate.getDBTz();
    }

    @Override
    public final DBFunctionSymbol getDBNow() {
        return delegate.getDBNow();
    }

    /**
     * The part name is lower-cased only for matching, so "MONTH" and "month" both pick the
     * datetime month extractor. Thirteen named parts are routed through this class's getters, and
     * "day" picks the datetime variant rather than the date one. Any other part reaches the
     * delegate with its original casing, so "DOW" lower-cases to "dow" to match, but the delegate
     * receives "DOW".
     */
    @Override
    public final DBFunctionSymbol getExtractFunctionSymbol(String datePart) {
        switch (datePart.toLowerCase()) {
            case "century":
                return getDBCentury();
            case "day":
                return getDBDayFromDatetime();
            case "decade":
                return getDBDecade();
            case "hour":
                return getDBHours();
            case "microseconds":
                return getDBMicroseconds();
            case "millenium":
                return getDBMillennium();
            case "milliseconds":
                return getDBMilliseconds();
            case "minute":
                return getDBMinutes();
            case "month":
                return getDBMonthFromDatetime();
            case "quarter":
                return getDBQuarter();
            case "second":
                return getDBSeconds();
            case "week":
                return getDBWeek();
            case "year":
                return getDBYearFromDatetime();
            // These labels have no body of their own and fall through into default, so they behave
            // exactly like an unlisted part.
            case "dow":
            case "doy":
            case "epoch":
            case "isodow":
            case "isoyear":
            case "julian":
            case "timezone":
            case "timezone_hour":
            case "timezone_minute":
            default:
                return delegate.getExtractFunctionSymbol(datePart);
        }
    }

    /**
     * Current date-time and typed NULL symbols come from the delegate for any type name or target
     * type.
     */
    @Override
    public final DBFunctionSymbol getCurrentDateTimeSymbol(String type) {
        return delegate.getCurrentDateTimeSymbol(type);
    }

    @Override
    public final DBFunctionSymbol getTypedNullFunctionSymbol(DBTermType targetType) {
        return delegate.getTypedNullFunctionSymbol(targetType);
    }

    @Override
    public final DBFunctionSymbol getDBRowUniqueStr() {
        return delegate.getDBRowUniqueStr();
    }

    /**
     * Row-number and row-unique symbols forward unchanged, including the ORDER BY form.
     */
    @Override
    public final DBFunctionSymbol getDBRowNumber() {
        return delegate.getDBRowNumber();
    }

    @Override
    public final DBFunctionSymbol getDBRowNumberWithOrderBy() {
        return delegate.getDBRowNumberWithOrderBy();
    }

    @Override
    public final DBFunctionSymbol getDBIriStringResolver(IRI baseIRI) {
        return delegate.getDBIriStringResolver(baseIRI);
    }

    /**
     * Aggregate symbols keep the caller's arity, type and DISTINCT flags, and the delegate builds
     * them.
     */
    @Override
    public final DBFunctionSymbol getDBCount(int arity, boolean isDistinct) {
        return delegate.getDBCount(arity, isDistinct);
    }

    @Override
    public final DBFunctionSymbol getNullIgnoringDBSum(DBTermType summedTermType, boolean isDistinct) {
        return delegate.getNullIgnoringDBSum(summedTermType, isDistinct);
    }

    @Override
    public final DBFunctionSymbol getDBSum(DBTermType rootDBTermType, boolean isDistinct) {
        return delegate.getDBSum(rootDBTermType, isDistinct);
    }

    @Override
    public final DBFunctionSymbol getNullIgnoringDBAvg(DBTermType avgType, boolean isDistinct) {
        return delegate.getNullIgnoringDBAvg(avgType, isDistinct);
    }

    @Override
    public final DBFunctionSymbol getNullIgnoringDBStdev(DBTermType avgType, boolean isDistinct, boolean isPop) {
        return delegate.getNullIgnoringDBStdev(avgType, isDistinct, isPop);
    }

    public final DBFunctionSymbol getNullIgnoringDBVariance(DBTermType varianceType, boolean isDistinct, boolean isPop) {
        return delegate.getNullIgnoringDBVariance(varianceType, isDistinct, isPop);
    }

    @Override
    public final DBFunctionSymbol getDBMin(DBTermType rootDBTermType) {
        return delegate.getDBMin(rootDBTermType);
    }

    @Override
    public final DBFunctionSymbol getDBMax(DBTermType rootDBTermType) {
        return delegate.getDBMax(rootDBTermType);
    }

    @Override
    public final DBFunctionSymbol getDBSample(DBTermType rootDBTermType) {
        return delegate.getDBSample(rootDBTermType);
    }

    @Override
    public final DBFunctionSymbol getNullIgnoringDBGroupConcat(boolean isDistinct) {
        return delegate.getNullIgnoringDBGroupConcat(isDistinct);
    }

    /**
     * The index base passed in is forwarded to the delegate unchanged.
     */
    @Override
    public final DBFunctionSymbol getDBIntIndex(int indexBase1) {
        return delegate.getDBIntIndex(indexBase1);
    }

    /**
     * All spatial predicates and functions from here on forward to the delegate; this class adds
     * no geometry logic of its own.
     */
    @Override
    public final DBBooleanFunctionSymbol getDBSTWithin() {
        return delegate.getDBSTWithin();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTEquals() {
        return delegate.getDBSTEquals();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTIntersects() {
        return delegate.getDBSTIntersects();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTOverlaps() {
        return delegate.getDBSTOverlaps();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTContains() {
        return delegate.getDBSTContains();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTCrosses() {
        return delegate.getDBSTCrosses();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTDisjoint() {
        return delegate.getDBSTDisjoint();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTTouches() {
        return delegate.getDBSTTouches();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTCoveredBy() {
        return delegate.getDBSTCoveredBy();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTCovers() {
        return delegate.getDBSTCovers();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBSTContainsProperly() {
        return delegate.getDBSTContainsProperly();
    }

    @Override
    public final DBFunctionSymbol getDBSTDistance() {
        return delegate.getDBSTDistance();
    }

    @Override
    public final DBFunctionSymbol getDBSTDistanceSphere() {
        return delegate.getDBSTDistanceSphere();
    }

    @Override
    public final DBFunctionSymbol getDBSTDistanceSpheroid() {
        return delegate.getDBSTDistanceSpheroid();
    }

    @Override
    public final DBFunctionSymbol getDBSTTransform() {
        return delegate.getDBSTTransform();
    }

    @Override
    public final DBFunctionSymbol getDBSTGeomFromText() {
        return delegate.getDBSTGeomFromText();
    }

    @Override
    public final DBFunctionSymbol getDBSTMakePoint() {
        return delegate.getDBSTMakePoint();
    }

    @Override
    public final DBFunctionSymbol getDBSTSetSRID() {
        return delegate.getDBSTSetSRID();
    }

    @Override
    public final FunctionSymbol getDBAsText() {
        return delegate.getDBAsText();
    }

    @Override
    public final FunctionSymbol getDBSTFlipCoordinates() {
        return delegate.getDBSTFlipCoordinates();
    }

    @Override
    public final FunctionSymbol getDBBuffer() {
        return delegate.getDBBuffer();
    }

    @Override
    public final FunctionSymbol getDBIntersection() {
        return delegate.getDBIntersection();
    }

    @Override
    public final FunctionSymbol getDBBoundary() {
        return delegate.getDBBoundary();
    }

    @Override
    public final FunctionSymbol getDBSymDifference() {
        return delegate.getDBSymDifference();
    }

    @Override
    public final FunctionSymbol getDBUnion() {
        return delegate.getDBUnion();
    }

    @Override
    public final FunctionSymbol getDBEnvelope() {
        return delegate.getDBEnvelope();
    }

    @Override
    public final FunctionSymbol getDBConvexHull() {
        return delegate.getDBConvexHull();
    }

    @Override
    public final FunctionSymbol getDBDifference() {
        return delegate.getDBDifference();
    }

    @Override
    public final DBBooleanFunctionSymbol getDBRelate() {
        return delegate.getDBRelate();
    }

    @Override
    public final FunctionSymbol getDBRelateMatrix() {
        return delegate.getDBRelateMatrix();
    }

    @Override
    public final FunctionSymbol getDBGetSRID() {
        return delegate.getDBGetSRID();
    }

    /**
     * Interval-difference symbols between dates or datetimes come from the delegate in each unit.
     */
    @Override
    public final DBFunctionSymbol getDBWeeksBetweenFromDateTime() {
        return delegate.getDBWeeksBetweenFromDateTime();
    }

    @Override
    public final DBFunctionSymbol getDBWeeksBetweenFromDate() {
        return delegate.getDBWeeksBetweenFromDate();
    }

    @Override
    public final DBFunctionSymbol getDBDaysBetweenFromDateTime() {
        return delegate.getDBDaysBetweenFromDateTime();
    }

    @Override
    public final DBFunctionSymbol getDBDaysBetweenFromDate() {
        return delegate.getDBDaysBetweenFromDate();
    }

    @Override
    public final DBFunctionSymbol getDBHoursBetweenFromDateTime() {
        return delegate.getDBHoursBetweenFromDateTime();
    }

    @Override
    public final DBFunctionSymbol getDBMinutesBetweenFromDateTime() {
        return delegate.getDBMinutesBetweenFromDateTime();
    }

    @Override
    public final DBFunctionSymbol getDBSecondsBetweenFromDateTime() {
        return delegate.getDBSecondsBetweenFromDateTime();
    }

    @Override
    public final DBFunctionSymbol getDBMillisBetweenFromDateTime() {
        return delegate.getDBMillisBetweenFromDateTime();
    }

    /**
     * The JSON path list is handed over unchanged for both the element and the text-element forms.
     */
    @Override
    public final DBFunctionSymbol getDBJsonElt(ImmutableList<String> path) {
        return delegate.getDBJsonElt(path);
    }

    @Override
    public final DBFunctionSymbol getDBJsonEltAsText(ImmutableList<String> path) {
        return delegate.getDBJsonEltAsText(path);
    }

    /**
     * These four JSON type tests throw UnsupportedOperationException for any booleanType, so a
     * caller gets no symbol for them.
     */
    public final DBBooleanFunctionSymbol getDBJsonIsNumber(DBTermType booleanType) {
        throw new UnsupportedOperationException("The function DBJsonIsNumber is not yet supported");
    }

    public final DBBooleanFunctionSymbol getDBJsonIsBoolean(DBTermType booleanType) {
        throw new UnsupportedOperationException("The function DBJsonIsBoolean is not yet supported");
    }

    public final DBBooleanFunctionSymbol getDBJsonIsScalar(DBTermType booleanType) {
        throw new UnsupportedOperationException("The function DBJsonIsScalar is not yet supported");
    }

    public final DBBooleanFunctionSymbol getDBIsArray(DBTermType booleanType) {
        throw new UnsupportedOperationException("The function DBJsonIsArray is not yet supported");
    }

    /**
     * Array access and IRI safeness declarations are taken from the delegate as they are.
     */
    @Override
    public final DBFunctionSymbol getDBArrayAccess() {
        return delegate.getDBArrayAccess();
    }

    @Override
    public final IRISafenessDeclarationFunctionSymbol getIRISafenessDeclaration() {
        return delegate.getIRISafenessDeclaration();
    }

    /**
     * The check-and-convert symbols, for boolean, floating point, decimal, integer, string, date
     * and datetime, all forward unchanged.
     */
    @Override
    public final DBFunctionSymbol checkAndConvertBoolean() {
        return delegate.checkAndConvertBoolean();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertBooleanFromString() {
        return delegate.checkAndConvertBooleanFromString();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertDouble() {
        return delegate.checkAndConvertDouble();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertFloat() {
        return delegate.checkAndConvertFloat();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertFloatFromBoolean() {
        return delegate.checkAndConvertFloatFromBoolean();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertFloatFromDouble() {
        return delegate.checkAndConvertFloatFromDouble();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertFloatFromNonFPNumeric() {
        return delegate.checkAndConvertFloatFromNonFPNumeric();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertDecimal() {
        return delegate.checkAndConvertDecimal();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertDecimalFromBoolean() {
        return delegate.checkAndConvertDecimalFromBoolean();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertInteger() {
        return delegate.checkAndConvertInteger();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertIntegerFromBoolean() {
        return delegate.checkAndConvertIntegerFromBoolean();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertStringFromDecimal() {
        return delegate.checkAndConvertStringFromDecimal();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertDateTimeFromDate() {
        return delegate.checkAndConvertDateTimeFromDate();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertDateTimeFromString() {
        return delegate.checkAndConvertDateTimeFromString();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertDateFromDatetime() {
        return delegate.checkAndConvertDateFromDatetime();
    }

    @Override
    public final DBFunctionSymbol checkAndConvertDateFromString() {
        return delegate.checkAndConvertDateFromString();
    }

    /**
     * Week, quarter, decade, century, millennium, millisecond and microsecond extractors are what
     * getExtractFunctionSymbol returns for those part names.
     */
    @Override
    public final DBFunctionSymbol getDBWeek() {
        return delegate.getDBWeek();
    }

    @Override
    public final DBFunctionSymbol getDBQuarter() {
        return delegate.getDBQuarter();
    }

    @Override
    public final DBFunctionSymbol getDBDecade() {
        return delegate.getDBDecade();
    }

    @Override
    public final DBFunctionSymbol getDBCentury() {
        return delegate.getDBCentury();
    }

    @Override
    public final DBFunctionSymbol getDBMillennium() {
        return delegate.getDBMillennium();
    }

    @Override
    public final DBFunctionSymbol getDBMilliseconds() {
        return delegate.getDBMilliseconds();
    }

    @Override
    public final DBFunctionSymbol getDBMicroseconds() {
        return delegate.getDBMicroseconds();
    }

    /**
     * Forwards to the delegate. The DATE_TRUNC name lookup does not go through here; it returns
     * the shared symbol, whose lambda calls termFactory.getDBDateTrunc instead.
     */
    @Override
    public final DBFunctionSymbol getDBDateTrunc(String datePart) {
        return delegate.getDBDateTrunc(datePart);
    }

    /**
     * The arity comes straight from the name lookup. For example, substring(s, 2) has arity 2 and
     * maps to getDBSubString2, while a four-argument call throws RuntimeException.
     */
    private DBFunctionSymbol getSubstringFunctionSymbol(int arity) {
        if (arity == 2)
            return delegate.getDBSubString2();
        else if (arity == 3)
            return delegate.getDBSubString3();
        else {
            throw new RuntimeException("The arity of substring function in Postgres should be either 2 or 3");
        }
    }

    /**
     * A fresh symbol on each call with fixed arity 2 and the root type as parameter type. Its
     * lambda discards the terms and passes a NULL constant to next, so format_type(x, y) always
     * becomes NULL.
     */
    private NullableBinaryDBFunction createFormatTypeFunctionSymbol() {
        return new NullableBinaryDBFunction(
                this,
                "format_type",
                2,
                dbTypeFactory.getDBStringType(),
                false,
                dbTypeFactory.getAbstractRootDBType(),
                (terms, next, termFactory) -> next.apply(termFactory.getNullConstant())
        );
    }

    /**
     * Built like format_type, but with the caller's arity, so pg_get_expr with two or three
     * arguments is accepted. Either way it yields the NULL constant.
     */
    private NullableNaryDBFunction createPgGetExprFunctionSymbol(int expectedArity) {
        return new NullableNaryDBFunction(
                this,
                "pg_get_expr",
                expectedArity,
                dbTypeFactory.getDBStringType(),
                false,
                dbTypeFactory.getAbstractRootDBType(),
                (terms, next, termFactory) -> next.apply(termFactory.getNullConstant())
        );
    }

    /**
     * This builds a nullary symbol with a string result. Its lambda ignores the terms and hands
     * the fixed string value to next.
     */
    private NullFreeNullaryDBFunction createConstantStringFunctionSymbol(String functionName, String value) {
        // Arity 0 and a new instance per lookup: CURRENT_SCHEMA yields 'public', and VERSION
        // yields versionString.
        return new NullFreeNullaryDBFunction(
                this,
                functionName,
                0,
                dbTypeFactory.getDBStringType(),
                false,
                dbTypeFactory.getAbstractRootDBType(),
                (terms, next, termFactory) -> next.apply(termFactory.getDBStringConstant(value))
        );
    }

    /**
     * pg_get_userbyid(oid): its lambda ignores the term and hands databaseUserName to next.
     */
    private NullFreeNaryDBFunction createOwnerNameFunctionSymbol() {
        // Arity 1, so only the one-argument form matches. The lambda reads the final field
        // databaseUserName each time, so any oid gives "postgres".
        return new NullFreeNaryDBFunction(
                this,
                "pg_get_userbyid",
                1,
                dbTypeFactory.getDBStringType(),
                false,
                dbTypeFactory.getAbstractRootDBType(),
                (terms, next, termFactory) -> next.apply(termFactory.getDBStringConstant(databaseUserName))
        );
    }

    /**
     * pg_table_is_visible(oid), a boolean symbol so that it can stand as a condition; its lambda
     * hands the constant true to next.
     */
    private DBBooleanFunctionSymbol createVisibilityFunctionSymbol() {
        // Unlike the other catalog builders, this one does not pass this. Its one-element
        // parameter list fixes the arity at 1, and the empty braces create an anonymous subclass
        // of DBBooleanFunctionSymbolWithSerializerImpl.
        return new DBBooleanFunctionSymbolWithSerializerImpl(
                "pg_table_is_visible",
                ImmutableList.of(dbTypeFactory.getAbstractRootDBType()),
                dbTypeFactory.getDBBooleanType(),
                false,
                (terms, next, termFactory) -> next.apply(termFactory.getDBBooleanConstant(true))
        ) {
        };
    }

    /**
     * Builds a boolean symbol with arity 3 whose lambda always passes true to next. So
     * has_table_privilege('u', 't', 'SELECT') becomes the constant true for any user, object or
     * privilege.
     */
    private NullFreeNaryDBFunction createHasPrivilegeFunctionSymbol(String functionName, int expectedArity, boolean throwsException) {
        return new NullFreeNaryDBFunction(
                this,
                functionName,
                3,
                dbTypeFactory.getDBBooleanType(),
                false,
                dbTypeFactory.getAbstractRootDBType(),
                (terms, next, termFactory) -> next.apply(termFactory.getDBBooleanConstant(true))
        );
    }



}
