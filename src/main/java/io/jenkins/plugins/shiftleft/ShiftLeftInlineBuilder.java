/*
 * Jenkins build step that reads a list of template paths from the workspace and sends each
 * template with a supported extension to a remote scan service. It then polls each scan until it
 * settles and fails the build if any file had violations. perform drives the flow.
 * fetchAccessToken must run before the first submit, because it stores the token in the run's
 * EnvVars under x-access-token, and every later submit and poll reads it from there. A 401
 * refreshes that token and retries once, and a 429 on submit waits a minute and resubmits.
 */
package io.jenkins.plugins.shiftleft;

import static io.jenkins.plugins.shiftleft.ShiftLeftInlineConstants.*;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import jenkins.tasks.SimpleBuildStep;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;
import org.springframework.core.io.AbstractResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Build step that submits the templates listed for the build to the MVISION
 * cloud for scanning and fails the build when policy violations are found.
 */
public class ShiftLeftInlineBuilder extends Builder implements SimpleBuildStep {

    /**
     * When false, perform only logs that the integration is disabled and makes no requests.
     */
    private boolean enableShiftLeft;

    /**
     * Lowercased and appended as the service query value of the submit URL.
     */
    private String cloudServiceProvider;

    /**
     * Base URL that prefixes the token and submit endpoints; the status URL polled later comes
     * whole from the submit response.
     */
    private final String environment;

    /**
     * Jenkins binds job configuration and pipeline arguments to these parameter names, which match
     * the getters below.
     */
    @DataBoundConstructor
    public ShiftLeftInlineBuilder(boolean enableShiftLeft,
                                  String cloudServiceProvider,
                                  String environment) {
        this.enableShiftLeft = enableShiftLeft;
        this.cloudServiceProvider = cloudServiceProvider;
        this.environment = environment;
    }

    public boolean isEnableShiftLeft() {
        return enableShiftLeft;
    }

    public String getCloudServiceProvider() {
        return cloudServiceProvider;
    }

    public String getEnvironment() {
        return environment;
    }

