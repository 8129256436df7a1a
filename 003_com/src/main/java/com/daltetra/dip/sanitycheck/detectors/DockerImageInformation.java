/*
 * Runs Docker CLI commands against a local image to read its creation timestamp and the product
 * version file stored inside it. Both methods build a ProcessBuilder, pass it to
 * DKUtils.execAndGetOutput and decode the output bytes as UTF-8. Each method treats one specific
 * exit code as an empty Optional. Any other process, I/O or parse failure becomes an
 * ExecutionException. No state is kept between calls.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.jspecify.annotations.NullMarked;
import org.springframework.stereotype.Component;

@NullMarked
@Component
class DockerImageInformation {

    /** empty if image is not found */
    Optional<Instant> getCreationDate(String imageId) throws ExecutionException {
        // The --format template makes inspect print only the Created field, so the output is
        // expected to be a single ISO-8601 instant.
        final var pb = new ProcessBuilder("docker", "image", "inspect", "--format", "{{.Created}}", imageId);
        try {
            final var outputArray = DKUtils.execAndGetOutput(pb);
            if (outputArray.length == 0) {
                throw new ExecutionException("Execution output is empty");
            }
            final var outputString = new String(outputArray, StandardCharsets.UTF_8);
            // trim drops the trailing newline the command prints, which Instant.parse would
            // otherwise reject.
            return Optional.of(Instant.parse(outputString.trim()));
        } catch (DateTimeParseException e) {
            throw new ExecutionException("Unexpected output: " + e.getParsedString());
        } catch (ProcessDiedException e) {
            // Exit code 1 is read as "image not found", giving an empty result; every other exit
            // code is rethrown.
            if (e.getExitCode() == 1) {
                return Optional.empty();
            } else {
                throw new ExecutionException(e);
            }
        } catch (IOException | InterruptedException e) {
            throw new ExecutionException(e);
        }
    }

    /** empty if version info cannot be retrieved */
    Optional<String> getDssVersion(String imageId) throws ExecutionException {
        // Overrides the entrypoint with /bin/cat so the container only prints the version JSON
        // file, passed as cat's argument.
        final var pb = new ProcessBuilder(
                "docker", "run", "-t", "--entrypoint", "/bin/cat", imageId, "/opt/daltetra/dss-version.json");
        try {
            final var outputArray = DKUtils.execAndGetOutput(pb);
            if (outputArray.length == 0) {
                throw new ExecutionException("Execution output is empty");
            }
            final var outputString = new String(outputArray, StandardCharsets.UTF_8);
            // ofNullable turns JSON without a product_version value into an empty result instead
            // of an Optional holding null.
            return Optional.ofNullable(JSON.parse(outputString, DKUApp.DSSVersion.class).product_version);
        } catch (JsonSyntaxException e) {
            throw new ExecutionException("Parse exception: " + e.getMessage());
        } catch (ProcessDiedException e) {
            // Exit code 125 is the code docker run uses when Docker itself fails to start the
            // container; it is mapped to "version unavailable".
            if (e.getExitCode() == 125) {
                return Optional.empty();
            } else {
                throw new ExecutionException(e);
            }
        } catch (IOException | InterruptedException e) {
            throw new ExecutionException(e);
        }
    }
}
