/*
 * Holds SCRAM-SHA-256 verifiers keyed by user name, backed by a JSON file of name-to-digest
 * strings in a security directory. The constructor creates the directory and loads the file if it
 * exists. configure replaces the whole in-memory map and then rewrites the file. Each digest is
 * parsed by VerifierParser, and one unparseable digest rejects the whole map, so a failing
 * configure leaves both the map and the file unchanged.
 */
package ai.ontopic.server.manager;

import ai.ontopic.bi.reformulation.auth.ConfigurableUserStore;
import ai.ontopic.bi.reformulation.auth.VerifierParser;
import ai.ontopic.bi.reformulation.error.ReformulationException;

import com.bolyartech.scram_sasl.server.UserData;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import javax.naming.AuthenticationException;

import lombok.SneakyThrows;

public class PostgresScramUserDataProvider implements ConfigurableUserStore {
  private final Path digestsFile;
  private static final String digestsFileName = "user-digests.json";
  /**
   * configure swaps in a whole new immutable map; the map is never edited in place.
   */
  private ImmutableMap<String, UserData> userData;

  public PostgresScramUserDataProvider(String endpointSecurityDirectory) {
    Path directory = Path.of(endpointSecurityDirectory);
    // The result of mkdirs is ignored, so a directory that already exists is fine.
    directory.toFile().mkdirs();
    this.digestsFile = Path.of(endpointSecurityDirectory, digestsFileName);
    this.userData = loadDigests(digestsFile);
  }

  @Override
  public final void configure(Map<String, String> userDigests) {
    // If saving fails after this, the new users are already live in memory while the file still
    // holds the old ones.
    this.userData = toUserDataMap(userDigests);
    saveDigests(userDigests);
  }

  @Override
  public final ImmutableList<String> getSupportedMechanisms() {
    // The digests are SCRAM-SHA-256 verifiers, the one mechanism the wire server offers.
    return ImmutableList.of("SCRAM-SHA-256");
  }

  @Override
  public final ImmutableList<String> getUsers() {
    // Names come in the map's insertion order.
    return userData.keySet().asList();
  }

  @Override
  @SneakyThrows
  public final UserData findUser(String username) {
    // An unknown name gets the same error text as a bad password pair, naming only the user.
    return Optional.ofNullable(userData.get(username))
        .orElseThrow(() -> new ReformulationException(String.format("Invalid user/password pair (user: %s)", username)));
  }

  @SneakyThrows
  private synchronized void saveDigests(Map<String, String> digests) {
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      File f = digestsFile.toFile();
      if (!f.exists()) {
        f.createNewFile();
      }
      // The raw digest strings are written, not the parsed UserData, so loadDigests can parse them
      // again.
      objectMapper.writeValue(f, digests);
    } catch (IOException e) {
      throw new ReformulationException("Problem in storing user digests: " + e.getMessage());
    }
  }

  @SneakyThrows
  private static ImmutableMap<String, UserData> loadDigests(Path digestsFile) {
    File f = digestsFile.toFile();
    if (f.exists()) {
      ObjectMapper objectMapper = new ObjectMapper();
      try {
        Map<String, String> digests = objectMapper.readValue(f, new TypeReference<>() {});
        return toUserDataMap(digests);
      } catch (Exception e) {
        throw new ReformulationException("Problem in loading the authentications data.");
      }
    }
    else {
      // No file yet means no users.
      return ImmutableMap.of();
    }
  }

  @SneakyThrows
  private static ImmutableMap<String, UserData> toUserDataMap(Map<String, String> digests) {
    ImmutableMap.Builder<String, UserData> builder = ImmutableMap.builder();
    for (var entry : digests.entrySet()) {
      try {
        UserData data = VerifierParser.parseVerifier(entry.getValue());
        builder.put(entry.getKey(), data);
      } catch (AuthenticationException ex) {
        // One bad verifier aborts the whole build; the message names the user, not the digest.
        throw new ReformulationException("Invalid user digest found for " + entry.getKey());
      }
    }
    return builder.build();
  }
}
