/*
 * Base class for catalog tables that resolves a fixed set of database term types by name, once, in
 * its constructor and exposes them to subclasses as fields. Subclasses describe their columns
 * through columns(), building each entry with column() as an immutable cell of name, type and
 * nullable flag. The DBTypeFactory is taken from the type factory held by CoreSingletons, and
 * quoteId wraps an identifier in the quotation string of a given QuotedIDFactory.
 */
package ai.ontopic.bi.reformulation.catalog;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table.Cell;
import com.google.common.collect.Tables;

import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;
import it.unibz.inf.ontop.dbschema.QuotedIDFactory;
import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTypeFactory;

public abstract class AbstractDbTypeCatalog {

    protected final CoreSingletons coreSingletons;
    protected final DBTypeFactory dbTypeFactory;


    private DBTermTypeLookup typeLookup;

    protected final DBTermType int2Type;
    protected final DBTermType int4Type;
    protected final DBTermType float4Type;
    protected final DBTermType int2ArrayType;
    protected final DBTermType relOidType;
    protected final DBTermType nsOidType;
    protected final DBTermType procOidType;
    protected final DBTermType typeOidType;
    protected final DBTermType ownerOidType;
    protected final DBTermType charType;
    /**
     * The fields textTypeL, textTypeM, textTypeN, textTypeO and textTypeS are all looked up under
     * the same name "text", so each holds what the lookup returns for that one name.
     */
    protected final DBTermType textTypeL;
    protected final DBTermType textTypeM;
    protected final DBTermType textTypeN;
    protected final DBTermType textTypeO;
    protected final DBTermType nameType;
    /**
     * Unlike its neighbours, this field is private and not final, so subclasses cannot read it
     * directly.
     */
    private DBTermType timestampType;
    protected final DBTermType timestampTzType;
    protected final DBTermType characterDataType;
    protected final DBTermType textTypeS;
    protected final DBTermType boolType;


    public AbstractDbTypeCatalog(CoreSingletons coreSingletons, DBTermTypeLookup typeLookup) {
        this.coreSingletons = coreSingletons;
        this.dbTypeFactory = coreSingletons.getTypeFactory().getDBTypeFactory();
        this.typeLookup = typeLookup;


        // Every lookup runs in this constructor, so a subclass can read these fields only after
        // its call to super returns.
        int2Type = typeLookup.lookupType("int2");
        int4Type = typeLookup.lookupType("int4");
        float4Type = typeLookup.lookupType("float4");
        // The name "_int2" is the lookup key used for the int2 array type.
        int2ArrayType = typeLookup.lookupType("_int2");

        // all oid columns use the "oid" type
        relOidType = typeLookup.lookupType("oid");
        nsOidType = typeLookup.lookupType("oid");
        procOidType = typeLookup.lookupType("oid");
        typeOidType = typeLookup.lookupType("oid");
        ownerOidType = typeLookup.lookupType("oid");
        charType = typeLookup.lookupType("char");
        textTypeN = typeLookup.lookupType("text");
        textTypeO = typeLookup.lookupType("text");
        textTypeS = typeLookup.lookupType("text");
        nameType = typeLookup.lookupType("name");
        boolType = typeLookup.lookupType("bool");

        timestampType = typeLookup.lookupType("timestamp");
        timestampTzType = typeLookup.lookupType("timestamptz");


        characterDataType = typeLookup.lookupType("character_data");

        textTypeL = typeLookup.lookupType("text");
        textTypeM = typeLookup.lookupType("text");


    }

    /**
     * In each cell, the row key is the column name, the column key is its type, and the value
     * tells whether the column is nullable.
     */
    public abstract ImmutableList<Cell<String, DBTermType, Boolean>> columns();


    /**
     * For example, column("relname", nameType, false) yields a cell with row "relname", column
     * nameType and value false.
     */
    protected static Cell<String, DBTermType, Boolean> column(String name, DBTermType type, boolean nullable) {
        return Tables.immutableCell(name, type, nullable);
    }


    /**
     * The id is placed as given between two copies of the quote string, so with a double-quote
     * string, quoteId("pg_class", f) returns "\"pg_class\"".
     */
    protected static String quoteId(String id, QuotedIDFactory idFactory) {
        String quote = idFactory.getIDQuotationString();
        return quote + id + quote;
    }

}
