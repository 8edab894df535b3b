/*
 * Guice singleton that maps each PgCatalogTable constant to the injected object serving that
 * catalog table. Guice supplies one instance per table type through the constructor, and the
 * resolver only stores them and hands them out. getCatalog covers the catalog tables, returned as
 * PgCatalogSource, while getViewCatalog covers the two view constants, returned as PgViewSource.
 * Each method throws UnsupportedOperationException for constants handled by the other, so callers
 * must know which group a constant belongs to before picking the method.
 */
package ai.ontopic.bi.reformulation.catalog;

import ai.ontopic.bi.reformulation.postgres.PgAttrdefTable;
import ai.ontopic.bi.reformulation.postgres.PgAttributeTable;
import ai.ontopic.bi.reformulation.postgres.PgAuthIdTable;
import ai.ontopic.bi.reformulation.postgres.PgCatalogSource;
import ai.ontopic.bi.reformulation.postgres.PgClassTable;
import ai.ontopic.bi.reformulation.postgres.PgConstraintDetailsTable;
import ai.ontopic.bi.reformulation.postgres.PgConstraintTable;
import ai.ontopic.bi.reformulation.postgres.PgDatabaseTable;
import ai.ontopic.bi.reformulation.postgres.PgDependTable;
import ai.ontopic.bi.reformulation.postgres.PgDescriptionTable;
import ai.ontopic.bi.reformulation.postgres.PgEnumTable;
import ai.ontopic.bi.reformulation.postgres.PgIndexTable;
import ai.ontopic.bi.reformulation.postgres.PgInheritsTable;
import ai.ontopic.bi.reformulation.postgres.PgLanguageTable;
import ai.ontopic.bi.reformulation.postgres.PgNamespaceTable;
import ai.ontopic.bi.reformulation.postgres.PgProcTable;
import ai.ontopic.bi.reformulation.postgres.PgReWriteTable;
import ai.ontopic.bi.reformulation.postgres.PgRolesTable;
import ai.ontopic.bi.reformulation.postgres.PgSettingsTable;
import ai.ontopic.bi.reformulation.postgres.PgShDescriptionTable;
import ai.ontopic.bi.reformulation.postgres.PgTableSpaceTable;
import ai.ontopic.bi.reformulation.postgres.PgTablesTable;
import ai.ontopic.bi.reformulation.postgres.PgTriggerTable;
import ai.ontopic.bi.reformulation.postgres.PgTypeTable;
import ai.ontopic.bi.reformulation.pgviews.PgMatViewsTable;
import ai.ontopic.bi.reformulation.pgviews.PgViewSource;
import ai.ontopic.bi.reformulation.pgviews.PgViewsTable;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * With one resolver per injector, every caller receives the same table instances for a given
 * constant.
 */
@Singleton
public class CatalogTableResolver {


    /**
     * One field per served table, each set once in the constructor and never reassigned.
     */
    private final PgDatabaseTable databaseCatalog;
    private final PgAttributeTable attributeCatalog;
    private final PgAuthIdTable authIdCatalog;
    private final PgClassTable classCatalog;
    private final PgTypeTable typeCatalog;
    private final PgNamespaceTable namespaceCatalog;
    private final PgTablesTable tablesCatalog;
    private final PgDescriptionTable descriptionCatalog;
    private final PgAttrdefTable attrdefCatalog;
    private final PgTableSpaceTable tableSpaceCatalog;
    private final PgRolesTable rolesCatalog;
    private final PgInheritsTable inheritsCatalog;
    private final PgIndexTable indexCatalog;
    private final PgConstraintTable constraintCatalog;
    private final PgProcTable procCatalog;
    private final PgEnumTable enumCatalog;
    private final PgConstraintDetailsTable constraintDetailsCatalog;
    private final PgShDescriptionTable shDescriptionCatalog;
    private final PgDependTable dependCatalog;
    private final PgReWriteTable reWriteCatalog;
    private final PgTriggerTable triggerCatalog;
    private final PgLanguageTable languageCatalog;
    private final PgSettingsTable settingsCatalog;
    private final PgViewsTable viewsCatalog;
    private final PgMatViewsTable matViewsCatalog;


