/*
 * String keys shared with the builder: endpoint paths joined to the configured base URL, HTTP
 * header names, build variable names, JSON field names and status values in scan replies, and the
 * parts of the list file's name.
 */
package io.jenkins.plugins.shiftleft;

public class ShiftLeftInlineConstants {
    /**
     * Credentials travel in headers, so only the grant type sits in this query string.
     */
    public static final String OAUTH_ENDPOINT = "/neo/neo-auth-service/oauth/token?grant_type=password";
    public static final String X_AUTH_USERNAME = "x-auth-username";
    public static final String X_AUTH_PASSWORD = "x-auth-password";

    public static final String BPS_TENANT_ID = "BPS-TENANT-ID";
    public static final String WORKSPACE = "WORKSPACE";
    public static final String BUILD_NUMBER = "BUILD_NUMBER";
    public static final String FILE_FORMAT = ".txt";

    public static final String MVISION_USERNAME = "MVISION_USERNAME";
    public static final String MVISION_PASSWORD = "MVISION_PASSWORD";

    public static final String X_ACCESS_TOKEN = "x-access-token";
    public static final String TEMPLATE_FILE = "templateFile";

    public static final String SUBMIT_SCAN_ENDPOINT = "/neo/config-audit/devops/v1/scan?service=";
    public static final String ACCESS_TOKEN = "access_token";

    public static final String STATUS = "status";
    public static final String MESSAGE = "message";
    /**
     * The builder matches Failure in any letter case, but Submitted and In Progress exactly.
     */
    public static final String FAILURE = "Failure";
    public static final String IN_PROGRESS = "In Progress";

    public static final String SUBMITTED = "Submitted";
    public static final String VIOLATION_COUNT = "violation_count";
    public static final String POLICIES_VIOLATED = "policies_violated";
    /**
     * Joined with the build number and FILE_FORMAT, so build 7 reads shift_left_7.txt.
     */
    public static final String FILE_PREFIX = "shift_left_";

    /**
     * Extensions without the leading dot, matched case-sensitively against
     * FilenameUtils.getExtension.
     */
    public static final String[] SUPPORTED_FILE_EXTENSION = new String[]{"json", "tf", "yml", "yaml"};

}
