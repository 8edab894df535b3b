/*
 * Publishes OpenAPI metadata as a bean for whatever serves the API description: a title, a
 * description, a version string and a link to external documentation, all fixed in code.
 */
package ai.ontopic.server.beans;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@SuppressWarnings({"SpringJavaInjectionPointsAutowiringInspection", "SpringJavaAutowiredFieldsWarningInspection"})
@Component
public class APIMetadataComponent
{

	@Bean
	public OpenAPI ontopicServerOpenAPI()
	{
		return new OpenAPI().info(new Info().title("Acme Server API")
				.description("Acme Server manages Virtual Knowledge Graphs (VKGs) and deploy them as SPARQL and SQL endpoints")
				.version("v0.1.0")
		) .externalDocs(new ExternalDocumentation()
				.description("Documentation")
				.url("https://docs.acme.example")
		);
	}
}
