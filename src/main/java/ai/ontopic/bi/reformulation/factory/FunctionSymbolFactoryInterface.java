package ai.ontopic.bi.reformulation.factory;

import ai.ontopic.bi.reformulation.functionsymbol.HasTemplateFunctionSymbol;
import ai.ontopic.bi.reformulation.functionsymbol.LexExtractFunctionSymbol;

import it.unibz.inf.ontop.model.term.functionsymbol.BooleanFunctionSymbol;
import it.unibz.inf.ontop.model.type.RDFTermType;

/**
 * Creates the function symbols used in reformulation, each one parameterised by an RDF term type
 * or a template string.
 */
public interface FunctionSymbolFactoryInterface
{
    LexExtractFunctionSymbol createLexExtractFunctionSymbol(RDFTermType rdfTermType);
    HasTemplateFunctionSymbol createHasTemplateFunctionSymbol(String template);
    BooleanFunctionSymbol getNotCreatedFromConstantOrTemplateFunctionSymbol();
}
