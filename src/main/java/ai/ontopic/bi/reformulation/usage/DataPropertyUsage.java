/*
 * Describes a usage with literal values: their single datatype, its literal constants, and two
 * flags marking rdf:type rules and literal rules.
 */
package ai.ontopic.bi.reformulation.usage;

import com.google.common.collect.ImmutableSet;

import it.unibz.inf.ontop.model.term.RDFLiteralConstant;
import it.unibz.inf.ontop.model.type.RDFDatatype;

/**
 * A property usage whose values are literals of one datatype.
 */
public interface DataPropertyUsage extends PropertyUsage {

    boolean isRdfTypeRule();

    RDFDatatype getDatatype();

    ImmutableSet<RDFLiteralConstant> getLiteralConstants();

    boolean isLiteralRule();
}
