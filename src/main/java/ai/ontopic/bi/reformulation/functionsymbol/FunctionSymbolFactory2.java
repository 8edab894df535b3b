/*
 * Builds the custom function symbols used in reformulation. The constructor reads the DB string
 * and boolean types once from the core type factory and hands them to each symbol it creates.
 * Lex-extract and has-template symbols are built fresh on every call. The
 * not-created-from-constant-or-template symbol is built on the first request, cached, and returned
 * on every later request.
 */
package ai.ontopic.bi.reformulation.functionsymbol;

import it.unibz.inf.ontop.injection.CoreSingletons;
import it.unibz.inf.ontop.model.term.functionsymbol.BooleanFunctionSymbol;
import it.unibz.inf.ontop.model.type.DBTermType;
import it.unibz.inf.ontop.model.type.DBTypeFactory;
import it.unibz.inf.ontop.model.type.RDFTermType;

import ai.ontopic.bi.reformulation.factory.FunctionSymbolFactoryInterface;

public final class FunctionSymbolFactory2 implements FunctionSymbolFactoryInterface {


    private final DBTermType dbStringType;
    private final DBTermType dbBooleanType;
    /**
     * Null until the first call to getNotCreatedFromConstantOrTemplateFunctionSymbol, then holds
     * the one shared instance; it is read and written only under this object's lock.
     */
    private NotCreatedFromConstantOrTemplateFunctionSymbol notCreatedSymbol;

    public FunctionSymbolFactory2(CoreSingletons coreSingletons) {
        DBTypeFactory dbTypeFactory = coreSingletons.getTypeFactory().getDBTypeFactory();
        this.dbStringType = dbTypeFactory.getDBStringType();
        this.dbBooleanType = dbTypeFactory.getDBBooleanType();
    }

    @Override
    public LexExtractFunctionSymbol createLexExtractFunctionSymbol(RDFTermType rdfTermType) {
        return new LexExtractFunctionSymbol(rdfTermType);
    }

    @Override
    public HasTemplateFunctionSymbol createHasTemplateFunctionSymbol(String template) {
        // A new symbol on every call. Its name is "HAS_" plus the template, so two calls with the
        // same template give distinct objects carrying the same name.
        return new HasTemplateFunctionSymbol(template,dbStringType, dbBooleanType);
    }

    @Override
    public synchronized BooleanFunctionSymbol getNotCreatedFromConstantOrTemplateFunctionSymbol() {
        // The method is synchronized, so two threads racing on the first call cannot each build
        // and return a different instance.
        if (notCreatedSymbol == null) {
            notCreatedSymbol = new NotCreatedFromConstantOrTemplateFunctionSymbol(dbStringType, dbBooleanType);
            }

        return notCreatedSymbol;
        }


}