    @Override
    public void perform(@Nonnull Run<?, ?> run,
                        @Nonnull FilePath filePath,
                        @Nonnull Launcher launcher,
                        @Nonnull TaskListener taskListener) throws InterruptedException, IOException {

        if ( isEnableShiftLeft() ) {
            taskListener.getLogger().println(String.format("Initiating Shift Left Inline Integration for cloud " +
                            "service provider: %s on MVISION environment: %s", cloudServiceProvider,
                            environment));


            // Supplies BUILD_NUMBER, the credential variables and the tenant id, and also carries
            // the access token between the methods of this step.
            EnvVars envVars = run.getEnvironment(taskListener);

            // The list file is WORKSPACE/shift_left_<BUILD_NUMBER>.txt, with one template path per
            // line, relative to the workspace. For build 42 it is WORKSPACE/shift_left_42.txt. It is read
            // through filePath, as the workspace may lie on an agent.
            FilePath repoFile = filePath.child(ShiftLeftInlineConstants.FILE_PREFIX +
                    envVars.get(ShiftLeftInlineConstants.BUILD_NUMBER) + ShiftLeftInlineConstants.FILE_FORMAT);
            String repoFileName = repoFile.getRemote();

            List<String> fileContents;
            // try-with-resources closes the stream whether reading succeeds or fails.
            try (InputStream repoFileContent = repoFile.read()) {
                fileContents = IOUtils.readLines(repoFileContent, StandardCharsets.UTF_8);
            } catch (NoSuchFileException e) {
                String message = String.format("File: %s does not exist. Hence shift left integration with McAfee " +
                        "MVISION cloud APIs cannot be performed.", repoFileName);
                taskListener.getLogger().println(message);
                throw new ShiftLeftInlineException(message, e);
            } catch (IOException e) {
                String errorMsg = String.format("Error while reading the content of the file: %s", repoFileName);
                taskListener.getLogger().println(errorMsg);
                throw new ShiftLeftInlineException(errorMsg, e);
            }

            // An empty list file fetches no token, sends nothing and lets the build pass.
            if ( CollectionUtils.isNotEmpty(fileContents) ) {
                // One RestTemplate and ObjectMapper are shared by the token, submit and poll calls
                // for all files.
                RestTemplate restTemplate = new RestTemplate();
                ObjectMapper objectMapper = new ObjectMapper();
                // The token is fetched once before the loop; a failure here throws and no file is
                // submitted.
                fetchAccessToken(taskListener, envVars, restTemplate, objectMapper);
                // Holds the file names reported by the service, not the lines of the list file.
                List<String> violatedFiles = Lists.newArrayList();
                for( String fileName : fileContents ) {

                    // getExtension returns the text after the last dot, compared case-sensitively:
                    // "infra/main.tf" is scanned, while "main.TF" or "Dockerfile" (empty
                    // extension) is skipped without a log line.
                    if ( Arrays.asList(SUPPORTED_FILE_EXTENSION).contains(FilenameUtils.getExtension(fileName)) ) {
                        objectMapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
                        ResponseEntity<String> response = submitFileForScan(taskListener, envVars, filePath,
                                fileName, restTemplate, objectMapper, false);

                        // A null response skips this file without polling.
                        if ( Objects.isNull(response) ) {
                            continue;
                        }
                        @SuppressWarnings("unchecked")
                        Map<String, String> submitResponse = objectMapper.readValue(response.getBody(), Map.class);
                        String status = submitResponse.get(STATUS);
                        String message = submitResponse.get(MESSAGE);

                        // A Failure status, in any letter case, ends the whole step, so later
                        // files in the list are not submitted.
                        if ( status.equalsIgnoreCase(FAILURE) ) {
                            throw new ShiftLeftInlineException(message);
                        }
                        // Allows one token refresh per run of consecutive 401 replies while
                        // polling this file.
                        boolean tokenRefreshed = false;
                        while (true) {
                            // Headers are rebuilt on each pass so a token refreshed into envVars
                            // is sent on the next poll.
                            HttpHeaders requestHeaders = new HttpHeaders();
                            requestHeaders.add(X_ACCESS_TOKEN, envVars.get(X_ACCESS_TOKEN));
                            requestHeaders.setContentType(MediaType.APPLICATION_JSON);
                            HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(requestHeaders);
                            ResponseEntity<String> statusResponse;
                            try {
                                // The wait comes before every poll, the first included, so a scan
                                // that answers on the third poll costs about 90 seconds.
                                TimeUnit.SECONDS.sleep(30);
                                taskListener.getLogger().println(String.format("Checking the status for the file: " +
                                        "%s", fileName));
                                statusResponse = restTemplate.exchange(message, HttpMethod.GET, request,
                                        String.class);
                            } catch (RestClientException e) {
                                // A 401 refreshes the token and polls again. A second 401 in a row, like
                                // any other REST error, is logged and rethrown, which ends the step.
                                if ( e instanceof HttpClientErrorException && !tokenRefreshed &&
                                        ((HttpClientErrorException) e).getRawStatusCode() == HttpStatus.UNAUTHORIZED.value() ) {
                                    fetchAccessToken(taskListener, envVars, restTemplate, objectMapper);
                                    tokenRefreshed = true;
                                    continue;
                                }
                                taskListener.getLogger().println(String.format("Error while getting the status of the scan for file: %s for scan with exception: %s", fileName, e));
                                throw e;
                            }
                            // A successful poll clears the flag, so a later 401 for the same file
                            // may refresh the token again.
                            tokenRefreshed = false;
                            @SuppressWarnings("unchecked")
                            Map<String, String> scanEvalResponse =
                                    objectMapper.readValue(statusResponse.getBody(), Map.class);
                            // Submitted and In Progress are matched exactly, unlike Failure below,
                            // and either one keeps the loop polling.
                            if (
                                    Arrays.asList(SUBMITTED, IN_PROGRESS).contains(scanEvalResponse.get(STATUS))) {
                                taskListener.getLogger()
                                        .println(scanEvalResponse.get(MESSAGE));
                                continue;
                            } else if ( scanEvalResponse.get(STATUS).equalsIgnoreCase(FAILURE) ) {
                                throw new ShiftLeftInlineException(scanEvalResponse.get(MESSAGE));
                            } else {
                                // Although the map is declared with String values, erasure lets
                                // Jackson put a nested object under message; convertValue turns it
                                // into a map with violation_count, policies_violated and
                                // file_name.
                                @SuppressWarnings("unchecked")
                                Map<String, Object> violationDetails =
                                        objectMapper.convertValue(scanEvalResponse.get(MESSAGE), Map.class);
                                // Jackson yields Integer for a JSON whole number that fits in an
                                // int, which this cast relies on.
                                Integer violationCount = (Integer) violationDetails.get(VIOLATION_COUNT);
                                List<String> policiesViolated = (List<String>) violationDetails.get(POLICIES_VIOLATED);
                                String file_name = violationDetails.get("file_name").toString();
                                // A positive count is recorded and logged as an error, but the
                                // loop moves on to the next file, so every listed file is scanned
                                // before the build fails.
                                if ( violationCount > 0 ) {
                                    violatedFiles.add(file_name);
                                    taskListener.error(String.format("%s violations were found for the file: %s. Violated" +
                                            " the policies: %s", violationCount, file_name, policiesViolated));
                                    break;
                                } else if ( violationCount == 0 ) {
                                    taskListener.getLogger()
                                            .println(String.format("No violations were found for the file: %s",
                                                    file_name));
                                    break;
                                }
                            }
                        }
                    }
                }
                // One exception at the end names every violating file, e.g. "a.tf, b.yml".
                if ( CollectionUtils.isNotEmpty(violatedFiles) ) {
                    throw new ShiftLeftInlineException(String.format("Failing the build, since violations were" +
                            " found for the files: %s.", Joiner.on(", ").join(violatedFiles)));
                }
            }
        } else {
            taskListener.getLogger().println("Shift Left Inline Integration is not Enabled");
        }
    }