    /**
     * Guice matches these parameters by type, so their order carries no meaning. Note that
     * constraintCatalog comes before indexCatalog here, unlike in the field list, and that the
     * parameter tableCatalog is stored in tablesCatalog; a direct call by hand must follow this
     * parameter order.
     */
    @Inject
    public CatalogTableResolver(PgDatabaseTable databaseCatalog,
                                PgAttributeTable attributeCatalog,
                                PgAuthIdTable authIdCatalog,
                                PgClassTable classCatalog,
                                PgTypeTable typeCatalog,
                                PgNamespaceTable namespaceCatalog,
                                PgTablesTable tableCatalog,
                                PgDescriptionTable descriptionCatalog,
                                PgAttrdefTable attrdefCatalog,
                                PgTableSpaceTable tableSpaceCatalog,
                                PgRolesTable rolesCatalog,
                                PgInheritsTable inheritsCatalog,
                                PgConstraintTable constraintCatalog,
                                PgIndexTable indexCatalog,
                                PgProcTable procCatalog,
                                PgEnumTable enumCatalog,
                                PgConstraintDetailsTable constraintDetailsCatalog,
                                PgShDescriptionTable shDescriptionCatalog,
                                PgDependTable dependCatalog,
                                PgReWriteTable reWriteCatalog,
                                PgTriggerTable triggerCatalog,
                                PgLanguageTable languageCatalog,
                                PgSettingsTable settingsCatalog,
                                PgViewsTable viewsCatalog,
                                PgMatViewsTable matViewsCatalog
    ) {

        this.attributeCatalog = attributeCatalog;
        this.databaseCatalog = databaseCatalog;
        this.typeCatalog = typeCatalog;
        this.namespaceCatalog = namespaceCatalog;
        this.classCatalog = classCatalog;
        this.tablesCatalog = tableCatalog;
        this.descriptionCatalog = descriptionCatalog;
        this.attrdefCatalog = attrdefCatalog;
        this.tableSpaceCatalog = tableSpaceCatalog;
        this.rolesCatalog = rolesCatalog;
        this.constraintCatalog = constraintCatalog;
        this.inheritsCatalog = inheritsCatalog;
        this.indexCatalog = indexCatalog;
        this.procCatalog = procCatalog;
        this.enumCatalog = enumCatalog;
        this.dependCatalog = dependCatalog;
        this.shDescriptionCatalog = shDescriptionCatalog;
        this.constraintDetailsCatalog = constraintDetailsCatalog;
        this.reWriteCatalog = reWriteCatalog;
        this.triggerCatalog = triggerCatalog;
        this.languageCatalog = languageCatalog;
        this.settingsCatalog = settingsCatalog;
        this.viewsCatalog = viewsCatalog;
        this.matViewsCatalog = matViewsCatalog;

        this.authIdCatalog = authIdCatalog;
    }

    /**
     * The method returns the stored instance unchanged, so repeated calls with the same constant
     * yield the same object; for example, getCatalog(PgCatalogTable.PgClass) returns classCatalog.
     * A null argument makes the enum switch throw NullPointerException.
     */
    public final PgCatalogSource getCatalog(PgCatalogTable table) {
        switch (table) {
            case PgDatabase:
                return databaseCatalog;
            case PgClass:
                return classCatalog;
            case PgAttribute:
                return attributeCatalog;
            case PgAuthIdTable:
                return authIdCatalog;
            case PgType:
                return typeCatalog;
            case PgNameSpace:
                return namespaceCatalog;
            case PgTables:
                return tablesCatalog;
            case PgDescription:
                return descriptionCatalog;
            case PgAttrdef:
                return attrdefCatalog;
            case PgTableSpace:
                return tableSpaceCatalog;
            case PgRoles:
                return rolesCatalog;
            case PgInherits:
                return inheritsCatalog;
            case PgIndex:
                return indexCatalog;
            case PgConstraint:
                return constraintCatalog;
            case PgProc:
                return procCatalog;
            case PgEnum:
                return enumCatalog;
            case PgConstraintDetails:
                return constraintDetailsCatalog;
            case PgShDescription:
                return shDescriptionCatalog;
            case PgDepend:
                return dependCatalog;
            case PgReWrite:
                return reWriteCatalog;
            case PgTrigger:
                return triggerCatalog;
            case PgLanguage:
                return languageCatalog;
            case PgSettings:
                return settingsCatalog;
            // This branch is reached for PgViews and PgMatViews, which getViewCatalog serves, and
            // for any constant later added to PgCatalogTable without a case here.
            default:
                throw new UnsupportedOperationException("The requested table catalog is not defined yet.");
        }
    }


    /**
     * Only the two view constants have cases here, and their objects must be PgViewSource rather
     * than PgCatalogSource.
     */
    public final PgViewSource getViewCatalog(PgCatalogTable table) {
        switch (table) {
            case PgViews:
                return viewsCatalog;
            case PgMatViews:
                return matViewsCatalog;
            // This branch is reached for every one of the 23 constants handled by getCatalog.
            default:
                throw new UnsupportedOperationException("The requested table catalog is not defined yet.");
        }
    }

}
