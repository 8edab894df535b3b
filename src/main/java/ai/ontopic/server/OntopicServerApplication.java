/*
 * Boots the Spring application, then starts the wire-protocol Service bean on a background thread
 * so that main does not block on it. If that start fails, the stack trace is printed and the whole
 * Spring context is closed. Two beans set up the web layer: one sets the servlet port from the
 * "port" property (8080 by default), and the other registers CORS mappings and the
 * license-checking interceptor. The static context is shared between main and the failure handler,
 * so it is stored before the service is started.
 */
package ai.ontopic.server;

import ai.ontopic.bi.reformulation.server.Service;
import ai.ontopic.server.configuration.LicenseValidator;

import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@SpringBootApplication
public class OntopicServerApplication
{
	/**
	 * Set in main and read by closeContext from the async failure handler; it stays null until
	 * SpringApplication.run returns.
	 */
	private static ConfigurableApplicationContext context;

	public static void main(String[] args)
	{
		context = SpringApplication.run(OntopicServerApplication.class, args);
		// Looking up the bean needs the running context, so this must come after run; whatever
		// Service bean the context defines is started, including a do-nothing one.
		final var service = context.getBean(Service.class);
		// Spawn a thread for the wire server
		CompletableFuture.runAsync(() -> {
			try {
                        service.start();
            } catch (Exception e) {
                        // Wrapping the checked exception lets the lambda fit Runnable, and the
                        // wrapped error then reaches the exceptionally handler below.
                        throw new RuntimeException(e);
             }
		}).exceptionally(e -> {
			// A wire server that fails to start (its port taken, say) stops the server, with the
			// cause printed, instead of being lost.
			e.printStackTrace();
			// Closing the context also stops the HTTP server, so the process does not keep running
			// with only one of its two servers.
			closeContext();
			return null;
		});
	}

	@Bean
	WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> portConfig(@Value("${port:8080}")int port) {
		return factory -> factory.setPort(port);
	}

	@Bean
	public WebMvcConfigurer getConfigurer(
			@Value("${cors-allowed-origins:#{null}}") String[] allowedOrigins,
			@Value("${license:}") String licenseFile,
			@Value("${license-type:ontopic}") String licenseType,
			@Value("${license-failure-caching-duration:${ai.ontopic.server.license-validation.failure-caching-duration}}") int licenseFailureDuration) {
		return new WebMvcConfigurer()
		{
			@Override
			public void addCorsMappings(CorsRegistry registry) {
				// Without the property the array is null (the #{null} default), and no CORS
				// mapping is registered at all.
				if(allowedOrigins != null && allowedOrigins.length > 0) {
					registry.addMapping("/**").allowedOrigins(allowedOrigins);
				}
			}

			@Override
			public void addInterceptors(InterceptorRegistry registry) {
				// The interceptor is registered without path patterns, so every HTTP request
				// passes the license check first; the single validator instance, and so its cached
				// verdict, is shared by all requests.
				registry.addInterceptor(new LicenseValidator(licenseFile, licenseType, licenseFailureDuration));
			}
		};
	}

	private static void closeContext() {
		if (context != null) context.close();
	}
}
