/*
 * Exposes the SparqlEndpointManager as a bean built from the storage location and the strict flag,
 * each falling back to an ai.ontopic.server.* property. An invalid configuration aborts startup
 * through the constructor's exception.
 */
package ai.ontopic.server.beans;

import ai.ontopic.server.manager.AbstractEndpointManager;
import ai.ontopic.server.manager.SparqlEndpointManager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class SparqlEndpointComponent
{

	@Bean
	public SparqlEndpointManager getSparqlEndpointManager(
			@Value("${storage:${ai.ontopic.server.storage}}") String storage,
			@Value("${strict:${ai.ontopic.server.strict}}") Boolean strict
	) throws AbstractEndpointManager.InvalidEndpointConfigurationException
	{
		return new SparqlEndpointManager(storage, strict);
	}
}
