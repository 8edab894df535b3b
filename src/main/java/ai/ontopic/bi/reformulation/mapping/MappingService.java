package ai.ontopic.bi.reformulation.mapping;

import ai.ontopic.bi.reformulation.json.LensResolver;

import com.google.inject.ImplementedBy;

/**
 * The service the BI connector asks for the mapping factory of its SQL endpoints.
 */
@ImplementedBy(LensResolver.class)
public interface MappingService {
}
