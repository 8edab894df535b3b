/*
 * Declares reading Ontop lenses as a stream from a character reader against an OBDA specification.
 */
package ai.ontopic.bi.reformulation.lens;

import it.unibz.inf.ontop.dbschema.Lens;
import it.unibz.inf.ontop.spec.OBDASpecification;

import java.io.Reader;
import java.util.stream.Stream;

public interface LensStreamReader {
    Stream<Lens> streamLenses(
            OBDASpecification specification,
            Reader lensText
    );
}