    /**
     * Posts the template as multipart field templateFile to environment + SUBMIT_SCAN_ENDPOINT +
     * lowercased provider, e.g. "AWS" gives "...scan?service=aws". The path is resolved against
     * the workspace filePath, which may lie on an agent.
     */
    private ResponseEntity<String> submitFileForScan(@Nonnull TaskListener taskListener,
                                                     EnvVars envVars, FilePath workspace, String fileName,
                                                     RestTemplate restTemplate,
                                                     ObjectMapper objectMapper, boolean tokenRefreshed)
            throws InterruptedException {
        // Multipart content type, since the template travels as a file part rather than as JSON.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.add(X_ACCESS_TOKEN, envVars.get(X_ACCESS_TOKEN));
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // The list entry is resolved against the workspace, so "env/main.tf" becomes
        // WORKSPACE/env/main.tf.
        FilePath file = workspace.child(fileName);
        // Resource that streams the template from the workspace FilePath; Spring's multipart
        // writer uses getFilename as the part's file name.
        body.add(TEMPLATE_FILE, new AbstractResource() {
            @Override
            public String getFilename() {
                return file.getName();
            }

            @Override
            public String getDescription() {
                return file.getRemote();
            }

            // An unknown length, so the template is not read once more only to count its bytes.
            @Override
            public long contentLength() {
                return -1;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                try {
                    // Each call opens a new stream, and the multipart writer reads and closes it.
                    return file.read();
                } catch (InterruptedException e) {
                    // getInputStream may only throw IOException, so an interrupt is wrapped in
                    // one.
                    throw new IOException(e);
                }
            }
        });
        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);
        ResponseEntity<String> response = null;
        try {
            response = restTemplate.postForEntity(environment + SUBMIT_SCAN_ENDPOINT +
                    cloudServiceProvider.toLowerCase(), requestEntity, String.class);
        } catch (RestClientException e) {
            if ( e instanceof HttpClientErrorException && !tokenRefreshed &&
                    ((HttpClientErrorException) e).getRawStatusCode() == HttpStatus.UNAUTHORIZED.value() ) {
                // On 401 a new token is fetched and the same file is submitted again, once.
                fetchAccessToken(taskListener, envVars, restTemplate, objectMapper);
                return submitFileForScan(taskListener, envVars, workspace, fileName, restTemplate,
                        objectMapper, true);
            } else if ( e instanceof HttpClientErrorException &&
                    ((HttpClientErrorException) e).getRawStatusCode() == HttpStatus.TOO_MANY_REQUESTS.value() ) {
                // The default error handler throws on 429, so the retry below is handed the status here.
                response = new ResponseEntity<>(HttpStatus.TOO_MANY_REQUESTS);
            } else {
                taskListener.getLogger().println(String.format("Error while submitting the file: %s for scan due to : %s",
                        fileName, e.getMessage()));
                throw e;
            }
        }
        // A 429 waits one minute and resubmits with the refresh flag cleared, and this repeats for
        // as long as 429 comes back.
        if ( response != null && response.getStatusCode() == HttpStatus.TOO_MANY_REQUESTS ) {
            TimeUnit.MINUTES.sleep(1);
            return submitFileForScan(taskListener, envVars, workspace, fileName, restTemplate,
                    objectMapper, false);
        } else {
            // Any response that reaches here, other than 429, is logged as submitted and returned
            // for perform to parse.
            taskListener.getLogger().println(String.format("Successfully submitted the file: %s for scan", fileName));
        }
        return response;
    }

    /**
     * Sends the username, password and tenant id from the build variables as headers in a POST to
     * environment + OAUTH_ENDPOINT, then stores the returned access_token in envVars under
     * x-access-token.
     */
    private void fetchAccessToken(@Nonnull TaskListener taskListener, EnvVars envVars, RestTemplate restTemplate,
                                  ObjectMapper objectMapper) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add(X_AUTH_USERNAME, envVars.get(MVISION_USERNAME));
        headers.add(X_AUTH_PASSWORD, envVars.get(MVISION_PASSWORD));
        // The tenant id is read from a build variable of the same name as the header.
        headers.add(BPS_TENANT_ID, envVars.get(BPS_TENANT_ID));

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(headers);
        ResponseEntity<String> response = null;
        try {
            response = restTemplate.exchange(environment + OAUTH_ENDPOINT, HttpMethod.POST, request,
                    String.class);
        } catch (RestClientException e) {
            String errorMsg = String.format("Unable to fetch access token for user: %s",
                    envVars.get(MVISION_USERNAME));
            taskListener.getLogger().println(errorMsg);
            throw new ShiftLeftInlineException(errorMsg);
        }
        // Only 200 counts as success; any other status that did not throw is treated as a failed
        // login.
        if ( response != null && response.getStatusCode() == HttpStatus.OK ) {
            Map<String, String> tokenResponse = null;
            try {
                tokenResponse = objectMapper.readValue(response.getBody(), Map.class);
            } catch (IOException e) {
                String errorMsg = String.format("Unable to parse the access token for user: %s",
                        envVars.get(MVISION_USERNAME));
                taskListener.getLogger().println(errorMsg);
                throw new ShiftLeftInlineException(errorMsg);
            }
            if ( MapUtils.isNotEmpty(tokenResponse) ) {
                // Overwrites any earlier token, so after a refresh the very next submit or poll
                // sends the new one.
                envVars.put(X_ACCESS_TOKEN, tokenResponse.get(ACCESS_TOKEN));
                taskListener.getLogger().println(String.format("Successfully received the access token for user:" +
                        " %s", envVars.get(MVISION_USERNAME)));
            }
        } else {
            String errorMsg = String.format("Unable to fetch access token for user: %s",
                    envVars.get(MVISION_USERNAME));
            taskListener.getLogger().println(errorMsg);
            throw new ShiftLeftInlineException(errorMsg);
        }
    }

    @Symbol("greet")
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        /**
         * Offered to every project type.
         */
        public boolean isApplicable(Class<? extends AbstractProject> aClass) {
            return true;
        }

        /**
         * Label shown for this step in the job configuration page.
         */
        public String getDisplayName() {
            return "McAfee MVISION Cloud's - Shift Left Inline Integration";
        }
    }
}
