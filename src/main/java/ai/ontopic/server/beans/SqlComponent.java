/*
 * Wires the SQL side of the server: the SQL endpoint manager, an optional TLS Authenticator, the
 * Postgres wire-protocol Service, the store of wire users and the extractor of user assignments.
 * The Service bean brings the others together. The wire server finds query engines and authorizes
 * endpoints through the SqlEndpointManager, authenticates through the UserStore and the
 * Authenticator, and asks the Extractor for each user's assignments. When the protocol is
 * disabled, a do-nothing Service is returned so that main can start it all the same.
 */
package ai.ontopic.server.beans;

import ai.ontopic.bi.reformulation.auth.DefaultUserStore;
import ai.ontopic.bi.reformulation.auth.UserStore;
import ai.ontopic.bi.reformulation.core.Extractor;
import ai.ontopic.bi.reformulation.core.ListPair;
import ai.ontopic.bi.reformulation.error.ReformulationException;
import ai.ontopic.bi.reformulation.server.Service;
import ai.ontopic.bi.reformulation.server.WireServer;
import ai.ontopic.bi.reformulation.security.Authenticator;
import ai.ontopic.server.configuration.UserInfo;
import ai.ontopic.server.exceptions.Http401Exception;
import ai.ontopic.server.exceptions.Http403Exception;
import ai.ontopic.server.exceptions.Http404Exception;
import ai.ontopic.server.manager.AbstractEndpointManager;
import ai.ontopic.server.manager.IdentityServiceUserAssignmentExtractor;
import ai.ontopic.server.manager.PostgresScramUserDataProvider;
import ai.ontopic.server.manager.SqlEndpointManager;

import jakarta.annotation.Nullable;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class SqlComponent
{

	@Bean
	public SqlEndpointManager getSQLEndpointManager(
			@Value("${storage:${ai.ontopic.server.storage}}") String storage,
			@Value("${strict:${ai.ontopic.server.strict}}") Boolean strict
	) throws AbstractEndpointManager.InvalidEndpointConfigurationException
	{
		return new SqlEndpointManager(storage, strict);
	}

	@Bean
	public Authenticator getTLSContext(
			@Value("${tls-keystore:#{null}}") String tlsKeyStore,
			@Value("${tls-keystore-password:#{null}}") String tlsKeyStorePassword,
			@Value("${tls-keystore-key-password:${tls-keystore-password:#{null}}}") String tlsKeyStoreKeyPassword,
			@Value("${tls-ca-certificate:#{null}}") String tlsCaCertificate
	) {

		// No keystore means no TLS: the bean is null, which the @Nullable parameter of the
		// wire-server bean accepts.
		if(tlsKeyStore == null || tlsKeyStore.isEmpty()) {
			return null;
		}

		return new Authenticator(tlsKeyStore, tlsKeyStorePassword, tlsKeyStoreKeyPassword, tlsCaCertificate);
	}

	@Bean
	public Service getPGWireProtocolServer(
			@Value("${pg-port:${ai.ontopic.bi.wire.port}}") int pgPort,
			@Value("${enable-pg-wire-protocol:false}") String enablePgWireProtocol,
			@Nullable Authenticator authenticator,
			UserStore userStore,
			SqlEndpointManager sqlEndpointManager,
			Extractor assignmentExtractor
	){
		// A flag: given without a value (empty) or as true, the wire server starts.
		if(enablePgWireProtocol.isEmpty() || Boolean.parseBoolean(enablePgWireProtocol))
		{
			return new WireServer(
					pgPort,
					authenticator,
					userStore,
					sqlEndpointManager::findQueryEngine,
					(user, assignments, endpoint) -> {
						try {
							// The returned endpoint is discarded, because only the exceptions
							// matter here: a lookup that succeeds lets the connection go ahead.
							sqlEndpointManager.getAuthorizedEndpoint(endpoint, new UserInfo(user, assignments.getFirst(), assignments.getSecond()));
						} catch (Http401Exception e) {
							throw new ReformulationException(e.getMessage());
						} catch (Http404Exception | Http403Exception e) {
							// Not-found and forbidden share one message, so a client cannot tell a
							// missing endpoint from one it may not use.
							throw new ReformulationException("The SQL endpoint was not found (not existing or not enough rights)");
						}
					},
					assignmentExtractor
			);
		} else {
			// Disabled: start returns at once and no wire port is opened.
			return () -> {};
		}
	}

	@Bean
	public UserStore getScramUserDataProvider(
			@Value("${only-static-pg-user:false}") String onlyStaticPgUser,
			@Value("${endpoint-security-dir:${ai.ontopic.server.endpoint-security.dir}}") String endpointSecurityDir,
			@Value("${static-pg-user:${ai.ontopic.bi.wire.static-user}}") String staticPgUser,
			@Value("${static-pg-user-verifier:${ai.ontopic.bi.wire.static-user-verifier}}") String staticPgUserVerifier
	) {
		// The same flag rule as for the wire protocol: empty or true keeps only the single static
		// user and its verifier; otherwise user data is read from the endpoint security directory.
		if(onlyStaticPgUser.isEmpty() || Boolean.parseBoolean(onlyStaticPgUser))
		{
			return new DefaultUserStore(staticPgUser, staticPgUserVerifier);
		}
		return new PostgresScramUserDataProvider(endpointSecurityDir);
	}

	@Bean
	public Extractor getUserAssignmentExtractor(
			@Value("${identity-service-url:#{null}}") String identityServiceUrl
	) {
		// Without an identity service, every user name maps to empty assignments.
		if(identityServiceUrl == null) {
			return username -> ListPair.empty();
		}

		return new IdentityServiceUserAssignmentExtractor(identityServiceUrl);
	}
}
