/*
 * Holds the string keys under which AWS settings for the region, account, identity pool and role
 * ARNs are looked up.
 */
package com.nordanix.plugins.astats.gluanalytics;

public class AWSProperties {
    public static final String REGION                    = "region";
    public static final String ACCOUNT_ID                = "accountId";
    public static final String IDENTITY_POOL_ID          = "identityPoolId";
    public static final String UNAUTHENTICATED_ROLE_ARN  = "unauthArn";
    public static final String AUTHENTICATED_ROLE_ARN    = "authArn";
}
