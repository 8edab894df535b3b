/*
 * Base for information_schema views that are answered by rewriting them into an SQL query over
 * catalog relations, not by constant rows. A subclass passes its query and table name up and lists
 * its columns in getColumns, which columns() and cells() both return unchanged. getQuery fills the
 * query's placeholders with the name given to it.
 */
package ai.ontopic.bi.reformulation.infoschema;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.type.DBTermType;
import ai.ontopic.bi.reformulation.catalog.AbstractDbTypeCatalog;
import ai.ontopic.bi.reformulation.dbtype.DBTermTypeLookup;

/**
 * An information_schema view defined by an SQL query over the pg_catalog relations. The query is
 * a format string whose %1$s is the database (the endpoint) name.
 */
public abstract class InfoSchemaTable extends AbstractDbTypeCatalog implements ColumnTable {

    protected final DBTermType textType;
    protected final DBTermType yesOrNoType;
    protected final DBTermType cardinalNumberType;

    private final String viewQuery;
    private final String tableName;

    protected InfoSchemaTable(CoreSingletons coreSingletons, DBTermTypeLookup dbTypeLookup, String viewQuery, String tableName) {
        super(coreSingletons, dbTypeLookup);
        // The three types are looked up once per instance for subclasses to declare columns with.
        // The lookups run whether or not a subclass uses each type.
        this.textType = dbTypeLookup.lookupType("text");
        this.yesOrNoType = dbTypeLookup.lookupType("yes_or_no");
        this.cardinalNumberType = dbTypeLookup.lookupType("cardinal_number");
        this.viewQuery = viewQuery;
        this.tableName = tableName;
    }

    /**
     * Names and order follow the select list of the query.
     */
    public abstract ImmutableList<Table.Cell<String, DBTermType, Boolean>> getColumns();

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> columns() {
        // columns() and cells() are final and both delegate to getColumns, so a subclass cannot
        // make the two disagree.
        return getColumns();
    }

    @Override
    public final ImmutableList<Table.Cell<String, DBTermType, Boolean>> cells() {
        return getColumns();
    }

    @Override
    public final String getName() {
        return tableName;
    }

    @Override
    public final String getQuery(String schema) {
        // Every %1$s reads the same first argument, so one call fills them all; getQuery("sales")
        // turns each '%1$s' into 'sales'. Any other % in a subclass query is also read as a format
        // specifier.
        return String.format(viewQuery, schema);
    }
}
